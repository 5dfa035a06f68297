package unnamed;

/**
 * Frame timing state. frameInterval in milliseconds is only recomputed while running equals 1.
 */
public final class FrameTimer {
  public float speed;
  public float timeScale;
  public int targetFps = 30;
  public int frameCount;
  public long lastFrameTime;
  public long lastTime;
  public long elapsed;
  public long startTime;
  public int running = 0;
  
  public long timeoutMs = 2000;
  //frame rate  
  public long lastTick;
  public long frameInterval;

  public FrameTimer() {
    reset();
  }

  public final void reset() {
    startTime = System.currentTimeMillis();
    elapsed = 0;
    if (running == 1) {
      // Integer division: 30 fps gives 33 ms.
      frameInterval = 1000 / targetFps;
    }
  }
}
