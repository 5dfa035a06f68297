/*
 * On-screen keyboard scene that edits one line of text and hands it to a sprite. The constructor
 * truncates the text and stores itself in the static activeInstance. show writes a scene
 * description with prompt, input field and buttons, adds 36 key sprites in four rows, remembers
 * the focused widget and posts itself. onKeyAction edits the sptInput text and, on Ok or cancel,
 * passes the text on and restores the remembered widget.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import javax.microedition.lcdui.Font;

public final class TextInputScene extends Anchor implements KeyListener {
	
	private static int textColor = 0xFFFFFF;
	private static int backgroundColor = ColorUtil.rgb(32, 32, 32);
	private static int borderColor = ColorUtil.rgb(50, 50, 50);
	private static int buttonColor = ColorUtil.rgb(64, 64, 64);

	public static String bkgTexture = null;
	public static String keyTexture = null;
	public static String buttonTexture = null;
	
	private Sprite listener;
	private String text;
	private String prompt;
	private int maxLength;
	private boolean allowEmpty;
	TextInputScene(Sprite listener, String text, String prompt, int maxLength, boolean allowEmpty) {
		this.text = "";
		this.listener = listener;
		this.text = text != null ? text : "";
		this.prompt = prompt;
		this.maxLength = maxLength;
		this.allowEmpty = allowEmpty;
		// Over-long input is cut, so "ABCDEFG" with maxLength 5 starts as "ABCDE".
		if(this.text.length() > this.maxLength)
			this.text = this.text.substring(0, this.maxLength);
		activeInstance = this;
	}
	
	static String emptyText = "";
	static TextInputScene activeInstance;
	public final void show() {
		TextBuffer script;
		TextBuffer buf;

		(script = TextBuffer.create()).append("sceneGUI=type:SceneSprite" +
				", navigationMode:1");
		// Each entry in the script ends with a newline, and the background attribute closes the
		// sceneGUI entry. Colours are written as (r;g;b), with the low byte as the last channel.
		if(bkgTexture != null) {
			script.append(", bkgTexture:" + bkgTexture + "\n");
		} else {
			script.append(", bkgColor:(" + ColorUtil.red
					(backgroundColor) + ";" + ColorUtil.green(backgroundColor) + ";" + (backgroundColor & 255) + ")\n");
		}
		
		// This fragment is appended right after the prompt and input text, so the colour joins
		// that same entry and its newline ends it.
		String textColorScript = ",textColor:(" + ColorUtil.red(textColor) + ";" + ColorUtil.green(textColor) + ";" + (textColor & 255) + ")\n";
		buf = TextBuffer.of(textColorScript);
		
		script.append("keySelected=type:checkboxGroup, container:sceneGUI, selected:0\n");
		script.append("sptMsg=type:Sprite,container:sceneGUI,x:8,y:8,width:154,height:18" +
				",textAlignment:LEFT,text:" + prompt);
		script.append(buf);
		script.append("sptInput=type:Sprite,container:sceneGUI,x:8,y:28,width:154,height:18" +
				",color:(32;32;32),textOffsetY:1,textAlignment:LEFT,frame:(200;200;200),text:" + text);
		script.append(buf);
		buf.release();
		
		// Names become btnOk, btnCnl., btnDel and btnClr., the strings onKeyAction matches on.
		addButton(script, 128, 113, "Ok");
		addButton(script, 128, 134, "Cnl.");
		addButton(script, 14, 134, "Del");
		addButton(script, 60, 134, "Clr.");
		
		addKeyboard(script, true);
		script.release();
		
		String[] keys = {"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};
		int x = GameCanvas.scale(7);
		int y = GameCanvas.scale(53);
		int cellW = GameCanvas.scale(12);
		int cellH = GameCanvas.scale(18);
		Scene scene = (Scene) getChild("sceneGUI");
		scene.defaultButton = scene.getChild("btnOk");
		Texture kT = null;
		if(keyTexture != null) {
			kT = textureCache.load(keyTexture, false);
			kT.resize(cellW, cellH);
		}
		// Rows hold 10, 10, 9 and 7 keys, spaced scale(16) apart, with rows scale(20) apart. Each
		// name packs row and column, so row 2 column 3 becomes key_515.
		for(int ks = 0; ks < keys.length; ks++) {
			String k = keys[ks];
			for(int ki = 0; ki < k.length(); ki++) {
				Sprite key = new Sprite(x, y, cellW, cellH);
				key.setText(k.substring(ki, ki + 1));
				key.layer = 1;
				Font font = Sprite.fonts[0];
				int sW = font.charWidth(key.text.charAt(0));
				int sH = font.getHeight();
				// Subtraction binds before the shift, which centres the glyph: a 12-pixel cell
				// with a 6-pixel character gets offset 3.
				key.offsetX = key.width - sW >> 1;
				key.offsetY = key.height - sH >> 1;
				key.userData = TextBuffer.of("keySelected");
				if(kT != null) {
					key.altTexture = kT;
					key.texture = kT;
				} else {
					key.fillColor = borderColor;
					key.fillColorAlt = borderColor;
				}
				scene.addNode("key_" + ((ks << 8) | ki), key);
				int totalWidth = GameCanvas.scale(16);
				x += totalWidth;
			}
			x = GameCanvas.scale(7);
			int height = GameCanvas.scale(20);
			y += height;
			System.gc();
		}
		// The widget focused before this scene is kept so that closing can post it back.
		previousScreen = GameCanvas.focusedWidget;
		Application.desktop.postWidgetEvent(this);
	}
	
	private static Widget3 previousScreen;
	private static void addButton(TextBuffer script, int x, int y, String n) {
		script.append("btn" + n + "=type:Sprite,container:sceneGUI,GUIType:button," +
				"x:" + x + ",y:" + y + ",width:36,height:18,text:" + n);
		if(buttonTexture != null) {
			script.append(", texture:" + buttonTexture + "");
		} else {
			script.append(", color:(" + ColorUtil.red
					(buttonColor) + ";" + ColorUtil.green(buttonColor) + ";" + (buttonColor & 255) + ")");
		}
		script.append(", textOffsetY:1,textAlignment:CENTER\n");
	}
	
	/**
	 * Only type 1 is handled; the focused sprite's script text decides which button or key it is.
	 */
	public final void onKeyAction(int type) {
		if(type != 1)
			return;
		Sprite k = (Sprite) focusNode;
		if(k == null)
			return;
		TextBuffer s = k.script;
		Scene st = (Scene) getChild("sceneGUI");
		Sprite t = st.findSprite("sptInput");
		TextBuffer ts = t.text;
		if(s.matches("btnDel")) {
			int l = ts.length;
			if(l > 0)
				ts.setLength(l - 1);
		} else if(s.matches("btnClr.")) {
			ts.setLength(0);
		} else if(s.matches("btnOk") || s.matches("btnCnl.")) {
			// Cancel never passes text. Ok passes it only if it is non-empty or empty input is
			// allowed, yet both close the scene.
			boolean doPut = s.compareTo("btnOk") == 0 && (ts.length != 0 || allowEmpty);
			if(doPut && listener != null) {
				listener.setTextObject(ts);
			}
			// Closing posts the previous screen and deactivates this scene. It then drops the
			// scene from the widget list and focus, dismisses it, and clears activeInstance.
			if(activeInstance != null) {
				Application.desktop.postWidgetEvent(previousScreen);
				activeInstance.setActive(false);
				GameCanvas.useDirectRender = true;
				Widget3 instance = activeInstance;
				// unregister the closing input scene from the desktop
				if(GameCanvas.widgetList.contains(instance)) {
					GameCanvas.widgetList.remove(instance);
					if(GameCanvas.focusedWidget == instance)
						GameCanvas.focusedWidget = null;
				}
				instance.dismiss();
				activeInstance = null;
			}
			return;
		} else if(s.indexOf("key_", 0) != -1) {
			// At maxLength further keys are ignored, but the input still refreshes.
			if(ts.length < maxLength)
				ts.append(k.text);
			refresh();
		}
	}
	
}
