package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The base of every screen. It loads a layout (a properties file, or an inline script) into its
 * properties and builds its scenes, sprites, checkbox groups and sounds in file order; it runs the
 * page hooks every frame, and turns keys into navigation, checkbox selection, page links, text
 * input and onKeyAction(1).
 *
 * Layout entries are "name=type:..., attribute:value, ...". Sizes and positions are in 176x220
 * design units. Types: SceneSprite (x, y, width, height, bkgColor, bkgTexture, navigationMode,
 * visible), Scene3D (x, y, width, height, bkgColor, bkgTexture), Sprite (container, x, y, width,
 * height, text, textColor, color, colorAlt, frame, texture, textOffsetX, textOffsetY,
 * textAlignment, multiline, visible, GUIType button or input, group, charCode, link, maxLength,
 * prompt, allowEmpty), checkboxGroup (container, selected) and Sound (file). An entry without a
 * type is a plain property.
 */
public class Anchor extends Widget3 implements KeyListener {

	/** The key icons drawn for hot keys: LEFT, UP, RIGHT, DOWN, FIRE. */
	public static Texture[] keyImages;
	public static boolean skipOverlay;
	public static Anchor current;

	public boolean allowResize, focused, localized, dirty;
	/** The path of the loaded layout. */
	public String sceneName;
	public ResourceProperties properties = new ResourceProperties();
	public ResourceManager textureCache = new ResourceManager();
	public PlayerCache sounds = new PlayerCache();
	public ScriptNode focusNode;
	public int scrollResetY;
	/** Held keys: 1 up, 2 down, 4 left, 8 right. keyPressed gathers the presses until cleared. */
	public int keyState, keyPressed;

	private ObjectBuffer scenes = new ObjectBuffer(4, "XBufHeap.scenes");
	/** The layout's keys in file order. */
	private ObjectBuffer pageKeys = new ObjectBuffer(32, "XBufHeap.pageKeys");
	private SettingsSection attrs = new SettingsSection();

	public Anchor() {
		// fire sends onKeyAction(1) to parent, so by default a screen receives its own key
		// actions.
		parent = this;
	}

	/** Registers the screen on the desktop. */
	public void init() {
		fillScreen();
	}

	// page hooks ----------------------------------------------------------------------------------

	public void initScene() {
	}

	public void leaveScene() {
	}

	public void update(float dt) {
	}

	public void animate(float dt) {
	}

	public void onKeyAction(int type) {
	}

	/** Runs each frame from the desktop: the hooks while active, then the visible scenes draw. */
	public void update() {
		float dt = animator.step();
		// The page hooks run only while disabled is set; the visible scenes below update either
		// way.
		if (disabled) {
			update(dt);
			animate(dt);
		}
		// Scenes update in layout order, and hidden ones are skipped.
		for (int i = 0; i < scenes.size; i++) {
			Widget2 scene = (Widget2) scenes.getAt(i);
			if (scene.visible) scene.update(dt);
		}
	}

	/** An active screen is driven every frame; the desktop repaints while one is. */
	public void setActive(boolean active) {
		setDisabled(active);
		if (active) {
			// Drops the loading text left from the load so the progress screen is not drawn again.
			GameCanvas.progressText = null;
			animator.resume();
		}
	}

	/** Stops or restarts game time; keys still arrive. */
	public final void setActivated(boolean activated) {
		if (activated) animator.resume();
		else animator.pause();
	}

	public final void refresh() {
		Application.desktop.requestRedraw();
	}

	public final void showProgress(String text, int percent) {
		Application.desktop.showProgress(text, percent);
	}

	// loading -------------------------------------------------------------------------------------

	/** Loads a layout file; with build false its entries are only merged into properties. */
	public final void loadLayout(String path, boolean build) {
		// sceneName is set only for a built page, because clearScene uses it to decide whether the
		// leave hook and the save run.
		if (build) sceneName = path;
		// Keys are recorded in file order only when building. Merged entries are never built,
		// saved or released as sounds.
		properties.load(path, build ? pageKeys : null, false);
		if (build) build();
	}

	/** Builds the layout of an inline script, one entry per line. */
	public final void addKeyboard(TextBuffer script, boolean build) {
		properties.loadLines(script, build ? pageKeys : null);
		if (build) build();
	}

