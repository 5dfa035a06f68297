/*
 * Builds M3G Texture2D objects from engine textures, and copies Matrix4 values into M3G
 * Transforms. uploadTextures walks a group's materials. It first bakes alpha into the pixel arrays
 * through blendTextures, then uploads each frame through uploadTexture and createTexture. The
 * order matters: blendTextures skips any frame whose texture is already set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class TextureUtil {
	
	private static float[] matrixBuffer = new float[16];
	
	/**
	 * Copies the matrix row by row, m00 to m03 first, into the shared static buffer for
	 * Transform.set.
	 */
	public static void setTransform(Transform transform, Matrix4 m) {
		matrixBuffer[0] = m.m00;
		matrixBuffer[1] = m.m01;
		matrixBuffer[2] = m.m02;
		matrixBuffer[3] = m.m03;
		matrixBuffer[4] = m.m10;
		matrixBuffer[5] = m.m11;
		matrixBuffer[6] = m.m12;
		matrixBuffer[7] = m.m13;
		matrixBuffer[8] = m.m20;
		matrixBuffer[9] = m.m21;
		matrixBuffer[10] = m.m22;
		matrixBuffer[11] = m.m23;
		matrixBuffer[12] = m.m30;
		matrixBuffer[13] = m.m31;
		matrixBuffer[14] = m.m32;
		matrixBuffer[15] = m.m33;
		transform.set(matrixBuffer);
	}
	
	public static void uploadTextures(Group3D group) {
		ObjectBuffer materials = group.materials;
		Material2 mat;
		for(int i = 0, C = materials.size; i < C; i++) {
			mat = (Material2)materials.getAt(i);
			boolean hasTexture = false;
			Texture primaryTexture = mat.texture;
			Texture secondaryTexture = mat.alphaTexture;
			Texture maskTexture = null;
			// Only materials in mode 5 add their environment texture, which is blended and
			// uploaded separately.
			if(mat.mode == 5)
				maskTexture = mat.envTexture;
			if(primaryTexture != null || secondaryTexture != null || maskTexture != null) {
				hasTexture = true;
			}
			if(!hasTexture)
				continue;
			
			// With a secondary texture but no primary, blendTextures turns the secondary's pixels
			// into scaled luminance. The ALPHA upload then reads that from each pixel's low byte.
			if(secondaryTexture != null) {
				if(!mat.alphaTested) {
					// The secondary texture's luminance becomes the primary's alpha unless the
					// material is alpha-tested.
					blendTextures(primaryTexture, secondaryTexture, mat.transparency);
				}
				if(primaryTexture == null) {
					uploadTexture(secondaryTexture, Image2D.ALPHA);
				}
			} else {
				// Without a secondary texture, the primary gets a uniform alpha of 255 minus the
				// transparency.
				blendTextures(primaryTexture, null, mat.transparency);
			}
			if(primaryTexture != null) {
				uploadTexture(primaryTexture, Image2D.RGBA);
			}
			if(maskTexture != null) {
				blendTextures(maskTexture, null, mat.transparency);
				uploadTexture(maskTexture, Image2D.RGBA);
			}
		}
	}

	public static void uploadTexture(Texture t, int format) {
		if(t == null)
			return;
		try {
			// Single-frame textures keep their frame in t.frame, animated ones in t.frames. Frames
			// already holding a texture are skipped, so a repeated call uploads nothing new.
			if(t.frameCount == 1) {
				OffscreenCanvas frame = t.frame;
				if(frame.texture == null) {
					createTexture(frame, format);
				}
			} else {
				OffscreenCanvas[] frames = t.frames;
				int frameCount = t.frameCount;
				OffscreenCanvas frame;
				for(int i = 0; i < frameCount; i++) {
					frame = frames[i];
					if(frame.texture == null) {
						createTexture(frame, format);
					}
				}
			}
		} catch(Exception ex) {
			// An exception ends the upload of this texture's remaining frames and is only logged.
			System.err.println("Error: can not load texture '" + t.name + "' to GPU.");
			ex.printStackTrace();
		}
	}

	private static void createTexture(OffscreenCanvas frame, int format) {
		if(frame.texture == null) {
			int[] pixels = frame.pixels;
			int length = frame.pixelCount;
			int idx = frame.pixelOffset;
			int endIdx = idx + length;
			
			Image2D t2d = null;
			// ALPHA keeps one byte per pixel: the low eight bits of each int.
			if(format == Image2D.ALPHA) {
				byte[] data = new byte[length];
				int ii = 0;
				for(int i = idx; i < endIdx; i++) {
					data[ii++] = (byte)pixels[i];
				}
				t2d = new Image2D(format, frame.width, frame.height, data);
			} else {
				// Opaque frames are drawn into a mutable Image with alpha processing off, then
				// converted; frames with alpha are repacked by hand.
				if(!frame.hasAlpha) {
					Image image = Image.createImage(frame.width, frame.height);
					Graphics g = image.getGraphics();
					g.drawRGB(pixels, idx, frame.width, 0, 0, frame.width, frame.height, false);
					t2d = new Image2D(format, image);
				} else {
					byte[] data = new byte[length << 2];
					int ii = 0;
					int pixel;
					for(int i = idx; i < endIdx; i++) {
						pixel = pixels[i];
						// ARGB ints become R, G, B, A bytes, so 0x80FF4010 yields FF, 40, 10, 80.
						data[ii++] = (byte)(pixel >> 16);
						data[ii++] = (byte)(pixel >> 8);
						data[ii++] = (byte)pixel;
						data[ii++] = (byte)(pixel >> 24);
					}
					t2d = new Image2D(format, frame.width, frame.height, data);
				}
			}
			frame.texture = new Texture2D(t2d);
			// The set frame.texture is what marks the frame as uploaded for every later check
			// here.
			frame.free(true);
		}
	}
	
	/**
	 * Works only on each texture's current frame, and returns early once that frame is uploaded.
	 * Each branch that writes pixels sets hasAlpha, so createTexture then repacks the frame with
	 * alpha.
	 */
	public static void blendTextures(Texture texA, Texture texB, int opacity) {
		if(texA != null && texB != null) {
			OffscreenCanvas frameA = texA.getCurrentFrame();
			if(frameA.texture != null)
				return;
			OffscreenCanvas frameB = texB.getCurrentFrame();
			int length = frameA.pixelCount;
			int idx = frameA.pixelOffset;
			int idxB = frameB.pixelOffset;
			int[] pixelsA = frameA.pixels;
			int[] pixelsB = frameB.pixels;
			int alphaB = 255 - opacity;
			int endIdx = idx + length;
			int cFB;
			int i1 = idxB;
			// the luminance of texB, scaled by the inverted opacity, becomes the alpha channel of texA
			for(int i0 = idx; i0 < endIdx; i0++) {
				cFB = pixelsB[i1++];
				// With opacity 55 the scale is 200, so luminance 200 gives alpha 200 * 200 >> 8 =
				// 156.
				int alpha = ColorUtil.luminance(cFB) * alphaB >> 8;
				pixelsA[i0] = (pixelsA[i0] & 0x00FFFFFF) | (alpha << 24);
			}
			frameA.hasAlpha = true;
		} else if(texA != null && texB == null) {
			OffscreenCanvas frameA = texA.getCurrentFrame();
			// Opacity 0 leaves the frame and its hasAlpha flag untouched; opacity 64 gives every
			// pixel alpha 191.
			if(opacity == 0)
				return;
			if(frameA.texture != null)
				return;
			int length = frameA.pixelCount;
			int idx = frameA.pixelOffset;
			int[] pixels = frameA.pixels;
			int alphaB = 255 - opacity;
			int alphaBB = alphaB << 24;
			int endIdx = idx + length;
			for(int i0 = idx; i0 < endIdx; i0++) {
				pixels[i0] = (pixels[i0] & 0x00FFFFFF) | alphaBB;
			}
			frameA.hasAlpha = true;
		} else if(texA == null && texB != null) {
			OffscreenCanvas frameA = texB.getCurrentFrame();
			if(frameA.texture != null)
				return;
			int length = frameA.pixelCount;
			int idx = frameA.pixelOffset;
			int[] pixels = frameA.pixels;
			int alph = 255 - opacity;
			int endIdx = idx + length;
			for(int i0 = idx; i0 < endIdx; i0++) {
				// The whole pixel is replaced by the scaled luminance, for the ALPHA upload to
				// read from its low byte.
				pixels[i0] = (ColorUtil.luminance(pixels[i0]) * alph >> 8);
			}
			frameA.hasAlpha = true;
		}
	}
	
}
