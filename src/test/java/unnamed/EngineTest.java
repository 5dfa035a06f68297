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
		Matrix4 m = new Matrix4();
		m.setRotation(new Quaternion());
		Vec3 v = new Vec3(1, 2, 3);
		m.transformPoint(v);
		assertEquals(1, v.x, 1e-6f);
		assertEquals(3, v.z, 1e-6f);
	}

	@Test
	public void modelsLoadTheirMaterialsAndFitTheGivenSize() {
		Light2 model = Loader3ds.load("/data/model.3DS", 5f, null, null, null, null);
		Material2 paint = model.getMaterial("paint");
		assertEquals(0xFF8000, paint.color);
		assertEquals("a percentage is 0..255", 102, paint.highlight);
		assertEquals(1, paint.mode);
		Mesh box = model.find("box");
		assertSame(paint, box.stats);
		Vec3 min = new Vec3(), max = new Vec3();
		model.getBounds(min, max, null, null);
		assertEquals("the longest side becomes twice the size", 10f, max.x - min.x, 1e-3f);
		assertEquals(0f, max.x + min.x, 1e-3f);
		assertEquals(4f, max.z - min.z, 1e-3f);
	}

	@Test(timeout = 10000)
	public void aFileCutShortEndsTheLoad() {
		Light2 model = Loader3ds.load("/data/cut.3DS", 5f, null, null, null, null);
		assertEquals("the material before the cut", 0xFF8000, model.getMaterial("paint").color);
		assertEquals("no mesh from the cut object", 0, model.objects.size);
	}

	@Test
	public void theGroundIsFoundUnderAFlatTrack() {
		Light2 node = new Light2();
		Mesh flat = new Mesh();
		flat.addVertex(-10, 2, -10, (short) 0, (short) 0);
		flat.addVertex(10, 2, -10, (short) 0, (short) 0);
		flat.addVertex(10, 2, 10, (short) 0, (short) 0);
		flat.addVertex(-10, 2, 10, (short) 0, (short) 0);
		flat.addTriangle(0, 1, 2);
		flat.addTriangle(0, 2, 3);
		node.addObject("track", flat);
		TriangleGrid grid = new TriangleGrid(node, false, 50, 1, 50, "track", null, null, null, true);
		Vec3 p = new Vec3(7, 12, 8), normal = new Vec3();
		assertSame(flat, grid.findGround(p, normal, true));
		assertEquals(2f, p.y, 1e-3f);
		assertEquals(1, grid.lastHit.index);
	}
}