	private void build() {
		fillScreen();
		for (int i = 0; i < pageKeys.size; i++) {
			TextBuffer key = (TextBuffer) pageKeys.getAt(i);
			TextBuffer value = properties.lookup(key);
			// attrs is reused for every entry and cleared after each one, so one entry's
			// attributes never carry into the next. An entry without a type is skipped.
			attrs.load(value);
			TextBuffer type = attrs.getBuffer("type");
			if (type != null) addNode(key.toString(), type.toString());
			attrs.clear();
		}
		// Focus is chosen once every node exists, and initScene runs last so the hook sees the
		// finished page.
		prepareScene();
		initScene();
	}

	private void addNode(String key, String type) {
		// Positions scale from design units, so at a scaleFactor of 0x18000 (1.5) x 20 becomes 30.
		// A size of -1 means unset and stays -1 so the defaults below apply.
		int x = GameCanvas.scale(attrs.getInt("x", 0)), y = GameCanvas.scale(attrs.getInt("y", 0));
		int w = attrs.getInt("width", -1), h = attrs.getInt("height", -1);
		if (w != -1) w = GameCanvas.scale(w);
		if (h != -1) h = GameCanvas.scale(h);
		boolean visible = attrs.getInt("visible", 1) != 0;
		if (type.equals("SceneSprite") || type.equals("Scene3D")) {
			// A scene with no size fills the content area.
			if (w == -1) w = GameCanvas.contentWidth;
			if (h == -1) h = GameCanvas.contentHeight;
			int color = attrs.getNumber("bkgColor", -1);
			Texture bkg = texture("bkgTexture", w, h);
			Widget2 scene = type.equals("Scene3D") ? (Widget2) new Scene3D(x, y, w, h, color, bkg)
					: new Scene(x, y, w, h, color, bkg, attrs.getInt("navigationMode", 1));
			scene.name.set(key);
			scene.target = this;
			scene.surface = canvas;
			scene.visible = visible;
			scenes.add(scene);
		} else if (type.equals("Sprite")) {
			Sprite s = new Sprite(x, y, w, h);
			Texture t = texture("texture", w, h);
			// A texture decides the sprite's size, overriding width and height.
			if (t != null) {
				s.width = t.textureWidth;
				s.height = t.textureHeight;
			}
			s.texture = s.altTexture = t;
			String text = string("text");
			s.setText(localized ? Application.getTextFromLT(text, text) : text);
			s.textColor = s.textColorAlt = attrs.getNumber("textColor", 0xFFFFFF);
			s.fillColor = attrs.getNumber("color", -1);
			// colorAlt falls back to color.
			s.fillColorAlt = attrs.getNumber("colorAlt", s.fillColor);
			s.borderColor = s.borderColorAlt = attrs.getNumber("frame", -1);
			s.offsetX = GameCanvas.scale(attrs.getInt("textOffsetX", 0));
			s.offsetY = GameCanvas.scale(attrs.getInt("textOffsetY", 0));
			String align = string("textAlignment");
			// Any other value, including none, aligns left (0).
			s.anchor = align.equals("CENTER") ? 1 : align.equals("RIGHT") ? 2 : 0;
			s.multiline = attrs.getInt("multiline", 0) != 0;
			// Any GUIType makes the sprite focusable: next only stops on layer 1.
			s.layer = string("GUIType").length() != 0 ? 1 : 0;
			s.charCode = attrs.getInt("charCode", 0);
			s.visible = visible;
			String group = string("group");
			// The container must name a scene that appears earlier in the layout, because scenes
			// are looked up while the layout is still being built.
			Scene scene = (Scene) getChild(string("container"));
			if (group.length() != 0) {
				s.userData = TextBuffer.of(group);
				// The sprite is not in the scene yet, so the count of group members before it is
				// its own index. The third member gets 2 and starts pressed when the group's saved
				// "selected" is 2. With no saved value the first member starts pressed.
				if (groupIndex(scene, s.userData, null) == properties.getInt(group, "selected", 0)) s.fillType = 1;
			}
			scene.addNode(key, s);
		} else if (type.equals("Sound")) {
			// Sounds are cached under their entry names, which is how clearScene releases them.
			sounds.cache.put(key, new SoundPlayer(string("file"), false));
		}
	}

