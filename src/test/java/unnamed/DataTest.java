/*
 * Tests the data classes directly, without the emulator: text buffers as map keys, path helpers,
 * event packing, CellMap growth and removal, property files with substitution and settings
 * sections, heap-backed int blocks, GIF and PNG decoding, and sound loading. Each test builds its
 * own objects, mostly from resources under /data.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

/** The text buffers, maps, property files, blocks and images that the game reads its data through. */
public class DataTest {

	@BeforeClass
	public static void heaps() {
		// Six empty heap slots are installed before any test. The block test puts its heap in slot
		// 2 and sets it back to null in finally, so no other test sees it.
		Application.xBufHeap = new HeapAllocator[6];
	}

	@Test
	public void mapsFindBufferKeysByContentAndPathsJoin() {
		// b gets its text in two steps, so the lookup succeeds only if keys are hashed and
		// compared by content rather than by identity.
		TextBuffer a = TextBuffer.of("scene.haze"), b = TextBuffer.of("scene.");
		b.append("haze");
		CellMap map = new CellMap(4);
		map.put(a, "value");
		assertEquals("value", map.get(b));
		assertEquals("a String finds a buffer key", "value", map.get("scene.haze"));
		// Backslashes count as separators and ".." climbs one directory: "/scenes/Yukon/" with
		// "..\common\x.gif" gives "/scenes/common/x.gif".
		assertEquals("/scenes/common/x.gif", StringUtil.resolvePath("/scenes/Yukon/", "..\\common\\x.gif"));
		assertEquals("the directory stays", "/scenes/Yukon/", StringUtil.baseName("/scenes/Yukon/track.3DS"));
	}

	@Test
	public void onlyCharactersUpTo127AreAscii() {
		assertTrue(StringUtil.isAscii(TextBuffer.of("Yukon 1")));
		assertFalse(StringUtil.isAscii(TextBuffer.of("\u0101")));
	}

	@Test
	public void aPackedEventKeepsItsParamWhateverItsLowWord() {
		// The param sits in the high 32 bits. A low word of -1 must not sign-extend into them, so
		// shifting right by 32 gives -5 back.
		assertEquals(-5, (int) (LongQueue.pack(0x8000, -1, -5) >> 32));
	}

