/*
 * Abstract per-frame animation step with a frame counter that starts at a given frame.
 */
package unnamed;

public abstract class Animator
{
	public int frameCounter = 0;
	
	
	public Animator(int startFrame)
	{
		frameCounter = startFrame;
	}
	
	public abstract void update(float time);
	
	public void reset() {
		
	}
}