	/** The attribute's text, "" when absent. */
	private String string(String name) {
		TextBuffer b = attrs.getBuffer(name);
		return b == null ? "" : b.toString();
	}

	/** The texture the attribute names, at w x h, or at its own scaled size when w is -1. */
	private Texture texture(String name, int w, int h) {
		String path = string(name);
		if (path.length() == 0) return null;
		Texture t = textureCache.load(path, false);
		// A width of -1 replaces both sizes with the texture's own scaled size.
		if (w == -1) {
			w = GameCanvas.scale(t.textureWidth);
			h = GameCanvas.scale(t.textureHeight);
		}
		t.resize(w, h);
		return t;
	}

	/** Leaves the page: the leave hook, the save, then its scenes, sounds and properties go. */
	public void clearScene() {
		// The leave hook and the save run only for a page that was built.
		if (sceneName != null) {
			leaveScene();
			finishLeave();
		}
		sceneName = null;
		// Scenes are disposed in reverse layout order.
		for (int i = scenes.size - 1; i >= 0; i--) ((Widget2) scenes.getAt(i)).dispose();
		scenes.clear();
		sounds.stopAll();
		// Every page key is tried, because sounds are cached under their entry names.
		for (int i = 0; i < pageKeys.size; i++) sounds.release(pageKeys.getAt(i).toString());
		pageKeys.clear();
		// Properties are cleared only after finishLeave, which reads them to save.
		properties.clear();
		focusNode = null;
	}

