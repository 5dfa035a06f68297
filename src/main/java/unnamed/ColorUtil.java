/*
 * Helpers for colors packed as 0xRRGGBB ints, one byte per channel, using integer shifts and masks
 * for channel extraction, brightness, saturating addition, scaling, blending and per-channel
 * minimum.
 */
package unnamed;

public final class ColorUtil {
	
	public static int red(int rgb) {
		return (rgb >> 16) & 0xFF;
	}
	public static int green(int rgb) {
		return (rgb >> 8) & 0xFF;
	}
	public static int rgb(int red, int green, int blue) {
		return ((red << 16) | (green << 8) | blue); //red<<16 | green<<8 | blue
	}
	
	//approximate luminance from 0-255: (5*(r+g+b)+r)/16
	public static int luminance(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int sum = r+((rgb >> 8) & 0xFF)+(rgb & 0xFF);
		// Equals (5*sum+r)>>4 without a multiply; white gives (4*765+765+255)>>4 = 4080>>4 = 255.
		return ((sum<<2)+sum+r)>>4;
	}
	
	//saturating per-channel add
	public static int addColors(int rgb1, int rgb2) {
		int mask = 0x00fefeff;
		int carryMask = 0x01010100;
		// The mask leaves bits 8, 16 and 24 free, so each channel's overflow lands there; carry
		// minus carry>>8 turns each overflow bit into 0xFF over the channel below, and the OR
		// forces that channel full.
		int sum = (rgb1 & mask) + (rgb2 & mask);
		int carry = sum & carryMask;
		return (carry - (carry >> 8)) | sum;
	}

	//scale [0,256]
	public static int scaleColor(int rgb, int alpha) {
		// An alpha of 256 keeps a channel, 128 halves it: 200*128>>8 = 100.
		return (((rgb>>16)&0xFF)*alpha>>8) <<16
			| (((rgb>>8)&0xFF)*alpha>>8) <<8
			|	((rgb&0xFF)*alpha>>8);
	}

	public static int blendColor(int rgb1, int rgb2, int blend) {
		// blend is rgb1's weight out of 256: red 255 over 0 at blend 128 gives 0+(128*255>>8) =
		// 127.
		if(blend==0) return rgb2; //rgb2 unchanged
		// alpha 0-255
		int r2 = (rgb2>>16)&0xFF,
				g2 = (rgb2>>8)&0xFF,
				b2 = rgb2&0xFF;
		return (r2+(blend*(((rgb1>>16)&0xFF) - r2)>>8)<<16)
			| (g2+(blend*(((rgb1>>8)&0xFF) - g2)>>8)<<8)
			| (b2+(blend*((rgb1&0xFF) - b2)>>8));
	}

	//per-channel minimum
	public static int minColors(int rgb1, int rgb2) {
		// Each mask keeps the channel in place, so each min compares that channel alone.
		return Math.min(rgb1 & 0xFF0000, rgb2 & 0xFF0000) | Math.min(rgb1 & 0xFF00, rgb2 & 0xFF00)
			| Math.min(rgb1 & 0xFF, rgb2 & 0xFF);
	}
}
