/*
 * Decodes a GIF byte stream into screen-sized ARGB canvases, using only static state, so one
 * decode runs at a time. decode checks the signature and reads the logical screen descriptor and
 * the global color table. It then loops over blocks: a graphic control extension sets the delay,
 * disposal and transparent index for the images after it. Each image descriptor is LZW-decoded
 * into a buffer of color indices, laid over the result of the previous frame's disposal and mapped
 * through the active color table. With a caller's canvas only the first frame is decoded;
 * otherwise every frame goes into a list that getFrames returns.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

//GIF decoder that outputs one sprite sheet per animation frame
public final class GifDecoder {
    private static OffscreenCanvas currentFrame; //graphics output target for decoding
    /**
     * True when decode was given a canvas; decoding then stops at the second image separator and
     * no frame list is built.
     */
    private static boolean hasTarget = false;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Index into the global color table, read from the screen descriptor; 0..255 once the
     * descriptor check passes.
     */
    private static int backgroundIndex;
    /**
     * Set by each graphic control extension and kept for later frames until the next one replaces
     * it.
     */
    private static int transparentIndex;
    /**
     * Milliseconds; each composed frame stores it in seconds.
     */
    private static int frameDelay = 0;
    private static InputStream input;
    /**
     * 0 while decoding succeeds, 1 for a bad signature, malformed descriptor or truncated block, 2
     * when no stream was given; the block loops stop as soon as it is nonzero.
     */
    private static int status;
    private static boolean hasGlobalColorTable;
    /**
     * Number of entries, derived from the packed byte: from 2 up to 256.
     */
    private static int globalColorTableSize;
    private static int[] globalColorTable = new int[256];
    private static int[] localColorTable = new int[256];
    /**
     * Points at the local table when the image has one, otherwise at the global table.
     */
    private static int[] activeColorTable;
    private static boolean hasLocalColorTable;
    private static int localColorTableSize;
    /**
     * Image rectangle placed on the logical screen.
     */
    private static int frameLeft, frameTop, frameWidth, frameHeight;
    /**
     * Rectangle of the last composed frame, cleared when that frame's disposal is 2.
     */
    private static int previousLeft, previousTop, previousWidth, previousHeight;
    private static OffscreenCanvas currentImage; //rendered frame, as a single sprite sheet
    /**
     * Last composed frame, copied under the next frame when the previous disposal is nonzero;
     * disposal 3 swaps it for an older frame.
     */
    private static OffscreenCanvas previousImage;
    private static byte[] blockBuffer = new byte[256]; //current data sub-block, max 255 bytes long
    /**
     * Set by readBlock: 0 for a terminator, -1 at end of stream; skipSubBlocks stops on either.
     */
    private static int blockSize = 0; //number of bytes in the current sub-block
    /**
     * Read from the graphic control extension; it only takes effect when the next frame is
     * composed, through previousDisposal.
     */
    private static int disposalMethod = 0;
    private static int previousDisposal = 0;
    /**
     * Created only when decoding without a target; getFrames releases it.
     */
    private static ObjectBuffer frames;
    /**
     * Frames fully decoded in the current call; with a target it stops at 1.
     */
    private static int frameCount;

    private static IntBuffer prefixTable = new IntBuffer(2); //LZW prefix codes
    private static IntBuffer suffixTable = new IntBuffer(2); //LZW suffix values
    /**
     * Stack of decoded values for the current code; decode sizes it one entry above the 4096
     * dictionary codes.
     */
    private static IntBuffer pixelStackEntries = new IntBuffer(2);

    /**
     * ARGB color of the background index; set to 0 when an image without a local table has the
     * background index as its transparent index.
     */
    private static int backgroundColor;
    /**
     * Background color recorded with the previous frame, used when disposal 2 clears an opaque
     * image.
     */
    private static int previousBackground;

    /**
     * Transparency flag of the latest graphic control extension.
     */
    private static boolean hasTransparency = false;
    
    /**
     * Color indices of the current image, row by row, frameWidth times frameHeight entries.
     */
    private static IntBuffer pixelBuffer = new IntBuffer(2);

    /**
     * Decodes the whole stream into output, or into new canvases when output is null; a null
     * stream only sets status to 2. The stream is closed before returning.
     */
    public static void decode(InputStream in, OffscreenCanvas output) {
        // 4096 entries hold every code up to the 12-bit maximum.
        prefixTable.allocate(4096);
        suffixTable.allocate(4096);
        pixelStackEntries.allocate(4097);
        // Reset the extension state, so values from an earlier call cannot apply to the first
        // frame of this one.
        previousDisposal = disposalMethod = frameDelay = transparentIndex = 0;
        hasTransparency = false;
        GifDecoder.currentFrame = output;
        hasTarget = (output != null);
        status = 0;
        frameCount = 0;

        if(hasTarget == false) {
            // A fresh list per call; getFrames reads it after decoding.
            GifDecoder.frames = new ObjectBuffer(10, "GifDecoder.frames");
        }

        if(in != null) {
            //initialise single frame decoding
            input = in;
            try {
                //file identification: check the GIF signature
                final int bufA = input.read(); //G
                final int bufB = input.read(); //I
                final int bufC = input.read(); //F

                int bytePacked;

                if(bufA == 71 && bufB == 73 && bufC == 70) {
                    //version, ignored
                    input.read();
                    input.read();
                    input.read();
                    //logical screen descriptor
                    screenWidth = readShort(); //L.S.D width
                    screenHeight = readShort(); //L.S.D height
                    bytePacked = input.read(); //contains same info as next fields
                    // Bit 7 of the packed byte flags a global color table.
                    hasGlobalColorTable = (bytePacked & 0x80) != 0x00;
                    // Low three bits n give 2^(n+1) entries, e.g. n = 7 gives 2 << 7 = 256 and n =
                    // 0 gives 2.
                    globalColorTableSize = 2 << (bytePacked & 0x07);
                    backgroundIndex = input.read(); //L.S.D background index
                    input.read(); //pixel aspect ratio, ignored

                    //reject truncated or oversized screen descriptors
                    if(screenWidth < 0 || screenHeight < 0 || backgroundIndex < 0 || (long)screenWidth * screenHeight > Integer.MAX_VALUE) {
                        // read returns -1 at end of stream, which makes readShort negative; the
                        // product check stops width times height from overflowing int later.
                        status = 1;
                    }

                    //read global color table if it exists
                    if(hasGlobalColorTable && status == 0x00) {
                        readColorTable(globalColorTable, globalColorTableSize);
                        // The index is 0..255 and the table array always has 256 slots, so the
                        // lookup stays in bounds even past the table's declared size.
                        backgroundColor = globalColorTable[backgroundIndex];
                    }
                }
                else {
                    // Not a GIF signature.
                    status = 1;
                }

                //decode blocks until the trailer, or until the
                //first frame when decoding into a caller's target
                if(status == 0x00) {
                    int doneLooping = 0;

                    //continue reading complete blocks until we get an end-of-file marker
                    while(doneLooping == 0 && status == 0x00) {
                        // Block type byte; end of stream (-1) lands in the default case and sets
                        // status 1.
                        switch(input.read()) {
                            //block terminator
                            case 0: {
                                // A stray terminator between blocks is skipped.
                                break;
                            }

                            // Image separator.
                            case 44 : {
                                // A target holds one frame: a second image ends the loop before
                                // its descriptor is read.
                                if(hasTarget && frameCount != 0) {
                                    doneLooping = 1;
                                    break;
                                }

                                //image descriptor
                                frameLeft = readShort(); //I.D frame left
                                frameTop = readShort(); //I.D frame top
                                frameWidth = readShort(); //I.D frame raster width
                                frameHeight = readShort(); //I.D frame raster height

                                //reject truncated or oversized image descriptors
                                if(frameLeft < 0 || frameTop < 0 || frameWidth < 0 || frameHeight < 0 || (long)frameWidth * frameHeight > Integer.MAX_VALUE) {
                                    // Same truncation and overflow checks as for the screen
                                    // descriptor; break leaves the switch and the loop then ends
                                    // on status 1.
                                    status = 1;
                                    break;
                                }

                                bytePacked = input.read(); //contains same info as next field
                                // Bit 7 flags a local color table, and the low three bits give its
                                // size in the same way as for the global table.
                                hasLocalColorTable = (bytePacked & 0x80) != 0x00;
                                localColorTableSize = 2 << (bytePacked & 0x07);

                                //load local color array if enabled; otherwise
                                // use global color table
                                if(hasLocalColorTable) {
                                    // Each composed frame drops the local table, so it is
                                    // reallocated here when needed.
                                    if(localColorTable == null) {
                                        localColorTable = new int[256];
                                    }
                                    readColorTable(localColorTable, localColorTableSize);
                                    activeColorTable = localColorTable;
                                }
                                else {
                                    // Without a local table the shared global table is used, so
                                    // its transparent entry must be restored after the frame.
                                    activeColorTable = globalColorTable;
                                    if(backgroundIndex == transparentIndex) {
                                        // Uses the transparent index of the latest graphic control
                                        // extension.
                                        backgroundColor = 0;
                                    }
                                }

                                //make the transparent color fully transparent,
                                // remembering its original value
                                int pixelFormat = 0;
                                // The original color is kept in pixelFormat to be written back
                                // after mapping, and is also stored on the canvas.
                                if(hasTransparency) {
                                    pixelFormat        = activeColorTable[transparentIndex];
                                    // Only the alpha byte is cleared: the RGB value stays.
                                    activeColorTable[transparentIndex] &= 0x00FFFFFF;
                                }

                                if(activeColorTable == null) {
                                  status = 0x00000001;
                                }

                                if(status == 0x00) {
                                    //allocate a new frame, or reuse the caller's target
                                    if(hasTarget == false) {
                                        // Each frame gets its own full-screen canvas, appended in
                                        // stream order.
                                        currentImage =  new OffscreenCanvas(screenWidth,screenHeight,true);
                                        frames.add(currentImage);
                                    }
                                    else {
                                        // The caller's canvas is resized to the logical screen and
                                        // reused.
                                        currentFrame.allocate(screenWidth, screenHeight, true);
                                        currentImage = currentFrame;
                                    }

                                    //buffer for the frame's decoded color indices
                                    pixelBuffer.allocate(frameWidth * frameHeight);

                                    //decode frame data as LZW compressed pixels
                                    final int pixels[]              = currentImage.pixels;
                                    final int pixelOffset           = currentImage.pixelOffset;
                                    // Buffer of color indices, filled by the LZW loop and read
                                    // when mapping.
                                    final int pixelsDeflated[]      = (int[])pixelBuffer.data;
                                    final int pixelOffsetDeflated   = pixelBuffer.start;
                                    // The decode loop stops after this many pixels even if codes
                                    // remain.
                                    final int numberOfPixels        = frameWidth * frameHeight;

                                    //LZW step 1: initialise dictionary
                                    final int minCodeSize       = input.read();
                                    //root codes must index the 256-entry color tables
                                    if(minCodeSize < 0 || minCodeSize > 8) {
                                        // break leaves the switch; the block loop then ends
                                        // because status is 1.
                                        status = 1;
                                        break;
                                    }
                                    // Clear code; for minCodeSize 8 it is 256, end-of-information
                                    // is 257 and the first free dictionary entry is 258.
                                    final int maxPackedCodeSize = 1 << minCodeSize;
                                    final int leastPackableIndex = maxPackedCodeSize + 1;
                                    final int leastUnpackableIndex = maxPackedCodeSize + 2;
                                    int nextInsertionIndex		 = leastUnpackableIndex;
                                    // -1 means no code has been decoded since the last reset.
                                    int lastPackedValueFound 	= -1;
                                    // Current code width in bits, starting one above the minimum,
                                    // e.g. 9 for minCodeSize 8.
                                    int prefixByteCount 	    = minCodeSize + 1;
                                    // Low-bit mask for one code, e.g. 511 for 9 bits.
                                    int prefixMask          = (1 << prefixByteCount) - 1;

                                    //clear the prefixes of the root codes and
                                    //  map each root code to itself
                                    int[] prefixTable = (int[])GifDecoder.prefixTable.data;
                                    int prefixTableOffset = GifDecoder.prefixTable.start;
                                    int[] suffixTable = (int[])GifDecoder.suffixTable.data;
                                    int suffixTableOffset = GifDecoder.suffixTable.start;
                                    int[] pixelStackEntries = (int[])GifDecoder.pixelStackEntries.data;
                                    int pixelStackEntriesOffset = GifDecoder.pixelStackEntries.start;
                                    // Only root codes need entries up front; higher entries are
                                    // written as sequences are added.
                                    MathUtil.fillInts(prefixTable, prefixTableOffset, maxPackedCodeSize, 0);
                                    for(int i = 0; i < maxPackedCodeSize; ++i) {
                                       suffixTable[suffixTableOffset + i] = i;
                                    }

                                    //LZW step 2: unpack pixel data incrementally
                                    //  look up corresponding value for packed symbols,
                                    //  while inserting more sequences into the dictionary
                                    int lastUnpackedValueInserted = 0;
                                    int numberOfPixelsProcessed  = 0;
                                    // Position of the next unread byte in blockBuffer.
                                    int blockReadPointer	= 0;
                                    int frameWritePointer	= 0;
                                    // Number of decoded values still waiting to be output; a new
                                    // code is read only once it reaches 0.
                                    int unpackStackTop		= 0;
                                    int blockSizeRemaining = 0;
                                    // Number of valid bits held in packedBuf.
                                    int currentPackedCodeSize = 0;
                                    // Bit accumulator; codes are packed least significant bit
                                    // first.
                                    int packedBuf = 0;
                                    // Iterations that only load a byte or handle a clear code
                                    // write no pixel; the rest pop exactly one value.
                                    while(numberOfPixelsProcessed < numberOfPixels) {
                                        //extract a key from the frame input stream
                                        int currentPackedKey;

                                        //step 2.1: unpack next packed value
                                        //  codes aren't byte aligned, so bytes are shifted
                                        //  into packedBuf above the bits already held
                                        if(unpackStackTop == 0) {
                                            //  if there are less than prefixByteCount bits
                                            //  remaining, we need to shift in the next 8 bits
                                            if(currentPackedCodeSize < prefixByteCount) {
                                                // The current sub-block is used up, so the next one
                                                // is read.
                                                if(blockSizeRemaining == 0) {
                                                    blockSizeRemaining = readBlock();
                                                    if(blockSizeRemaining <= 0) {
                                                        // A terminator or end of stream ends the pixel data
                                                        // early; the rest of the frame is zeroed after the
                                                        // loop.
                                                        break;
                                                    }
                                                    blockReadPointer = 0;
                                                }

                                                //mask to avoid sign extension of the byte
                                                packedBuf += (blockBuffer[blockReadPointer] & 0xFF) << currentPackedCodeSize;

                                                // E.g. with 9-bit codes, one byte gives 8 bits,
                                                // which is short, so a second is loaded to make 16;
                                                // a code is taken and 7 bits stay.
                                                currentPackedCodeSize += 8;
                                                ++blockReadPointer;
                                                --blockSizeRemaining;
                                                // Loop again so the bit count is checked before a
                                                // code is taken.
                                                continue;
                                            }

                                            //else: proceed to mask the final
                                            //  prefixByteCount bits from packedBuf
                                            currentPackedKey = packedBuf & prefixMask;
                                            // Drop the bits just used so the next code starts at
                                            // bit 0.
                                            packedBuf >>= prefixByteCount;

                                            currentPackedCodeSize -= prefixByteCount;

                                            //step 2.2: process unpacked value
                                            //  there can be no packed codes beyond what
                                            //  the dictionary is ready to introduce
                                            if(currentPackedKey > nextInsertionIndex) {
                                                // A code beyond the next free entry cannot be
                                                // decoded, so the image stops here and its remaining
                                                // pixels are zeroed.
                                                break;
                                            }

                                            //end-of-information code
                                            if(currentPackedKey == leastPackableIndex) {
                                                // End-of-information ends the image data.
                                                break;
                                            }

                                            //clear code: reset the dictionary
                                            else if(currentPackedKey == maxPackedCodeSize) {
                                                // Back to the starting width and first free entry;
                                                // old entries are overwritten as new ones are added.
                                                prefixByteCount = minCodeSize + 1;
                                                prefixMask = (1 << prefixByteCount) - 1;
                                                nextInsertionIndex = leastUnpackableIndex;
                                                // The next code is then handled as the first after a
                                                // reset.
                                                lastPackedValueFound = -1;
                                                continue;
                                            }

                                            //first code after a reset
                                            else if(lastPackedValueFound == -1) {
                                                // For a root code the suffix is the code itself, so
                                                // this pushes a single value.
                                                pixelStackEntries[pixelStackEntriesOffset + unpackStackTop++] = suffixTable[suffixTableOffset + currentPackedKey];
                                                lastPackedValueFound = currentPackedKey;
                                                // No dictionary entry is added for the first code;
                                                // it becomes the prefix of the next one.
                                                lastUnpackedValueInserted = currentPackedKey;
                                                continue;
                                            }

                                            //code not yet in the dictionary: it decodes to the
                                            //  previous sequence followed by its first value
                                            int retrieveKey = currentPackedKey;
                                            // A code equal to the next free entry decodes to the
                                            // previous sequence plus that sequence's first value,
                                            // e.g. previous A B gives A B A. That value is pushed
                                            // first so it is popped last.
                                            if(currentPackedKey == nextInsertionIndex) {
                                                pixelStackEntries[pixelStackEntriesOffset + unpackStackTop++] = lastUnpackedValueInserted;
                                                // Decode the previous code's sequence in its place.
                                                currentPackedKey = lastPackedValueFound;
                                            }

                                            //walk the prefix chain, pushing each suffix
                                            //  onto the stack in reverse order
                                            while(currentPackedKey > maxPackedCodeSize) {
                                                // Suffixes are pushed from last to first, so popping
                                                // outputs the sequence in order; the walk ends at a
                                                // root code.
                                                pixelStackEntries[pixelStackEntriesOffset + unpackStackTop++] = suffixTable[suffixTableOffset + currentPackedKey];
                                                currentPackedKey = prefixTable[prefixTableOffset + currentPackedKey];
                                            }

                                            //intermediate step: insert new sequence into dictionary
                                            lastUnpackedValueInserted = suffixTable[suffixTableOffset + currentPackedKey];
                                            // The root reached is the sequence's first value: it
                                            // is pushed last, so it is output first, and it forms
                                            // the new entry's suffix.
                                            pixelStackEntries[pixelStackEntriesOffset + unpackStackTop++] = lastUnpackedValueInserted;
                                            //  a full dictionary takes no more sequences until
                                            //  the next clear code
                                            if(nextInsertionIndex < 0x1000){
                                                // New entry: the previous code's sequence followed
                                                // by the first value of the current one.
                                                prefixTable[prefixTableOffset + nextInsertionIndex]	= lastPackedValueFound;
                                                suffixTable[suffixTableOffset + nextInsertionIndex]	= lastUnpackedValueInserted;
                                                ++nextInsertionIndex;
                                            }

                                            //  if new packed codes are too big to fit in
                                            //  prefixByteCount bits, increase packability
                                            if((nextInsertionIndex & prefixMask) == 0 && nextInsertionIndex < 0x1000){
                                                // When the next free entry reaches 2^width, codes
                                                // widen by one bit: e.g. width 9, mask 511 and entry
                                                // 512 give 512 & 511 == 0, so the width becomes 10
                                                // and the mask 511 + 512 = 1023; growth stops at 12
                                                // bits.
                                                ++prefixByteCount;
                                                prefixMask += nextInsertionIndex;
                                            }

                                            // The code as read, not its substitute, becomes the
                                            // prefix of the next entry.
                                            lastPackedValueFound = retrieveKey;
                                        }
                                        //step 2.3: pop unpacked values and write
                                        //  them to the frame output buffer
                                        --unpackStackTop;
                                        // Values are written in order; frameWritePointer ends as
                                        // the count of pixels decoded.
                                        pixelsDeflated[pixelOffsetDeflated + frameWritePointer++] = pixelStackEntries[pixelStackEntriesOffset + unpackStackTop];
                                        ++numberOfPixelsProcessed;
                                    }

                                    //zero any pixels the decoder did not produce
                                    int currentTransformationIndex;
                                    // E.g. a 100-pixel image that ends after 60 values gets
                                    // indices 60..99 set to 0, drawn later with color 0 of the
                                    // active table.
                                    for(currentTransformationIndex = frameWritePointer + pixelOffsetDeflated; currentTransformationIndex < numberOfPixels + pixelOffsetDeflated; ++currentTransformationIndex) {
                                        pixelsDeflated[currentTransformationIndex] = 0;
                                    }

                                    //skip the remaining pixel data sub-blocks
                                    skipSubBlocks();

                                    //abandon decode if pixel data didn't process correctly
                                    if(status == 0x00) {
                                        // Status can still become 1 here if a sub-block ran short
                                        // while reading or skipping.
                                        ++frameCount;

                                        // E.g. a delay of 10 hundredths becomes 100 ms and is
                                        // stored as 0.1.
                                        currentImage.alphaScale = frameDelay * 0.001f;
                                        currentImage.hasAlpha = hasTransparency;
                                        currentImage.pixelFormat = pixelFormat;

                                        //clear the frame before composing it
                                        currentImage.fill(0);

                                        //disposal method of the previous frame: frame content
                                        // may build on preceding frames, so restore parts
                                        // of or the entire restore frame
                                        if(previousDisposal > 0x00) {
                                            //disposal 3: restore the frame before the previous one
                                            if(previousDisposal == 0x03) {
                                                // frameCount already includes this frame, so the
                                                // list index of the frame before the previous one is
                                                // frameCount - 3: for the fourth frame that is index
                                                // 1, the second frame. With fewer than three frames,
                                                // or with a target, there is none and previousImage
                                                // becomes null.
                                                final int restoreIndex = frameCount - 1 - 1;
                                                if(restoreIndex > 0x00) {
                                                    previousImage = (OffscreenCanvas) frames.getAt(restoreIndex - 1);
                                                }
                                                else {
                                                    previousImage = null;
                                                }
                                            }

                                            // With no restore frame the canvas stays filled with
                                            // 0.
                                            if(previousImage != null) {
                                                //  overwrite entire frame with information from restore frame
                                                final int pixelsLast[]      = previousImage.pixels;
                                                final int pixelOffsetLast   = previousImage.pixelOffset;
                                                // The whole restore frame is copied; disposal 1
                                                // keeps it as it is.
                                                System.arraycopy(pixelsLast, pixelOffsetLast, pixels, pixelOffset, screenWidth*screenHeight);

                                                //disposal 2: clear the previous frame's area to the background
                                                if(previousDisposal == 2){
                                                    // With transparency the area is cleared to 0, fully
                                                    // transparent; without it, it is filled with the
                                                    // recorded background color.
                                                    if(hasTransparency) {
                                                        final OffscreenCanvas image     = currentImage;
                                                        final int leftOffset	= previousLeft;
                                                        final int topOffset       	= previousTop;
                                                        final int lastFrameWidth	= previousWidth;
                                                        final int areaHeight	= previousHeight;
                                                        final int insertionValue = 0;

                                                        int width = lastFrameWidth;
                                                        int height = areaHeight;
                                                        int offsetX = leftOffset;
                                                        int offsetY = topOffset;

                                                        if (image.pixels != null) {
                                                            // An area that starts past the right or bottom edge,
                                                            // or is empty, is skipped; otherwise it is clipped
                                                            // to the image, e.g. left 90 and width 20 on a
                                                            // 100-pixel-wide image gives width 10.
                                                            if ((offsetX < image.width) && (offsetY < image.height) && (width > 0) && (height > 0)) {
                                                                if (offsetX < 0) {
                                                                    offsetX = 0;
                                                                }

                                                                if (offsetY < 0) {
                                                                    offsetY = 0;
                                                                }

                                                                if (offsetX + width > image.width) {
                                                                    width = image.width - offsetX;
                                                                }

                                                                if (offsetY + height > image.height) {
                                                                    height = image.height - offsetY;
                                                                }

                                                                //clear the first scanline, then copy it over the remaining ones
                                                                final int rowStart = image.pixelOffset + (offsetY * image.width) + offsetX;
                                                                // The first clipped row is written value by value.
                                                                int currentPtr = rowStart;
                                                                for (int iterX = 0; iterX < width; ++iterX) {
                                                                    image.pixels[currentPtr++] = insertionValue;
                                                                }

                                                                // Each following row is copied from the first, one
                                                                // image.width stride further down.
                                                                int newPtr = rowStart + image.width;
                                                                for (int k = 1; k < height; ++k) {
                                                                    System.arraycopy(image.pixels, rowStart, image.pixels, newPtr, width);
                                                                    newPtr += image.width;
                                                                }
                                                            }
                                                        } else {
                                                            // Without a pixel array the area is filled through
                                                            // the canvas's graphics object, unclipped.
                                                            image.g.setColor(insertionValue);
                                                            image.g.fillRect(offsetX, offsetY, width, height);
                                                        }
                                                    }
                                                    else {
                                                        // Opaque image: restore the previous frame's area to
                                                        // the background color it was recorded with.
                                                        currentImage.fillRect(previousBackground, previousLeft, previousTop, previousWidth, previousHeight);
                                                    }
                                                }
                                            }
                                        }

                                        //map the frame's color indices into the screen-sized image
                                        for(int i = 0; i < frameHeight; ++i) {
                                            // Screen row for image row i; rows below the screen
                                            // are skipped.
                                            final int target = i + frameTop;
                                            if(target >= screenHeight) {
                                                continue;
                                            }

                                            final int targetOffset = (target * screenWidth);
                                            final int offset = targetOffset + frameLeft;
                                            final int boundsCheck = offset + frameWidth;
                                            // Each row starts afresh at i * frameWidth, so pixels
                                            // clipped at the right edge are simply skipped.
                                            int frameReadPointer = i * frameWidth;
                                            int currentPtr;
                                            // Stops at the end of the image row or of the screen
                                            // row, whichever comes first: e.g. screen width 100,
                                            // left 90 and width 20 write 10 pixels.
                                            for(currentPtr = screenWidth + targetOffset, currentTransformationIndex = offset; currentTransformationIndex < boundsCheck && currentTransformationIndex < currentPtr;) {
                                                final int index = pixelsDeflated[pixelOffsetDeflated + frameReadPointer++];
                                                final int at = pixelOffset + currentTransformationIndex++;
                                                //a transparent pixel leaves what the frames before put there
                                                if(!hasTransparency || index != transparentIndex || (pixels[at] >>> 24) == 0) {
                                                    // A transparent pixel is only written over a fully
                                                    // transparent one, and then carries the table color
                                                    // with its alpha cleared.
                                                    pixels[at] = activeColorTable[index];
                                                }
                                            }
                                        }

                                        //revert to original transparency state
                                        if(hasTransparency) {
                                            // The color tables are shared with later frames, so
                                            // the original transparent color is written back.
                                            activeColorTable[transparentIndex] = pixelFormat;
                                        }

                                        // Record this frame so the next one can apply its
                                        // disposal.
                                        previousDisposal = disposalMethod;
                                        previousLeft = frameLeft;
                                        previousTop = frameTop;
                                        previousWidth = frameWidth;
                                        previousHeight = frameHeight;
                                        previousImage = currentImage;
                                        previousBackground = backgroundColor;

                                        //advisory to GC
                                        localColorTable = null;
                                        pixelBuffer.free();
                                    }
                                }
                                break;
                            }

                            //extension introducer
                            case 0x21: {
                                // Extension label.
                                switch(input.read()) {
                                    //graphic control: read fields
                                    case 0xF9 : {
                                        // Size byte of the graphic control block, skipped.
                                        input.read(); //block size
                                        bytePacked = input.read();
                                        //bits 2-4: disposal method
                                        disposalMethod = (bytePacked & 0x1c) >> 2;

                                        //treat an unspecified disposal as 1
                                        if(disposalMethod == 0) {
                                            // Treating unspecified as 1 makes the next frame build
                                            // on this one.
                                            disposalMethod = 1;
                                        }

                                        //bit 0: transparency flag
                                        hasTransparency = (bytePacked & 0x01) != 0x00;
                                        // E.g. 5 hundredths become 50 ms.
                                        frameDelay = readShort() * 10; //1/100 s to ms
                                        // 0..255, or -1 at end of stream.
                                        transparentIndex = input.read();
                                        input.read(); //block terminator
                                        break;
                                    }

                                    //application extension: skip
                                    case 0xFF : {
                                        // The identifier block is read and discarded, then its
                                        // data sub-blocks are skipped.
                                        readBlock();
                                        skipSubBlocks();
                                        break;
                                    }

                                    default : {
                                        //plain text, comment or unknown extension
                                        skipSubBlocks();
                                        break;
                                    }
                                }
                                break;
                            }

                            //end of file
                            case 0x3B : {
                                // Trailer: decoding is complete.
                                doneLooping = 1;
                                break;
                            }

                            //ambiguous format; leave file loading
                            default : {
                                // Any other byte, end of stream included, marks the stream
                                // malformed.
                                status = 0x00000001;
                                break;
                            }
                        }
                    }
                }

                //clean up file handles
                input.close();
            }
            catch(IOException e) {
                // Status is left unchanged, and frames decoded before the failure stay in the
                // list.
                e.printStackTrace();
                try { input.close(); } catch(IOException closeError) { }
            }
        }
        else status = 0x00000002;

        //advisory to GC
        prefixTable.free();
        // The dictionary tables are released after every call; the next decode allocates them
        // again.
        suffixTable.free();
        pixelStackEntries.free();
    }

    /**
     * Copies the frames counted by the last decode into an array, then releases the list and sets
     * it to null; the list exists only after decoding without a target.
     */
    public static OffscreenCanvas[] getFrames() {
        OffscreenCanvas[] frameArray = new OffscreenCanvas[frameCount];
        for(int i = 0; i < frameCount; ++i) {
            frameArray[i] = (OffscreenCanvas) frames.getAt(i);
        }

        //advisory to GC
        frames.free();
        frames = null;

        return frameArray;
    }

    //read one data sub-block into blockBuffer, returns the number of bytes read
    private static int readBlock() throws IOException {
        // First byte is the sub-block length: 0 for a terminator, -1 at end of stream, and either
        // way 0 is returned.
        blockSize  = input.read();
        int num = 0;
        if(blockSize > 0x00) {
            int byteCount = 0;

            int n;
            while(byteCount < blockSize) {
                // read may return fewer bytes than asked, so it repeats until the block is full or
                // the stream ends.
                if((n = input.read(blockBuffer, byteCount, blockSize - byteCount)) == -1) {
                    break;
                }

                byteCount += n;
            }

            num  = byteCount;
            if(byteCount < blockSize) {
                // A short block marks the stream truncated, which ends the decode loops.
                status = 0x00000001;
            }
        }
        return num;
    }

    //read color table to array
    private static void readColorTable(int[] colorTable, int nColors) throws IOException {
        // Three bytes per entry in the order R, G, B, with alpha forced to opaque.
        for(int i = 0; i < nColors; ++i) {
            final int rgbComponent = input.read();
            final int gbComponent  = input.read();
            final int bRef = input.read();
           // E.g. bytes 0x12, 0x34, 0x56 give 0xFF123456.
           colorTable[i] = 0xFF000000 | (rgbComponent << 16) | (gbComponent << 8) | bRef;
        }
    }

    //read little-endian 16-bit value
    private static int readShort() throws IOException {
        // Low byte first: bytes 0x40, 0x01 give 0x140 = 320; a missing byte makes the result
        // negative.
        return input.read() | (input.read() << 8);
    }

    //discards blocks until next block terminator
    private static void skipSubBlocks() throws IOException {
        // Reads sub-blocks until a terminator, the end of the stream or a short block.
        do {
            readBlock();
        }
        while(blockSize > 0 && status == 0x00);
    }
}
