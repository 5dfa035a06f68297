package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	/**
	 * One static buffer holds the palette, so images must not be read concurrently.
	 */
	private static IntBuffer _buffer = new IntBuffer(2);
		
		
	/**
	 * Creates an image from the received stream.
	 * @param is the image data stream
	 * @return A newly created <code>Image</code> loaded from the specified
	 * stream, or null on failure
	 */
	public static Image loadImage(InputStream is)
	{						
		Image img = null;
		try {						
			img=javax.microedition.lcdui.Image.createImage(is);
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return img;
	}
	
	/**
	 * Reads the chunks of a PNG stream and looks up its transparent color.
	 * 
	 * @param in PNG data stream
	 * @return the transparency flag in the upper 32 bits and the transparent
	 * color in the lower 32 bits, or 0 if the stream is no PNG
	 */
	public static long readChunkedImage(DataInputStream in)
	{
		boolean loadAlpha = false;
		int alphaColor = 0;
		int[] palette = null;
		int cType = 3;
		try {
			// The 8-byte signature is read and compared as one big-endian long.
			long valData = -8552249625308161526L; // PNG signature
			
			if (in.readLong() != valData)
				return 0;
			
			// read chunks
			do {
				int len = in.readInt();
				int type = in.readInt();
				
				if (type == 1229472850) {  // IHDR: image header
					// Skips width, height and bit depth (4 + 4 + 1 bytes), then compression,
					// filter and interlace (3 bytes).
					in.skip(9L);
					cType = in.readByte(); // color type
					in.skip(3L);
				}
				else if (type == 1229278788) { // IEND: end of image
					break;
				}
				else if (type == 1347179589) { // PLTE: palette
					// Palette entries are 3 bytes each, so len becomes the entry count.
					len /= 3;
					_buffer.allocate(len);
					palette = (int[])_buffer.data;
					for (int i = _buffer.start; i<_buffer.start+len; i++) {
						palette[i] = ColorUtil.rgb(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
					}
				}
				else if (type == 1951551059) {  // tRNS: alpha
					if (cType == 2) { // RGB image: 6 bytes -> sample value = (byte0 SHL 8) or byte1, same for others
						loadAlpha = true;
						alphaColor = ColorUtil.rgb((int) in.readShort(), (int) in.readShort(), (int) in.readShort()); 
					}
					else if (cType == 3) { // palette 1 byte per index
						if (len == 1) {
							loadAlpha = true;
							alphaColor = in.readUnsignedByte();
						} else
							in.skip((long)len);
					} else
						in.skip((long)len);
				}
				else {
					in.skip((long)len);
				}
				in.readInt(); // crc
			} while (!loadAlpha || palette == null && cType == 3);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// For palette images the transparency value is an index, replaced here by its palette
		// color.
		if (cType == 3 && palette != null)
			alphaColor = palette[_buffer.start+alphaColor];
		
		_buffer.free();
		// Flag in bit 32, color below; flag set with color 0xFF00FF gives 0x1_00FF00FF.
		return ((loadAlpha ? 1L : 0L) << 32) | alphaColor;
	}
}
