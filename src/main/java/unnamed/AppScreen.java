package unnamed;

import com.dorrenix.snowrallycommon.GenericApp;

public abstract class AppScreen extends Anchor {
  public int countdown;
  public boolean started;
  public boolean musicStarted;

  /*-------------
    UI Elements
  -------------*/
  public Scene menu;
  public Scene dialog;
  public String title;
  public String text;

  public float viewPitch;
  public float steerRate;
  public Vec3 viewDir = new Vec3();
  public Vehicle vehicle;
  public TriangleGrid ground;
  public OffscreenCanvas canvas;
  public OffscreenCanvas skyDome;
  public int backgroundColor;
  public SoundPlayer music;

  public Scene3D scene3D;

  public boolean running;
  public boolean finished;
  public int skyColor;
  public int ambientColor;
  public CameraBase camera;
  public GenericApp app;
  public ResourceCache resourceCache = new ResourceCache();
  /** Set where the race starts: the sky is drawn behind the 3D. */
  public boolean skyEnabled;
  public Object savedState;

  /**
   * Loads the race on a track with a vehicle
   * @param trackIndex
   * @param vehicleIndex
   */
  public abstract void loadRace(int trackIndex, int vehicleIndex);

  public AppScreen(GenericApp app) {
    this.app = app;
  }

  /**
   * Configure animator defaults
   */
  public final void configureDefaults() {
    animator.timeoutMs = 2000L;
    animator.targetFps = 8;
    animator.running = 2;
  }

  /**
   * Release resources
   */
  public final void release() {
    // Disposes the grid before dropping references; vehicle must still be non-null here because its
    // fields are cleared before vehicle itself.
    ground.dispose();
    ground = null;
    camera = null;
    music = null;

    scene3D = null;
    dialog = null;
    menu = null;

    vehicle.mesh = null;
    vehicle.body = null;
    vehicle.shadow = null;
    vehicle = null;

    canvas = null;
    skyDome = null;

    // Runs after this class has cleared its own references, so the parent release comes last.
    super.release();
  }

  /**
   * Show a floating dialog box
   * @param dlgText message text
   * @param context context text
   * @param type 1 shows the OK button, 2 shows the Yes/No buttons
   */
  public final void showMessage(String dlgText, String context, int type) {
    dialog.findSprite("txtMessage").setText(dlgText);
    dialog.findSprite("txtContext").setText(context);
    Sprite node1 = dialog.findSprite("btnOk");
    Sprite node2 = dialog.findSprite("btnYes");
    Sprite node3 = dialog.findSprite("btnNo");
    // defaultly hidden
    node1.visible = false;
    node2.visible = false;
    node3.visible = false;

    // Any other type leaves all three buttons hidden, so the dialog shows text only.
    if (type == 1) {
      node1.fillType = 0;
      node1.visible = true;
    } else if (type == 2) {
      node2.fillType = 0;
      node3.fillType = 0;
      node2.visible = true;
      node3.visible = true;
    }

    dialog.visible = true;
  }

  /**
   * Returns true if user dialog is displayed
   */
  public final boolean isDialogOpen() {
    // Null-checked so it can be called before the dialog is built or after release has cleared it.
    return dialog != null && dialog.visible;
  }

  public static int parseColor(TextBuffer text) {
    text.skip(" \t\"()");

    return text.parseNumber();
  }

  /**
   * Initialize sky dome using texture from specified location and blend its bottom rows
   * into the given color. The sky dome is cleared if the texture could not be loaded.
   * @param path : path to load "skydome.gif" from
   * @param domeColor: color to blend the bottom of the sky dome with
   */
  public final void loadSkyDome(String path, int domeColor) {
    canvas = scene3D.getSurface();
    try {
      Texture domeSprite = super.textureCache.load(path + "skydome.gif", false);

      skyDome = domeSprite.frame;
      int width = skyDome.width;
      int height = skyDome.height;

      // The bottom five rows are filled first, then the loop below blends the last ten rows toward
      // domeColor.
      skyDome.fillRect(backgroundColor, 0, height - 5, width, 5);

      int[] pixels = skyDome.pixels;
      int pixelOffset = skyDome.pixelOffset;
      for (int y = -10; y < 0; y++) {
        // Alpha peaks at 255 on y = -5 and falls by 25 per row on either side, e.g. 230 at y = -4
        // or -6 and 130 at y = -10.
        int alpha = 255 - (Math.abs(-5 - y) * 25);
        int pos = pixelOffset + ((height + y) * width);

        for (int x = 0; x < width; x++) {
          pixels[pos] = ColorUtil.blendColor(domeColor, pixels[pos], alpha);
          pos++;
        }
      }

      // The texture is rescaled after blending, so frame is read again to pick up the resized
      // image.
      domeSprite.resize(GameCanvas.scale(domeSprite.textureWidth), GameCanvas.scale(domeSprite.textureHeight));
      skyDome = domeSprite.frame;
      System.gc();
    } catch (Exception e) {
      skyDome = null;
    }
  }
}
