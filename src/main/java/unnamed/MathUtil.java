/*
 * Math and array helpers: table-based sine and cosine, arcsine and arccosine built on a rational
 * arctangent, clamping and wrapping of indices, rounding to the nearest power-of-two exponent,
 * random numbers, fills by doubling copies, and nearest-neighbour scaling of int pixel arrays. The
 * lookup tables are built once in the static initializer, before any use of sin or cos.
 */
package unnamed;

import java.util.Random;

public final class MathUtil {

    private static int tableSize = 4096;
    /**
     * Table entries per radian, so one full turn of 2π spans all 4096 entries.
     */
    private static final float tableScale = tableSize / 6.2831855f;
    private static float[] sinTable = new float[tableSize];
    private static float[] cosTable = new float[tableSize];

    static {
        // Entry i holds the sine and cosine of i / tableScale radians, covering one full turn.
        float step = 1.0f / tableScale;
        for (int i = 0; i < tableSize; i++) {
            float angle = i * step;
            sinTable[i] = (float) Math.sin(angle);
            cosTable[i] = (float) Math.cos(angle);
        }
    }

    public static float sin(float x) {
        // Casting truncates toward zero, and adding 0x200000 (a multiple of 4096) makes negative
        // indices positive before the mask keeps the low 12 bits; e.g. x = -1 gives -651, which
        // maps to entry 4096 - 651 = 3445.
        int idx = (int) (x * tableScale) + 0x200000;
        return sinTable[idx & 0xfff];
    }

    public static float cos(float x) {
        int idx = (int) (x * tableScale) + 0x200000;
        return cosTable[idx & 0xfff];
    }

    /**
     * Arccosine is π/2 minus the arcsine.
     */
    public static float acos(float x) {
        float asinVal = asin(x);
        if (asinVal == Float.NaN) {
            return asinVal;
        }
        return 1.5707964f - asinVal;
    }

    public static float asin(float x) {
        if (x < -1.0 || x > 1.0) {
            return Float.NaN;
        }
        if (x == -1.0) {
            return -1.5707964f;
        }
        if (x == 1.0f) {
            return 1.5707964f;
        }
        // Uses asin(x) = atan(x / sqrt(1 - x²)), valid inside (-1, 1) where the square root is
        // non-zero.
        return atan(x / (float) Math.sqrt(1.0f - (x * x)));
    }

    public static float atan(float x) {
        boolean negative;
        boolean complement;
        int i;
        float s, poly;

        negative = false;
        complement = false;
        i = 0;

        // Sign and reciprocal are removed first, so the reduction below only sees 0 ≤ x ≤ 1.
        if (x < 0) {
            x = -x;
            negative = true;
        }

        if (x > 1) {
            x = 1 / x;
            complement = true;
        }

        // reduce the argument in steps of pi/6 until it is small
        while (x > 0.2617994f) {
            // Applies tan(a - π/6) = (√3 x - 1) / (x + √3), lowering the angle by π/6 each pass
            // until x is at most tan-sized π/12.
            x = (x * 1.7320508f - 1) * (1 / (x + 1.7320508f));
            i++;
        }

        s = x * x;

        poly = (0.5591371f / (s + 1.4087812f) + 0.6031058f - s * 0.05160454f) * x;

        // Adds π/6 back once for each reduction step.
        while (--i >= 0) {
            poly += 0.5235988f;
        }

        // For x above 1, atan(x) = π/2 - atan(1/x).
        if (complement) {
            poly = 1.5707964f - poly;
        }

        if (negative) {
            poly = -poly;
        }

        return poly;
    }

    public static int clamp(int n, int min, int max) {
        if (n < min) {
            return min;
        } else if (n > max) {
            return max;
        } else {
            return n;
        }
    }

    public static float clamp(float n, float min, float max) {
        if (n < min) {
            return min;
        } else if (n > max) {
            return max;
        } else {
            return n;
        }
    }

    /**
     * Only max is read: values above max become 0 and values below 0 become max; e.g. max = 4
     * turns 5 into 0 and -1 into 4.
     */
    public static int wrap(int n, int min, int max) {
        if (n > max) {
            n = 0;
        } else if (n < 0) {
            n = max;
        }
        return n;
    }

