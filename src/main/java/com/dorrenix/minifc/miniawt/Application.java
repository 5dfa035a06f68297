/*
 * A MIDlet base class that puts a full-screen canvas on the display, detects the device family
 * from the microedition.platform property, sizes typed heaps, and scales a 176x220 content area
 * onto the screen. The constructor must run before startApp. The first startApp call, made while
 * desktop.running is false, does the one-time setup. It then sets running, calls onCreate, and
 * calls itself again to take the resume branch that starts the event loop thread. pauseApp and
 * destroyApp stop that thread and pause anchor animators. allocBlock and freeBlock place
 * HeapBlocks either inside the per-type heap arrays kept in xBufHeap or in standalone arrays.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Anchor;
import unnamed.Config;
import unnamed.EventLoopThread;
import unnamed.GameCanvas;
import unnamed.HeapAllocator;
import unnamed.HeapBlock;
import unnamed.StringUtil;
import unnamed.LongBuffer;
import unnamed.LongQueue;
import unnamed.MathUtil;
import unnamed.ObjectBuffer;
import unnamed.OffscreenCanvas;
import unnamed.ResourceProperties;
import unnamed.GuiManager;
import unnamed.SysUtil;
import unnamed.TextBuffer;
import unnamed.Widget3;

public class Application extends MIDlet {
    /**
     * Holds at most one loop thread; startApp replaces it when it is null or no longer alive.
     */
    private static EventLoopThread loopThread;

    public static Application instance;
    public static String appName;
    public static int screenWidth;
    public static int screenHeight;
    public static GuiManager console;
    public static LongQueue eventQueue;
    public static GameCanvas desktop;
    public static HeapAllocator[] xBufHeap;
    /**
     * Sizing input for heap 2 in allocation units per 176 pixels of width. A value of 0 also keeps
     * OffscreenCanvas blocks out of the heaps in allocBlock.
     */
    private static int heapLimit;
    public static ResourceProperties languageTable;

    public Application() {
        this(-1);
    }

    /**
     * A negative limit selects the default of 400.
     */
    public Application(int heapLimit_) {
        instance = this;
        xBufHeap = new HeapAllocator[6];
        heapLimit = heapLimit_;

        if (heapLimit_ < 0)
            heapLimit = 400;

        desktop = new GameCanvas();
        Display.getDisplay(this).setCurrent((Displayable) desktop);
        desktop.setFullScreenMode(true);

        int width = desktop.getWidth();
        int height = desktop.getHeight();

        // Lower-cased so the indexOf checks below can use lower-case substrings.
        Config.platform = System.getProperty("microedition.platform").toLowerCase();

        Config.isNokia = (-1 != Config.platform.indexOf("nokia"));
        Config.isSonyEricsson = (-1 != Config.platform.indexOf("ericsson"));
        Config.isIntent = (-1 != Config.platform.indexOf("intent"));
        // An emulator is recognised either by its platform string or by a 180x196 canvas.
        Config.isEmulator =
            (-1 != Config.platform.indexOf("sunmicrosystems")) ||
            (width == 180 && height == 196);

        if (Config.isSonyEricsson) {
            try {
                Class.forName("javax.microedition.amms.GlobalManager");
            } catch (ClassNotFoundException e) {}
        }
    }

    /**
     * Clears the thread's running flag and drops the reference, so the next startApp creates a
     * fresh thread.
     */
    private static void stopLoopThread() {
        if (null != loopThread) {
            loopThread.running = false;
            loopThread = null;
        }
    }

    public final void startApp() {
        // Resume path, taken on every call after setup, including the nested call at the end of
        // setup.
        if (desktop.running) {
            setActivated(true);
            onActivate(true);

            if (null == loopThread || !loopThread.isAlive()) {
                loopThread = new EventLoopThread(null);
                loopThread.start();
            }

            return;
        }

        desktop.requestRedraw();
        console = new GuiManager();
        eventQueue = new LongQueue(8);

        // On an emulator every xBufHeap entry stays null, so allocBlock always falls back to plain
        // arrays.
        if (!Config.isEmulator) {
            // Heap sizes in kilobytes, one per buffer type.
            int [] heapSizes = new int [] {15, 0, 50, 0, 15, 0};

            // Sony Ericsson devices other than the four listed models get heapLimit 0, so heap 2
            // keeps only its base 50 KB.
            if (Config.isSonyEricsson
                    && (-1 == Config.platform.indexOf("w900"))
                    && (-1 == Config.platform.indexOf("w950"))
                    && (-1 == Config.platform.indexOf("m600"))
                    && (-1 == Config.platform.indexOf("p990"))) {
                heapLimit = 0;
            }

            // Grow the third heap with the screen width.
            heapSizes[2] += heapLimit * desktop.getWidth() / 176;

            // Only entries with a nonzero size get a heap. The kilobyte count is turned into bytes
            // and then shifted right by TYPE_SIZES[i]; for example, 15 KB with a shift of 2 gives
            // 3840.
            for (int i = 0; i < heapSizes.length - 1; ++i) {
                if (heapSizes[i] > 0) {
                	int heapByteSize = heapSizes[i];
                    heapByteSize <<= 10; // kBytes
                	heapByteSize >>= HeapAllocator.TYPE_SIZES[i];
	                xBufHeap[i] = new HeapAllocator(this, i, heapByteSize);
                }
            }
        }

        TextBuffer appTB = TextBuffer.of(getClass().getName());
        TextBuffer[] frags = StringUtil.split(appTB, '.');
        int n;
        // The name is the second-to-last dotted fragment of the runtime class name, or the whole
        // name when it has no dot.
        appName = (n = frags.length) < 2? frags[0].toString() : frags[n - 2].toString();

        // The fragments and the source buffer are released only after toString has copied the name
        // out.
        for (int i = 0; i < n; ++i) {
            frags[i].release();
        }

        appTB.release();

        try {
            int cw = desktop.getWidth();
            int ch = desktop.getHeight();

            // sizeChanged is called when no screen size is recorded yet or when the canvas is
            // larger than the recorded size.
            if (0 == screenWidth || 0 == screenHeight || cw > screenWidth || ch > screenHeight)
                desktop.sizeChanged(cw, ch);

            final int cBaseSize = 176;
            final int cPapaya = 220;

            // An exact 176x220 screen uses a scale of 1.0 in 16.16 fixed point with no offset.
            if (cBaseSize == screenWidth && cPapaya == screenHeight) {
                GameCanvas.scaleFactor = 0x00010000;
                GameCanvas.contentWidth = cBaseSize;
                GameCanvas.contentHeight = cPapaya;
                GameCanvas.offsetX = GameCanvas.offsetY = 0;
            } else {
                // Compares aspect ratios in 16.16 fixed point against 52428 (176/220). A wider
                // screen fits the height and centres horizontally. A 240x320 screen has a ratio of
                // 49152, so it scales by width: (240<<16)/176 = 89367, and the content is centred
                // vertically.
                int aspectRatio = (screenWidth << 16) / screenHeight;

                if ((aspectRatio) > ((cBaseSize << 16) / cPapaya)) {
                    // Scale by height.
                    GameCanvas.scaleFactor = (screenHeight << 16) / cPapaya;
                    GameCanvas.contentWidth = GameCanvas.scale(cBaseSize);
                    GameCanvas.contentHeight = screenHeight;
                    GameCanvas.offsetX = (screenWidth - GameCanvas.contentWidth) >> 1;
                    GameCanvas.offsetY = 0;
                } else {
                    // Scale by width.
                    GameCanvas.scaleFactor = (screenWidth << 16) / cBaseSize;
                    GameCanvas.contentWidth = screenWidth;
                    GameCanvas.contentHeight = GameCanvas.scale(cPapaya);
                    GameCanvas.offsetX = 0;
                    GameCanvas.offsetY = (screenHeight - GameCanvas.contentHeight) >> 1;
                }
            }

            // Set up graphics offsets.
            boolean imx = GameCanvas.capturingGraphics = desktop.isDoubleBuffered();
            GameCanvas.offsetOfGraphicsX = imx? GameCanvas.offsetX : 0;
            GameCanvas.offsetOfGraphicsY = imx? GameCanvas.offsetY : 0;

            if (GameCanvas.capturingGraphics) {
                desktop.sceneImage = new OffscreenCanvas();
                desktop.sceneImage.width = GameCanvas.contentWidth;
                desktop.sceneImage.height = GameCanvas.contentHeight;
                desktop.sceneImage.pixelCount = GameCanvas.contentWidth * GameCanvas.contentHeight;
            }
            else {
                desktop.sceneImage = new OffscreenCanvas(
                    GameCanvas.contentWidth,
                    GameCanvas.contentHeight,
                    false);

                desktop.sceneImage.g.setFont(GameCanvas.font);
            }

            // Set before onCreate and the nested startApp call, so that call takes the resume
            // branch and starts the loop thread.
            desktop.running = true;

            // The logo is released and garbage collection is requested before the application
            // creates its own content.
            GameCanvas.logo.free(false);
            GameCanvas.logo = null;

            System.gc();

            // GuiManager receives the content width and height.
            GuiManager.screenWidth = GameCanvas.contentWidth;
            GuiManager.screenHeight = GameCanvas.contentHeight;

            onCreate();
            startApp();

        } catch (Throwable e) {
            handleFatalError(e);
        }
    }

    /**
     * Does nothing until setup has finished.
     */
    public final void pauseApp() {
        if (desktop.running) {
            stopLoopThread();

            setActivated(false);
            onActivate(false);
        }
    }

    public final void destroyApp(boolean unconditional) {
        pauseApp();
        onDestroy();
    }

    public void onActivate(boolean bActive) {}

    public void onCreate() {}

    public void onDestroy() {}

    public static void exit() {
        stopLoopThread();
        instance.notifyDestroyed();
    }

    /**
     * Pauses or resumes the animator of every Anchor in GameCanvas.widgetList.
     */
    private static void setActivated(boolean bActivate) {
        if (desktop.running) {
            // Pause or resume the animators of anchors.
            Widget3 widget;
            for (int i = 0, nWidgets = GameCanvas.widgetList.size; i < nWidgets; ++i) {
                widget = (Widget3) GameCanvas.widgetList.getAt(i);
                if (widget instanceof Anchor) {
                    Anchor w = (Anchor) widget;
                    if (!bActivate) {
                        w.animator.pause();
                    } else {
                        w.animator.resume();
                    }
                }
            }
        }
    }

    public static final String getMIDletName() {
        return instance.getAppProperty("MIDlet-Name");
    }

    /**
     * The command line is taken from the MIDlet-Description attribute.
     */
    public static final String getCommandLine() {
        return instance.getAppProperty("MIDlet-Description");
    }

    public static final void update() {
        desktop.requestRedraw();
    }

    /**
     * Stores the error for the canvas, drops the scene image, and asks for a redraw. It then
     * busy-waits four seconds on the calling thread before exiting.
     */
    public static void handleFatalError(Throwable e) {
        desktop.running = false;
        GameCanvas.lastError = e;
        desktop.sceneImage.free(false);
        desktop.sceneImage = null;
        desktop.requestRedraw();
        e.printStackTrace();

        long startTime = System.currentTimeMillis();

        while (true) {
            long now = System.currentTimeMillis();

            if (now - startTime >= 4000)
                break;
        }

        exit();
    }

    /**
     * Resizes a block to size elements of its type. It uses a chunk of that type's shared heap
     * array when possible and a standalone array otherwise. ObjectBuffers whose name contains
     * "XBufHeap." always bypass the heap, and so do OffscreenCanvas blocks when heapLimit is 0.
     */
    public static void allocBlock(HeapBlock block, int size, boolean keepData) {
        int t = block.getType();
        boolean useHeap = xBufHeap[t] != null;

        if (block instanceof ObjectBuffer) {
            String name = ((ObjectBuffer) block).name;
            if (name != null && -1 != name.indexOf("XBufHeap.")) {
                useHeap = false;
            }
        } else if (block instanceof OffscreenCanvas && 0 == heapLimit) {
            useHeap = false;
        }

        if (useHeap) {
            HeapAllocator heap = xBufHeap[t];
            // Heap chunks are aligned to 16 elements.
            int alignedSize = size + 15 >> 4 << 4;
            long space = 0L;

            // With an empty free list, space stays 0 and the block gets a standalone array.
            if (heap.freeList.size != 0) {
                space = heap.findFreeSpace(alignedSize);

                // Compacts only when the total free space would fit the request but no single
                // chunk does.
                if (space == 0L && heap.freeSize >= alignedSize) {
                    heap.compact();
                    space = heap.findFreeSpace(alignedSize);
                }

                if (space == 0L && heap.evictThreshold > 0 && alignedSize >= heap.evictThreshold) {
                    // Move small blocks out of the heap to make room.
                    int needed = alignedSize - (heap.freeList.size == 0 ? 0 : (int) heap.freeList.data[0]);
                    int blockCount = heap.usedBlocks.size;
                    Object[] blocks = heap.usedBlocks.data;
                    int gathered = 0;
                    boolean enough = false;
                    int last = 0;
                    // Only blocks smaller than half the request are counted. For example, with a
                    // request of 64 and a shortfall of 40, blocks of 20, 40 and 24 give 20, then
                    // skip the 40, then reach 44 at index 2.
                    int smallLimit = alignedSize >> 1;

                    for (int i = 0; i < blockCount; i++) {
                        last = i;
                        int blockSize = ((HeapBlock) blocks[i]).getSize();
                        if (blockSize < smallLimit && (gathered += blockSize) >= needed) {
                            enough = true;
                            break;
                        }
                    }

                    if (enough) {
                        // Every block from index last down to 0 gets its own array, with its data
                        // copied out and its old range returned to the free list.
                        for (int i = last; i >= 0; i--) {
                            HeapBlock moved = (HeapBlock) blocks[i];
                            int start = moved.getStart();
                            int movedSize = moved.getSize();
                            moved.setStart(0);
                            moved.setData(HeapAllocator.newArray(heap.type, movedSize));
                            System.arraycopy(heap.data, start, moved.getData(), 0, movedSize);
                            heap.addFreeSpace(start, movedSize);
                            heap.removeBlock(moved, true);
                        }
                        heap.compact();
                    }

                    // After eviction the search may still fail, leaving space at 0.
                    space = heap.findFreeSpace(alignedSize);
                }
            }

            Object oldData = block.getData();
            int oldStart = block.getStart();
            int oldSize = block.getSize();
            // A block already in the heap frees its old range first so the range can be reused.
            // System.arraycopy copies correctly even when the new chunk overlaps the old range in
            // the same array.
            boolean inHeap = oldData != null && oldData == heap.data;

            if (inHeap) {
                heap.addFreeSpace(oldStart, oldSize);
            }

            if (space != 0L) {
                // A block is added to usedBlocks only when it was not already tracked there.
                if (!inHeap) {
                    heap.usedBlocks.add(block);
                }

                // Take the chosen chunk off the free list.
                int count = heap.freeList.size;
                long[] chunks = heap.freeList.data;
                int pos = heap.freeList.start;
                for (int i = 0; i < count; i++) {
                    if (chunks[pos++] == space) {
                        LongBuffer freeList = heap.freeList;
                        System.arraycopy(freeList.data, freeList.start + i + 1, freeList.data, freeList.start + i,
                                freeList.size - (i + 1));
                        freeList.size--;
                        heap.freeSize -= (int) space;
                        break;
                    }
                }

                // Upper half is the chunk start, lower half its size.
                int spaceStart = (int) (space >> 32);
                int rest = (int) space - size;
                if (rest > 0) {
                    heap.addFreeSpace(spaceStart + size, rest);
                }

                block.setData(heap.data);
                block.setStart(spaceStart);
            } else {
                // When no chunk fits, a block that was in the heap leaves usedBlocks and moves to
                // its own array.
                if (inHeap) {
                    heap.removeBlock(block, false);
                }

                block.setData(HeapAllocator.newArray(heap.type, size));
                block.setStart(0);
            }

            block.setSize(size);

            if (oldData != null) {
                if (keepData) {
                    // Copies min(oldSize, size) elements, so shrinking truncates the data.
                    System.arraycopy(oldData, oldStart, block.getData(), block.getStart(), Math.min(oldSize, size));
                }

                // For type 0 the old Object slots are nulled so they no longer hold references.
                if (heap.type == 0) {
                    MathUtil.clearSlots((Object[]) oldData, oldStart, oldSize, null);
                }
            }
            return;
        }

        // Without a heap the block always gets a fresh array starting at 0.
        Object arr = HeapAllocator.newArray(t, size);

        if (keepData) {
            System.arraycopy(block.getData(), block.getStart(), arr, 0, Math.min(size, block.getSize()));
        }

        block.setStart(0);
        block.setSize(size);
        block.setData(arr);
    }

    /**
     * Acts only on blocks that live in their type's heap array and appear in usedBlocks; all other
     * blocks are left as they are.
     */
    public static void freeBlock(HeapBlock block) {
        int type = block.getType();

        if (null != xBufHeap[type] && block.getData() == xBufHeap[type].data) {
            HeapAllocator heap = xBufHeap[type];
            int count = heap.usedBlocks.size;
            Object[] blocks = heap.usedBlocks.data;

            for (int i = 0; i < count; i++) {
                HeapBlock b = (HeapBlock) blocks[i];
                if (b == block) {
                    heap.addFreeSpace(b.getStart(), b.getSize());
                    heap.removeBlock(b, true);
                    return;
                }
            }
        }
    }

    /**
     * If the resource is missing, the previous table stays in place. Otherwise an existing table
     * is cleared and reloaded.
     */
    public static void setLanguageTable(String xltPath) {
        if (!SysUtil.resourceExists(xltPath)) {
            return;
        }

        if (null != languageTable) {
            languageTable.clear();
        } else {
            languageTable = new ResourceProperties();
        }

        languageTable.load(xltPath, null, false);
    }

    public static String getTextFromLT(String key, String def) {
        if (null == languageTable)
            return def;

        String translate;
        TextBuffer ktb = TextBuffer.of(key), defTB = TextBuffer.of(def);
        // The result is converted to a String before either buffer is released, because it may be
        // defTB itself.
        translate = getTextFromLT(ktb, defTB).toString();
        ktb.release();
        defTB.release();
        return translate;
    }

    /**
     * Returns def when there is no table, the key is missing, or the value is empty. Because def
     * itself may come back, callers must not release it before using the result.
     */
    public static TextBuffer getTextFromLT(TextBuffer key, TextBuffer def) {
        if (null == languageTable) {
            return def;
        }

        TextBuffer vt = languageTable.lookup(key);

        if (null == vt || 0 == vt.length) {
            vt = def;
        }

        return vt;
    }
}
