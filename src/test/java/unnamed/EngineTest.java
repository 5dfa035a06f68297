/*
 * Tests the engine pieces the race moves the car with: quaternion-to-matrix conversion and slerp,
 * billboard texture coordinates and texture fading, 3DS loading with scaling and truncation,
 * ground finding through a triangle grid, and segment-triangle intersection. Heap slots are reset
 * as in the data tests.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

/** The model loading, matrices and ground test that the race moves the car with. */
public class EngineTest {

	@BeforeClass
	public static void heaps() {
		Application.xBufHeap = new HeapAllocator[6];
	}

	@Test
	public void aQuaternionStartsAsNoTurn() {
		// A default quaternion must turn into a matrix that leaves (1, 2, 3) where it is.
		Matrix4 m = new Matrix4();
		m.setRotation(new Quaternion());
		Vec3 v = new Vec3(1, 2, 3);
		m.transformPoint(v);
		assertEquals(1, v.x, 1e-6f);
		assertEquals(3, v.z, 1e-6f);
	}

	@Test
	public void aSlerpTakesTheShorterWay() {
		Quaternion q = new Quaternion(), quarter = new Quaternion();
		// q and -q describe the same rotation. The slerp has to flip one of them, or halfway would
		// swing the long way round. The short way gives cos 22.5° ≈ 0.924 and sin 22.5° ≈ 0.383.
		quarter.w = quarter.y = -0.70710677f; // a quarter turn about y, with the opposite sign
		q.slerp(quarter, 0.5f);
		assertEquals("an eighth turn", 0.9238795f, q.w, 1e-2f);
		assertEquals(0.38268343f, q.y, 1e-2f);
	}

	@Test
	public void texturesFlipAndFadeAsAsked() {
		ShortBlock uv = new Billboard(1f, 10, 10, 2, null, null, true).find("chip").texCoords;
		assertEquals("u stays", 0, uv.data[uv.start]);
		assertEquals("v is reversed", 256, uv.data[uv.start + 1]);
		Texture t = new Texture(2, 2, false);
		// The alpha is 255 minus the transparency: 255 − 55 = 200.
		TextureUtil.blendTextures(t, null, 55);
		OffscreenCanvas f = t.getCurrentFrame();
		assertEquals("a transparency of 55 leaves an alpha of 200", 200, f.pixels[f.pixelOffset] >>> 24);
	}

	@Test
	public void modelsLoadTheirMaterialsAndFitTheGivenSize() {
		Group3D model = Loader3ds.load("/data/model.3DS", 5f, null, null, null, null);
		Material2 paint = model.getMaterial("paint");
		assertEquals(0xFF8000, paint.color);
		assertEquals("a percentage is 0..255", 102, paint.highlight);
		assertEquals(1, paint.mode);
		Mesh box = model.find("box");
		assertSame(paint, box.material);
		Vec3 min = new Vec3(), max = new Vec3();
		model.getBounds(min, max, null, null);
		// A size of 5 scales the longest side to 10 and centres it on zero, so x runs from −5 to
		// 5. The z extent keeps its proportion.
		assertEquals("the longest side becomes twice the size", 10f, max.x - min.x, 1e-3f);
		assertEquals(0f, max.x + min.x, 1e-3f);
		assertEquals(4f, max.z - min.z, 1e-3f);
	}

	@Test(timeout = 10000)
	public void aFileCutShortEndsTheLoad() {
		// The timeout stops a loader that would loop on the truncated chunk.
		Group3D model = Loader3ds.load("/data/cut.3DS", 5f, null, null, null, null);
		assertEquals("the material before the cut", 0xFF8000, model.getMaterial("paint").color);
		assertEquals("no mesh from the cut object", 0, model.objects.size);
	}

	@Test
	public void theGroundIsFoundUnderAFlatTrack() {
		Group3D node = new Group3D();
		Mesh flat = new Mesh();
		flat.addVertex(-10, 2, -10, (short) 0, (short) 0);
		flat.addVertex(10, 2, -10, (short) 0, (short) 0);
		flat.addVertex(10, 2, 10, (short) 0, (short) 0);
		flat.addVertex(-10, 2, 10, (short) 0, (short) 0);
		flat.addTriangle(0, 1, 2);
		flat.addTriangle(0, 2, 3);
		node.addObject("track", flat);
		// The grid is built over the flat mesh named "track" only.
		TriangleGrid grid = new TriangleGrid(node, false, 50, 1, 50, "track", null, null, null, true);
		Vec3 p = new Vec3(7, 12, 8), normal = new Vec3();
		// At (7, 8), z is greater than x, so the point lies in the second triangle (−10,−10),
		// (10,10), (−10,10), which has index 1. The point is dropped onto it at y 2.
		assertSame(flat, grid.findGround(p, normal, true));
		assertEquals(2f, p.y, 1e-3f);
		assertEquals(1, grid.lastHit.index);
		Vec3 below = new Vec3(7, 1, 8);
		// The search only looks downward, so a point under the plane finds nothing.
		assertNull("no ground under a point below the track", grid.findGround(below, normal, true));
		assertEquals("the point keeps its height", 1f, below.y, 0f);
	}

	@Test
	public void aSegmentHitsATriangleOnlyWithinItsLength() {
		Vec3 a = new Vec3(0, 0, 0), b = new Vec3(4, 0, 0), c = new Vec3(0, 0, 4), up = new Vec3(0, 1, 0), hit = new Vec3();
		// From y 5 to y 3 the segment ends above the plane y 0. From y 5 to y −3 it crosses the
		// plane at (1, 0, 1), inside the triangle.
		assertFalse("it stops above", TriangleMath.intersectTriangle(new Vec3(1, 5, 1), new Vec3(1, 3, 1), hit, a, b, c, up, -1));
		assertTrue("it passes through", TriangleMath.intersectTriangle(new Vec3(1, 5, 1), new Vec3(1, -3, 1), hit, a, b, c, up, -1));
	}
}
