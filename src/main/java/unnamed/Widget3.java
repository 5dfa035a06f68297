/*
 * Base screen element with a rectangle, a visibility flag, a disabled flag and a background color,
 * plus empty hooks for subclasses to override. setBounds adds it to the desktop's static widget
 * list the first time and runs onLayout once. paint fills its rectangle on the desktop scene
 * image, and activate makes it the focused widget and asks for a redraw.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import javax.microedition.lcdui.Graphics;

public class Widget3 {
  /*---------
    Members
  ---------*/
  private int bgColor = 0xFFFFFFFF; // -1: no background is painted
  public boolean disabled;
  public FrameTimer animator = new FrameTimer();
  public int width;
  public int height;
  public int posX;
  public int posY;
  public boolean visible = true;
  
  /*-------
    Other
  -------*/
  public OffscreenCanvas canvas;
  public KeyListener parent;
  
  public Widget3() {
    this(0xFFFFFFFF);
  }
  
  public Widget3(int bgColor) {
    this.bgColor = bgColor;
  }
  
  public void onShow() { }

  /**
   * Called when the widget is first added to the desktop's widget list
   */
  public void onLayout() { }
  
  public void onHide() { }
  
  protected void onPointerPressed(int x, int y) { }
  
  public void update() { }

  /** Takes the widget down; screens free their page. */
  public void dismiss() { }

  public final void setDisabled(boolean disable) {
    disabled = disable;

    if (disabled) {
      // Disabling also resets the animator timer.
      animator.reset();
    }
  }

  /*------------------------------------------------------
    Layout methods
  ------------------------------------------------------*/

  public final void fillScreen() {
    setBounds(0, 0, GameCanvas.contentWidth, GameCanvas.contentHeight);
  }

  public final void setBounds(int X, int Y, int width, int height) {
    GameCanvas desktop = Application.desktop;
    // Before the desktop runs, bounds are ignored entirely, so the widget is neither sized nor
    // registered.
    if (!desktop.running) {
      return;
    }

    posX = X;
    posY = Y;
    this.width = width;
    this.height = height;
    
    // paint draws through this canvas, so it relies on a successful setBounds first.
    canvas = Application.desktop.sceneImage;
    
    if (!GameCanvas.widgetList.contains(this)) {
      GameCanvas.widgetList.add(this);
      onLayout();
    }
  }

  public final void paint() {
    if (bgColor != -1) {
      Graphics g = canvas.g;
      g.setColor(bgColor);
      // Global graphics offsets shift the widget's coordinates into the scene image.
      g.fillRect(posX + GameCanvas.offsetOfGraphicsX, posY + GameCanvas.offsetOfGraphicsY, width, height);
    }
  }
  
  protected void onBoundsChanged(int X, int Y, int width, int height) { }
  
  /**
   * Make this the desktop's modal widget and request a redraw.
   */
  public final void activate() {
    // A disabled widget cannot take focus or trigger a redraw.
    if (!disabled) {
      GameCanvas desktop = Application.desktop;
      GameCanvas.focusedWidget = this;
      if (desktop != null) {
        desktop.requestRedraw();
      }
    }
  }
}
