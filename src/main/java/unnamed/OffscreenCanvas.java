package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Texture2D;

/**
 * A pixel surface kept in one of two forms: an int array from the heap (pixels non-null), or an
 * Image with its Graphics (pixels null). Drawing and filling pick the path by testing pixels.
 */
public final class OffscreenCanvas implements HeapBlock {

	public int pixelFormat;
	public String sourcePath;

	public int width, height;
	public int pixelCount, pixelOffset;
	public int[] pixels;

	public Texture2D texture;

	public Image image;
	public Graphics g;

	public boolean hasAlpha;
	public float alphaScale;

	public final int getType() {
		return 2;
	}

	public final Object getData() {
		return pixels;
	}

	public final void setData(Object data) {
		pixels = (int[]) data;
	}

	public final int getStart() {
		return pixelOffset;
	}

	public final void setStart(int offset) {
		this.pixelOffset = offset;
	}

	public final int getSize() {
		return pixelCount;
	}

	public final void setSize(int size) {
		pixelCount = size;
	}

	/**
	 * Returns the heap block and drops the pixel storage. texture and sourcePath are kept only
	 * when autoRelease is true.
	 */
	public final void free(boolean autoRelease) {
		Application.freeBlock(this);
		pixels = null;
		image = null;
		g = null;
		if (!autoRelease) {
			texture = null;
			sourcePath = null;
		}
	}

	public final void allocate(int width, int height, boolean memoryEfficient) {
		// A canvas that already has pixels is left as it is, size included. An Image-backed canvas
		// has pixels null, so calling again makes a new Image.
		if (pixels != null) return;

		this.width  = width;
		this.height = height;
		pixelCount = this.width * this.height;

		// Try to allocate this in a heap if possible
		if (memoryEfficient) {
			// Callers read pixels and pixelOffset right after this call, so the block must be in
			// place on return. g stays null, which sends drawing through the array.
			Application.allocBlock(this, pixelCount, false);
			g = null;
			return;
		}

		image = Image.createImage(this.width, this.height);
		g = image.getGraphics();
	}

	public OffscreenCanvas() {
		image = null;
		g = null;
	}

	public OffscreenCanvas(int width, int height, boolean memoryEfficient) {
		allocate(width, height, memoryEfficient);
	}

