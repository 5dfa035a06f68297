/*
 * Measures wall-clock time between frames: reset and resume set the reference time lastTime, and
 * each step call returns the seconds since the previous one and moves lastTime to now.
 */
package unnamed;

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

  private boolean paused;

  public FrameTimer() {
    reset();
  }

  public final void reset() {
    startTime = lastTime = System.currentTimeMillis();
    elapsed = 0;
    if (running == 1) {
      // Integer division, so a targetFps of 30 gives 33 ms; skipped while running is 0, as during
      // construction.
      frameInterval = 1000 / targetFps;
    }
  }

  public final void pause() {
    paused = true;
  }

  public final void resume() {
    paused = false;
    lastTime = System.currentTimeMillis();
  }

  /** Seconds since the last step, at most timeoutMs; 0 while paused. */
  public final float step() {
    long now = System.currentTimeMillis();
    long ms = paused ? 0 : Math.min(now - lastTime, timeoutMs);
    lastTime = now;
    return ms * 0.001f;
  }
}
