package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The desktop: the full-screen lcdui Canvas that holds the widgets. The game is laid out in
 * 176x220 design units and scaled to the screen. Each paint updates and draws the visible widgets;
 * key and pointer events go onto Application.eventQueue and reach the focused widget through the
 * event loop thread.
 */
public final class GameCanvas extends Canvas {

	/** 16.16 fixed point scale from design units to screen pixels. */
	public static int scaleFactor = 0x10000;
	public static int contentWidth, contentHeight;
	public static int offsetX, offsetY;
	/** Added to every drawing position; the centring offsets when drawing straight to the screen. */
	public static int offsetOfGraphicsX, offsetOfGraphicsY;
	/** Draw straight into paint's Graphics rather than into an Image. */
	public static boolean capturingGraphics;
	/** Clear the screen before the next frame. */
	public static boolean useDirectRender;

	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static OffscreenCanvas logo;
	public static Throwable lastError;

	public static ObjectBuffer widgetList = new ObjectBuffer(8, "XBufHeap.widgets");
	public static Widget3 focusedWidget;

	/** Loading text shown while an event runs, and its progress in percent. */
	public static String progressText;
	public static int progressPercent;

	private static final Object lock = new Object();
	/** Set while the event loop thread handles an event: paint then draws no widget. */
	private static boolean busy;

	public boolean running;
	public OffscreenCanvas sceneImage;

	public GameCanvas() {
		logo = new OffscreenCanvas("/gui/logo.gif");
	}

	public static int scale(int v) {
		// 176 at a factor of 0x18000 (1.5) gives 264. v * scaleFactor must fit in an int, so at a
		// factor of 1.0 v can be at most 32767.
		return v * scaleFactor >> 16;
	}

	public final void requestRedraw() {
		repaint();
	}

	public void sizeChanged(int w, int h) {
		Application.screenWidth = w;
		Application.screenHeight = h;
	}

	protected final void paint(Graphics g) {
		// Until the game runs, paint shows only black with the last error or the centred logo.
		if (!running) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (lastError != null) {
				g.setColor(0xFFFFFF);
				g.drawString(lastError.toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
			} else if (logo != null) {
				logo.draw(g, (getWidth() - logo.width) / 2, (getHeight() - logo.height) / 2);
			}
			return;
		}
		// When capturing, paint's own Graphics replaces the image's, so the drawImage at the end
		// is skipped.
		if (capturingGraphics) sceneImage.g = g;
		Graphics sg = sceneImage.g;
		try {
			// The same lock guards busy in handling, so no widget draws while the event loop
			// thread handles a key.
			synchronized (lock) {
				if (busy) {
					// While busy the frame keeps its old picture unless loading text is set.
					if (progressText != null) drawProgress(sg);
				} else {
					if (useDirectRender) {
						useDirectRender = false;
						sg.setColor(0);
						sg.fillRect(offsetOfGraphicsX, offsetOfGraphicsY, contentWidth, contentHeight);
					}
					for (int i = 0; i < widgetList.size; i++) {
						Widget3 w = (Widget3) widgetList.getAt(i);
						if (w.visible) {
							w.update();
							w.paint();
						}
					}
				}
			}
		} catch (final Throwable t) {
			// The fatal error is handled on a new thread rather than inside the paint call.
			new Thread() {
				public void run() {
					Application.handleFatalError(t);
				}
			}.start();
			return;
		}
		if (!capturingGraphics) g.drawImage(sceneImage.image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawProgress(Graphics g) {
		// The bar is inset 20 units on each side, so it is 40 units narrower than the content.
		int x = offsetOfGraphicsX, y = offsetOfGraphicsY, w = contentWidth - scale(40);
		g.setColor(0);
		g.fillRect(x, y, contentWidth, contentHeight);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(progressText, x + contentWidth / 2, y + contentHeight / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		x += scale(20);
		y += contentHeight / 2 + scale(4);
		g.drawRect(x, y, w, scale(6));
		// percent is taken as 0..100: 50 fills half the bar.
		g.fillRect(x, y, w * progressPercent / 100, scale(6));
	}

	/** Shows the loading text and progress at once, from the event loop thread. */
	public final void showProgress(String text, int percent) {
		progressText = text;
		progressPercent = percent;
		repaint();
		// serviceRepaints paints now, so the progress shows while the event loop thread is still
		// busy.
		serviceRepaints();
	}

	// events ------------------------------------------------------------------------------------

	protected final void keyPressed(int keyCode) {
		// Events are packed as (type, kind, data): type 1 key, 2 pointer, 4 focus.
		Application.eventQueue.push(LongQueue.pack(1, 0, keyCode));
	}

	protected final void keyReleased(int keyCode) {
		Application.eventQueue.push(LongQueue.pack(1, 1, keyCode));
	}

	protected final void pointerPressed(int x, int y) {
		// x and y share one int, so each must fit in 16 bits.
		Application.eventQueue.push(LongQueue.pack(2, 0, x << 16 | y));
	}

	/** Hands a key (kind 0 pressed, 1 released) to the focused screen. */
	public static void forwardFocusedKey(int kind, int keyCode) {
		if (focusedWidget instanceof Anchor) {
			Anchor a = (Anchor) focusedWidget;
			// busy holds for the whole key handling. The finally clears it, and the loading text,
			// even if onKey throws.
			handling(true);
			try {
				a.onKey(kind, keyCode, Application.desktop.getGameAction(keyCode));
			} finally {
				handling(false);
			}
		}
	}

	private static void handling(boolean on) {
		synchronized (lock) {
			busy = on;
			if (!on) progressText = null;
		}
	}

	public final void dispatchPointerToWidget(int kind, int x, int y) {
		// Pointer positions become relative to the drawn image.
		if (focusedWidget != null) focusedWidget.onPointerPressed(x - offsetX, y - offsetY);
	}

	public static Widget3 getWidget(int index) {
		return (Widget3) widgetList.getAt(index);
	}

	public static void setFocusedWidget(Widget3 w) {
		focusedWidget = w;
		Application.desktop.requestRedraw();
	}

	/** Registers w and gives it the focus through the event queue. */
	public final void postWidgetEvent(Widget3 w) {
		// An unregistered widget is registered first so its index is never -1.
		if (!widgetList.contains(w)) w.fillScreen();
		Application.eventQueue.push(LongQueue.pack(4, 0, widgetList.indexOf(w)));
	}
}