	@Test
	public void mapsEnumerateKeysAndValuesInStepAndSurviveGrowthAndRemoval() {
		// The map starts with room for 2 and takes 40 entries, so it grows several times before
		// "k7" is removed.
		CellMap map = new CellMap(2);
		for (int i = 0; i < 40; i++) map.put("k" + i, "v" + i);
		map.remove("k7");
		assertNull(map.get("k7"));
		// Both enumerations walk in the same order, so each value matches its key. Removing the
		// current key during the walk must neither skip nor repeat one: 40 entries minus "k7"
		// gives 39, and the count ends at 0.
		Enumeration keys = map.keys(), values = map.elements();
		int n = 0;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			assertEquals("v" + key.substring(1), values.nextElement());
			map.remove(key);
			n++;
		}
		assertEquals(39, n);
		assertEquals(0, map.count);
	}

	/**
	 * The timeout stops a loader that never reaches the end of a file, as in the
	 * trailing-backslash case below.
	 */
	@Test(timeout = 10000)
	public void propertyFilesDropCommentsJoinLinesAndSubstitute() throws Exception {
		ResourceProperties p = new ResourceProperties();
		p.loadFile("/data/props.txt", false, null, false);
		assertEquals("Value one", p.get("name").toString());
		assertEquals("first second", p.get("long").toString());
		assertEquals("Value one and Value one", p.get("copy").toString());
		assertEquals("a segment without ':' joins the one before", "Hello,world", settings(p).getBuffer("text").toString());
		assertEquals("and is no segment of its own", 3, StringUtil.split(p.get("settings"), ',', ':', '"', new TextBuffer[8]));
		assertEquals(0x010203, settings(p).getNumber("colour", 0));
		assertEquals(1, p.getInt("settings", "a", 0));
		// set writes key "a" inside the settings section, and getInt reads the new value back from
		// there.
		p.set("settings", "a", "5");
		assertEquals(5, p.getInt("settings", "a", 0));
		assertNull("the bare comment line adds no entry", p.get(""));

		ResourceProperties q = new ResourceProperties();
		q.loadFile("/data/continued.txt", false, null, false);
		assertEquals("a last line ending in a backslash still ends the file", "end \\", q.get("last").toString());
	}

	private static SettingsSection settings(ResourceProperties p) {
		return new SettingsSection(p.get("settings"));
	}

	@Test
	public void blocksGrowAndTheHeapCompactsWithTheirData() {
		HeapAllocator heap = Application.xBufHeap[2] = new HeapAllocator(null, 2, 64);
		try {
			// Each block starts at 16 ints and grows by 50 per cent, from 16 to 24. All three are
			// carved from the heap in slot 2, so a's data is the heap's array.
			IntBlock a = new IntBlock(16, 50), b = new IntBlock(16, 50), c = new IntBlock(16, 50);
			for (int i = 0; i < 16; i++) {
				a.add(i);
				c.add(100 + i);
			}
			assertSame(heap.data, a.data);
			b.free();
			a.add(16); // no single gap holds 24 ints: the heap is compacted first
			assertSame(heap.data, a.data);
			assertEquals(17, a.size);
			// Compaction moves c along with its contents, so they are read through c's updated
			// start.
			for (int i = 0; i < 16; i++) assertEquals(100 + i, c.data[c.start + i]);
			for (int i = 0; i <= 16; i++) assertEquals(i, a.data[a.start + i]);
			for (int i = 17; i < 40; i++) a.add(i); // too big for the heap: a private array
			assertNotSame(heap.data, a.data);
			for (int i = 0; i < 40; i++) assertEquals(i, a.data[a.start + i]);
		} finally {
			Application.xBufHeap[2] = null;
		}
	}

	@Test
	public void gifFramesKeepTheirOwnTransparency() {
		// The first pixel of this file is fully transparent (alpha 0). The next file is loaded
		// afterwards to show that transparency does not carry over.
		OffscreenCanvas clear = new OffscreenCanvas("/data/clear.gif");
		assertTrue(clear.hasAlpha);
		assertEquals(0, clear.pixels[clear.pixelOffset] >>> 24);
		OffscreenCanvas opaque = new OffscreenCanvas("/data/opaque.gif");
		assertFalse("the next file starts without transparency", opaque.hasAlpha);
		assertEquals(0xFF0000, opaque.pixels[opaque.pixelOffset] & 0xFFFFFF);
	}

	@Test
	public void gifFramesLayerOverThoseBeforeAndOutlastAFullCodeTable() {
		// Where the second frame leaves a pixel transparent, the first frame's red shows through.
		// The pixel next to it is the second frame's own green.
		OffscreenCanvas second = OffscreenCanvas.loadFrames("/data/layered.gif", null)[1];
		assertEquals("the first frame shows through", 0xFFFF0000, second.pixels[second.pixelOffset]);
		assertEquals(0xFF00FF00, second.pixels[second.pixelOffset + 1]);
		OffscreenCanvas full = new OffscreenCanvas("/data/full.gif");
		assertEquals("the last row, long after the code table is full", 0xFF0000FF, full.pixels[full.pixelOffset + full.pixelCount - 1]);
	}

	@Test
	public void aPngCutShortHasNoTransparency() {
		// Only the PNG signature and two more bytes are given, so the first chunk header is cut
		// short. The reader returns 0 instead of throwing.
		byte[] cut = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0 };
		assertEquals(0L, ImageLoader.readChunkedImage(new DataInputStream(new ByteArrayInputStream(cut))));
	}

	@Test
	public void aMissingSoundIsOnlyLoggedAndASilentOneKeepsItsPlayer() {
		// A missing file leaves no player and state 0, and playOnce does not throw.
		SoundPlayer sound = new SoundPlayer("/data/missing.mid", true);
		sound.playOnce();
		assertNull(sound.player);
		assertEquals(0, sound.state);
		// Even with sound disabled, a sound that exists still gets a player, and a second playOnce
		// reuses that same player. The switch is restored in finally so later tests play sound.
		SoundPlayer.enabled = false;
		try {
			SoundPlayer silent = new SoundPlayer("/gui/whistle0.mid", false);
			silent.playOnce();
			javax.microedition.media.Player first = silent.player;
			silent.playOnce();
			assertNotNull(first);
			assertSame(first, silent.player);
		} finally {
			SoundPlayer.enabled = true;
		}
	}
}