	/** Saves the page's entries in its record store once they have changed. */
	public final void finishLeave() {
		// The page is saved only after fire changed a group selection, and only when the layout
		// came from a file.
		if (!dirty || properties.fileName == null) return;
		// dirty is cleared before writing, so a failed save is not retried on the next leave.
		dirty = false;
		try {
			RecordStore db = RecordStore.openRecordStore(properties.getRecordStoreName(), true);
			for (int i = 0; i < pageKeys.size; i++) properties.saveRecord(db, (TextBuffer) pageKeys.getAt(i));
			db.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/** Frees the page; the screen can load another one afterwards. */
	public void release() {
		clearScene();
	}

	public void dismiss() {
		release();
	}

	/** Follows a link: the page is replaced by /gui/<page>. */
	public void followLink(TextBuffer page) {
		String path = "/gui/" + page;
		// The old page's leave hook and save run before the new layout loads.
		clearScene();
		loadLayout(path, true);
	}

	// lookup --------------------------------------------------------------------------------------

	public final Widget2 getChild(String name) {
		return (Widget2) scenes.get(name);
	}

	/** The sprite of that name in any scene. */
	public final Sprite getSprite(String name) {
		for (int i = 0; i < scenes.size; i++) {
			Object scene = scenes.getAt(i);
			if (scene instanceof Scene && ((Scene) scene).getChild(name) != null) return ((Scene) scene).findSprite(name);
		}
		return null;
	}

	public final SoundPlayer getSound(String name) {
		return (SoundPlayer) sounds.cache.get(name);
	}

	// keys ----------------------------------------------------------------------------------------

	/** A key from the desktop: kind 0 pressed, 1 released. */
	public void onKey(int kind, int keyCode, int action) {
		// FIRE and all other keys map to bit 0, so they change no held state.
		int bit = action == Canvas.UP ? 1 : action == Canvas.DOWN ? 2 : action == Canvas.LEFT ? 4 : action == Canvas.RIGHT ? 8 : 0;
		if (kind != 0) {
			// A release clears only the held bit; keyPressed keeps the press until someone clears
			// it.
			keyState &= ~bit;
			return;
		}
		keyState |= bit;
		keyPressed |= bit;
		Scene scene = navigationScene();
		if (scene == null) return;
		// In style 0 the arrows move no focus. Only a visible sprite whose charCode equals the
		// game action or the key code fires.
		if (scene.style == 0) {
			for (int i = 0; i < scene.groups.size; i++) {
				Sprite s = (Sprite) scene.groups.getAt(i);
				if (s.visible && s.charCode != 0 && (s.charCode == action || s.charCode == keyCode)) {
					focus(scene, s);
					fire(scene, s);
					return;
				}
			}
			return;
		}
		// Focus is moved to the first focusable sprite when it is missing, hidden, or belongs to
		// another scene.
		if (focusNode == null || !focusNode.visible || scene.groups.indexOf(focusNode) == -1) focus(scene, next(scene, null, 1));
		// Up and left step back, down and right step forward, wrapping at both ends.
		if (bit == 1 || bit == 4) focus(scene, next(scene, focusNode, -1));
		else if (bit == 2 || bit == 8) focus(scene, next(scene, focusNode, 1));
		else if (action == Canvas.FIRE && focusNode != null) fire(scene, (Sprite) focusNode);
	}

	/** Focuses the default button, or else the first focusable sprite. */
	public final void prepareScene() {
		focusNode = null;
		Scene scene = navigationScene();
		if (scene != null) focus(scene, scene.defaultButton != null ? scene.defaultButton : next(scene, null, 1));
	}

	/** The last visible scene that has a visible focusable sprite. */
	private Scene navigationScene() {
		// The search runs from the last scene back, so the topmost visible scene takes the keys.
		for (int i = scenes.size - 1; i >= 0; i--) {
			Object scene = scenes.getAt(i);
			if (scene instanceof Scene && ((Scene) scene).visible && next((Scene) scene, null, 1) != null) return (Scene) scene;
		}
		return null;
	}

	/** The focusable sprite after (or before) from, with wrap-around; the first one when from is null. */
	private static Sprite next(Scene scene, ScriptNode from, int step) {
		ObjectBuffer list = scene.groups;
		// The start is one before the first index to visit. From null going forward, -1 + 1 gives
		// index 0. Going back, 0 - 1 wraps: (-1 % 5 + 5) % 5 = 4. With an empty list the loop
		// never runs and the result is null.
		int n = list.size, start = from == null ? (step > 0 ? -1 : 0) : list.indexOf(from);
		for (int k = 1; k <= n; k++) {
			Sprite s = (Sprite) list.getAt(((start + k * step) % n + n) % n);
			if (s.visible && s.layer == 1) return s;
		}
		return null;
	}

	private void focus(Scene scene, ScriptNode s) {
		focusNode = s;
		// The scene's label marks the focused sprite.
		scene.label = (Sprite) s;
	}

	/** FIRE on a sprite: it is pressed, selected in its group, and its link or text input follows. */
	private void fire(Scene scene, Sprite s) {
		// The sprite is pressed even when it belongs to no group.
		s.fillType = 1;
		if (s.userData instanceof TextBuffer) {
			String group = s.userData.toString();
			// The group's entry stores the pressed index, and dirty makes the next leave save it.
			properties.set(group, "selected", String.valueOf(groupIndex(scene, s.userData, s)));
			dirty = true;
		}
		TextBuffer entry = properties.lookup(s.script);
		if (entry != null) {
			attrs.load(entry);
			// Every attribute is read before attrs is cleared, and before followLink reloads the
			// page.
			TextBuffer link = TextBuffer.of(attrs.getBuffer("link"));
			int maxLength = attrs.getInt("maxLength", 0);
			String prompt = string("prompt");
			boolean allowEmpty = attrs.getInt("allowEmpty", 0) != 0;
			attrs.clear();
			// After this the page is replaced, and s and scene belong to the page that was left.
			if (link.length != 0) followLink(link);
			link.release();
			// A text input opens only when maxLength is above 0.
			if (maxLength > 0) new TextInputScene(s, s.text.toString(), prompt, maxLength, allowEmpty).show();
		}
		// The action is reported even when the sprite has no layout entry.
		parent.onKeyAction(1);
	}

	/**
	 * The index of member among the sprites of the group; without a member, the number of them.
	 * With a member, the group's other sprites are released and the member is pressed.
	 */
	private static int groupIndex(Scene scene, Object group, Sprite member) {
		// index counts only the members of the group, not every sprite.
		int index = 0, found = -1;
		for (int i = 0; i < scene.groups.size; i++) {
			Sprite s = (Sprite) scene.groups.getAt(i);
			if (group.equals(s.userData)) {
				if (s == member) found = index;
				else if (member != null) s.fillType = 0;
				index++;
			}
		}
		return member == null ? index : found;
	}
}
