/*
 * Wraps either one image or the frames of a GIF, and getCurrentFrame returns the one to draw. When
 * more than one frame is loaded, frame also points at frames[0]. advance moves frameIndex on once
 * the time passed to it exceeds the current frame's alphaScale, then wraps to the first frame when
 * looping or reports -1 to the listener. resize swaps in rescaled canvases and frees the old ones,
 * and dispose frees whichever set is in use.
 */
package unnamed;

public final class Texture {

	public int textureWidth, textureHeight;
	public int frameWidth, frameHeight;
	public int frameCount = 1;

	public boolean animated;
	public boolean looping;

	public OffscreenCanvas frame;
	public OffscreenCanvas[] frames;

	public TextBuffer name = TextBuffer.create();

	public int lastUpdate;

	private int widthShift, heightShift;
	private int frameIndex;
	private float elapsed;

	private GameMenuScreen listener;

	public final void dispose() {
		if (name != null) {
			name.release();
			name = null;
		}
		if (frame != null) {
			// For animations, frame is frames[0], so freeing the array also frees it and it is not
			// freed a second time.
			if (frameCount == 1) {
				frame.free(false);
			} else {
				for (int i = 0; i < frameCount; i++) {
					frames[i].free(false);
				}
				frames = null;
			}
			frame = null;
		}
	}

	public Texture(int w, int h, boolean pow2) {

		name = null;

		// Use the frame size as texture size.
		frameWidth = w;
		frameHeight = h;
		textureWidth = frameWidth;
		textureHeight = frameHeight;

		// The requested size is kept; pow2 is not applied here.
		boolean roundUp = false;
		if (roundUp) {
			widthShift = MathUtil.ceilLog2(frameWidth);
			heightShift = MathUtil.ceilLog2(frameHeight);

			int twidth = (1 << widthShift);
			int theight = (1 << heightShift);

			if (frameWidth != twidth || frameHeight != theight) {
				textureWidth = twidth;
				textureHeight = theight;
			}
		}

		frame = new OffscreenCanvas(textureWidth, textureHeight, true);
		frame.fill(0x00000000);
	}

	public Texture(String name, boolean pow2) {
		this.name.set(name);

		load(name, pow2);
	}

	private void load(String name, boolean pow2) {

		OffscreenCanvas spr = null;
		if (name.indexOf(".gif") != -1 || name.indexOf(".GIF") != -1) {
			OffscreenCanvas[] array;

			array = OffscreenCanvas.loadFrames(name, null);
			frameCount = array.length;
			spr = array[0];

			if (frameCount > 1) {
				frames = new OffscreenCanvas[frameCount];
				for (int i = 0; i < frameCount; i++) {
					frames[i] = array[i];
				}
			}

		} else {
			// Load the plain image.
			spr = new OffscreenCanvas(name);
			frameCount = 1;
		}

		frame = spr;
		frameWidth  = spr.width;
		frameHeight = spr.height;
		textureWidth  = frame.width;
		textureHeight = frame.height;

		animated = frameCount > 1;
		looping = frameCount > 1;

		// Round the size up to powers of two if requested.
		if (pow2) {
			// Example: if the shifts come back as 7 and 6, a 100x60 image is resized to 128x64; an
			// image already at those sizes is left alone.
			widthShift  = MathUtil.ceilLog2(frameWidth);
			heightShift = MathUtil.ceilLog2(frameHeight);

			int twidth  = (1 << widthShift);
			int theight = (1 << heightShift);

			if (frameWidth != twidth || frameHeight != theight) {
				// Resize image
				resize(twidth, theight);
			}
		}
	}

	public final void resize(int width, int height) {
		if (textureWidth == width && textureHeight == height) {
			return;
		}

		// Resize the animate frames.
		if (frameCount > 1) {
			OffscreenCanvas oldFrame;
			for (int i = 0; i < frameCount; i++) {
				oldFrame = frames[i];
				frames[i] = new OffscreenCanvas(frames[i], width, height);
				// Release the old image right away.
				oldFrame.free(false);
			}
			// frame must be pointed at the new first frame, because the canvas it referred to was
			// just freed.
			frame = frames[0];
		} else {
			OffscreenCanvas oldFrame = frame;
			frame = new OffscreenCanvas(oldFrame, width, height);
			oldFrame.free(false);
		}
		textureWidth = frame.width;
		textureHeight = frame.height;
	}

	public final void setFrame(int f) {
		if (frameCount > 1) {
			// An out-of-range index is clamped, so 9 on a 4-frame texture becomes 3, and the
			// listener is told of every frame set this way, not only those reached through
			// advance.
			f = MathUtil.clamp(f, 0, frameCount - 1);

			frameIndex = f;
			if (listener != null) {
				listener.onMovieFrame(this, frameIndex);
			}
		} else {
			frameIndex = 0;
		}
	}

	public final OffscreenCanvas getCurrentFrame() {
		if (frameCount > 1) {
			return frames[frameIndex];
		} else {
			return frame;
		}
	}

	public final void advance(float dt) {
		if (frameCount == 1) {
			return;
		}

		boolean next = false;

		// A negative dt forces one step, whatever time has built up.
		if (dt < 0) {
			next = true;
		} else {
			elapsed += dt;

			float duration = 0;
			if (frameCount > 1 && frameIndex < frameCount) {
				duration = frames[frameIndex].alphaScale;
			}
			// Example: with alphaScale 0.1 and dt 0.06, the first call leaves elapsed at 0.06 and
			// the second reaches 0.12 and steps; elapsed restarts at 0, so the extra 0.02 is
			// dropped.
			if (elapsed > duration) {
				elapsed = 0;
				next = true;
			}
		}

		if (next) {
			int i = frameIndex + 1;
			if (i >= frameCount) {
				if (looping) {
					i = 0;
				} else {
					if (listener != null) {
						listener.onMovieFrame(this, -1);
					}
					// A non-looping texture stays on its last frame after sending the -1 notice.
					return;
				}
			}
			setFrame(i);
		}
	}

	public final void setListener(GameMenuScreen l) {
		// Single-frame textures never notify, so no listener is kept for them.
		if (frameCount > 1) {
			listener = l;
		}
	}
}