	public OffscreenCanvas(OffscreenCanvas image, int width, int height) {
		// Uses the heap form only when the source has pixels; the array copy is then scaled to the
		// new size.
		allocate(width, height, image.pixels != null);
		hasAlpha = image.hasAlpha;
		pixelFormat = image.pixelFormat;
		alphaScale = image.alphaScale;
		if (image.pixels != null) {
			MathUtil.scaleCopy(pixels, pixelOffset, this.width, this.height,
							   image.pixels, image.pixelOffset, image.width, image.height);
			return;
		}
		// The Image path draws at the source's own size, clipped to the new canvas rather than
		// scaled.
		g.drawImage(image.image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public OffscreenCanvas(String path) {
		sourcePath = path;
		// A leading slash makes the resource lookup start at the classpath root.
		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		String lowerPath = path.toLowerCase();
		InputStream is;
		// The type is chosen by a substring anywhere in the path, not only by the suffix.
		if (lowerPath.indexOf(".gif") != -1) {
			loadFrames(path, this);
			return;
		} else
		if (lowerPath.indexOf(".png") != -1) {
			String file = path;
			Image image;
			if ((is = OffscreenCanvas.class.getResourceAsStream(file)) == null) {
				SysUtil.logError("Error: Can not find resource file: '"+ file + "'");
				return;
			}
			if ((image = ImageLoader.loadImage(is)) != null) {
				// Loaded PNGs always use the heap form.
				allocate(image.getWidth(), image.getHeight(), true);
				/** Check for transparency **/
				long meta;
				is = OffscreenCanvas.class.getResourceAsStream(file);
				meta = ImageLoader.readChunkedImage(new DataInputStream(is));
				hasAlpha = meta >> 32 != 0; //	if alpha is enabled it's not 0, otherwise it is
				pixelFormat = (int) meta;
				image.getRGB(pixels, pixelOffset, width, 0, 0, width, height);
			}
			return;
		}
		// Unsupported types leave the canvas unallocated.
		SysUtil.logError("Error: '"+ lowerPath + "' is not a supported image.");
	}

	/**
	  * Fills the array with the custom color specified in the argument
	  */
	public final void fill(int color) {
		if (pixels == null) {
			g.setColor(color);
			g.fillRect(0, 0, width, height);
			return;
		}
		// The color is written as given; fillRect forces full alpha before calling here.
		MathUtil.fillInts(pixels, pixelOffset, pixelCount, color);
	}

	/**
	  * Loads a GIF resource; decodes into dst, or returns all frames when dst is null.
	  */
	public static OffscreenCanvas[] loadFrames(String path, OffscreenCanvas dst) {
		InputStream is;
		if ((is = OffscreenCanvas.class.getResourceAsStream(path)) == null) {
			SysUtil.logError("Error: Can not find resource file: '"+ path + "'");
			return null;
		}
		OffscreenCanvas[] array = null;
		// With a non-null dst the frames go into dst and null is returned. A missing resource
		// returns null either way.
		GifDecoder.decode(is, dst);
		if (dst == null) {
			array = GifDecoder.getFrames();
			int length = array.length;
			for (int i = 0; i < length; i++) {
				array[i].sourcePath = path;
			}
		}
		return array;
	}

	public static void copyPixels(OffscreenCanvas src, OffscreenCanvas dst,
								  int dstX, int dstY, int srcX, int srcY,
								  int srcWidth, int srcHeight) {
		Graphics gr;
		if ((gr = src.g) != null) {
			dst.drawRegion(gr, dstX, dstY, srcX, srcY, srcWidth, srcHeight);
			return;
		}
		// See if we're doing the whole thing and just
		// blit the whole array
		if (dstX == 0 && dstY == 0 &&
			(srcX < 0 || srcY < 0 || srcWidth < 0 || srcHeight < 0) &&
			src.width == dst.width && src.height == dst.height) {
			// The array path copies only the whole image. A negative source coordinate or size
			// means whole, and both canvases must be the same size; other regions are not copied.
			MathUtil.copyInts(src.pixels, src.pixelOffset,
							  dst.pixels, dst.pixelOffset,
							  src.pixelCount);
		}
	}

	/**
	  * Draw the content of this image to the portable graphic interface.
	  */
	public final void draw(Graphics dst, int dstX, int dstY) {
		drawRegion(dst, dstX, dstY, -1, -1, -1, -1);
	}

	/**
	  * Provides more control over the dimensions when drawing.
	  * @param srcX The x offset into the source data array
	  * @param srcY The y offset into the source data array
	  */
	public final void drawRegion(Graphics dst, int dstX, int dstY,
								 int srcX, int srcY, int srcWidth, int srcHeight)
	{
		// Any negative argument selects the whole image.
		if (srcX < 0 || srcY < 0 || srcWidth < 0 || srcHeight < 0) {
			srcX = srcY = 0;
			srcWidth  = width;
			srcHeight = height;
		}
		// The Image path ignores the source region.
		if (pixels == null) {
			dst.drawImage(image, dstX, dstY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// The offset is row-major: with width 100, srcX 5 and srcY 2 the first pixel is at
		// pixelOffset + 205.
		dst.drawRGB(pixels, pixelOffset +(srcX +(srcY * width)),
					   width, dstX, dstY, srcWidth, srcHeight, hasAlpha);
	}

	/**
	  * Fill a rectangular area in the offscreen buffer with the
	  * specified color; the color is made fully opaque.
	  */
	public final void fillRect(int color, int x, int y, int width, int height) {
		if (height <= 0 || width <= 0)
			return;
		/** Make the color fully opaque **/
		color |= 0xFF << 24;
		/** If it's the entire image **/
		if (x == 0 && y == 0 && width == this.width && height == this.height) {
			fill(color);
			return;
		}
		/** Clip to fit in screen **/
		final int x2 = x + width;
		final int y2 = y + height;
		if (x2 <= 0 || x >= this.width || y2 <= 0 || y >= this.height)
			return;
		// x2 and y2 keep the original right and bottom edges, so trimming them still works after x
		// and y move to 0. With canvas width 100, x -10 and width 30, the fill covers columns 0 to
		// 19.
		if (x < 0) { 		width  -= -x; x = 0; }
		if (y < 0) { 		height -= -y; y = 0; }
		if (x2 > this.width)  	  width  -= x2 - this.width;
		if (y2 > this.height)	  height -= y2 - this.height;
		/**
		  * Write the first line with color, then blit
		  * a row at a time until height - 1 lines have been copied
		  */
		if (pixels != null) {
			/** Update the first row **/
			int start = pixelOffset +(y * this.width) + x;
			int index = start;
			int i;
			for (i = 0; i < width; i++)
				pixels[index++] = color;
			/** Blit that row n times **/
			int dstPos = start + this.width;
			for (i = 1; i < height; i++) {
				System.arraycopy(pixels, start, pixels, dstPos, width);
				dstPos += this.width;
			}
			return;
		}
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
}