    /**
     * Returns the exponent of the power of two nearest to n, ties going down: n = 5 gives 2 (4 is
     * closer than 8), n = 6 gives 2 (tie), n = 7 gives 3, n = 1 gives 0.
     */
    public static int ceilLog2(int n) {
        int p = 1;
        int logBreak = 0;

        while (p < n) {
            p <<= 1;
            logBreak++;
        }

        if (Math.abs(p - n) < Math.abs((p >> 1) - n)) {
            return logBreak;
        } else {
            return logBreak - 1;
        }
    }

    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Both ends are inclusive; masking drops the sign bit so the modulo is non-negative, e.g. (1,
     * 6) yields 1 to 6.
     */
    public static int randomInt(int start, int end) {
        int n = end - start + 1;
        int i = random.nextInt() & Integer.MAX_VALUE;
        return (i % n + start);
    }

    public static float randomFloat(float start, float end) {
        return random.nextFloat() * (end - start) + start;
    }

    /**
     * Writes null into n slots from start, whatever value is passed, using the same doubling
     * copies as fillInts.
     */
    public static final void clearSlots(Object buffer[], int start, int n, Object value) {
        if (n == 0) {
            return;
        }

        n--;

        buffer[start] = null;

        int r = 1;
        int i = 1;
        int d = start + r;

        while (i < n) {
            System.arraycopy(buffer, start, buffer, d, i);
            n -= i;
            d += i;
            i <<= 1;
        }

        if (n != 0) {
            System.arraycopy(buffer, start, buffer, d, n);
        }
    }

    /**
     * Sets the first slot, then copies blocks of 1, 2, 4 and so on from the front; for n = 10 the
     * copies cover 1, 2 and 4 slots and the last 2 are copied afterwards.
     */
    public static final void fillInts(int buffer[], int start, int n, int value) {
        if (n == 0) {
            return;
        }

        n--;

        buffer[start] = value;

        int r = 1;
        int i = 1;
        int d = start + r;

        while (i < n) {
            System.arraycopy(buffer, start, buffer, d, i);
            n -= i;
            d += i;
            i <<= 1;
        }

        if (n != 0) {
            System.arraycopy(buffer, start, buffer, d, n);
        }
    }

    public final static void copyInts(int dst[], int dstOfs, int src[], int srcOfs, int size) {
        System.arraycopy(src, srcOfs, dst, dstOfs, size);
    }

    /**
     * Nearest-neighbour scaling in 10-bit fixed point, where each ratio is the source size per
     * destination pixel in units of 1/1024.
     */
    public final static void scaleCopy(int dst[], int dstOfs, int dstW, int dstH, int src[], int srcOfs, int srcW, int srcH) {
        if (dstW == srcW && dstH == srcH) {
            copyInts(dst, dstOfs, src, srcOfs, dstW * dstH);
            return;
        }

        final int SCALE = 10;

        int x_ratio = (srcW << SCALE) / dstW;
        int y_ratio = (srcH << SCALE) / dstH;

        int d = dstOfs;
        int s = srcOfs;

        int accum = 0;

        int last_src_offs = -1;

        for (int y = 0; y < dstH; y++) {
            int x;

            // A destination row that maps to the same source row as the row before is copied from
            // that destination row instead of being sampled again.
            if (last_src_offs != s) {
                int sx = s << SCALE;
                int dp = d;

                for (x = 0; x < dstW; x++) {
                    dst[dp++] = src[sx >> SCALE];
                    sx += x_ratio;
                }

                last_src_offs = s;
            } else {
                System.arraycopy(dst, d - dstW, dst, d, dstW);
            }

            // The vertical fraction advances by y_ratio per destination row and moves s down whole
            // source rows; e.g. 2 source rows scaled to 4 give 512 per row, so each source row is
            // used twice.
            accum += y_ratio;

            while (accum >= 1 << SCALE) {
                s += srcW;
                accum -= 1 << SCALE;
            }

            d += dstW;
        }
    }

}
