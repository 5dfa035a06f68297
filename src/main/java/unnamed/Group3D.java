/*
 * Keeps meshes and materials in two ObjectBuffers, looked up by name or index, plus an optional
 * array of per-layer mesh buffers. duplicate builds a new group with fresh meshes and materials,
 * remapping each copied mesh onto the matching copied material. fitToSize uses getBounds to
 * measure the filtered meshes, then recenters and rescales every top-level mesh's integer
 * positions in place. The bulk methods walk the same buffers. dispose releases everything and
 * nulls the buffers, so it must be the last call on a group.
 */
package unnamed;

/**
 * Holds a set of named meshes and materials, plus optional layer buffers. setEnabled and
 * buildRenderBuffers visit only the first layerCount entries of layers.
 */
public class Group3D extends ScriptNode {

	public ObjectBuffer objects = new ObjectBuffer(8, "Group3D.objects");
	public ObjectBuffer materials = new ObjectBuffer(8, "Group3D.materials");

	public Matrix4 transform = new Matrix4();

	public int rotationMode = 0;
	public int cullMode = 1;

	/**
	 * Set by fitToSize to the requested view size, not to the factor it computes.
	 */
	public float scale;
	/**
	 * After fitToSize, holds the box extent already multiplied by the computed factor.
	 */
	public Vec3 boundingBox = new Vec3();

	public int layerCount;
	public ObjectBuffer[] layers;

	public float depthBias;

	public TriangleGrid grid;

	public Matrix4 localMatrix = new Matrix4();
	public Matrix4 cameraRelative = new Matrix4();

	public Group3D() {
		super.value = 2;
	}

	/**
	 * Meshes and materials become new objects with field-by-field copies, and position, index,
	 * normal, texture and normal-byte blocks are copied. vertexBuffer, stripArray, textures,
	 * userData and the layers array stay shared with the source, and grid is not carried over.
	 */
	public final Group3D duplicate() {
		Group3D group = new Group3D();

		/** ScriptNode **/
		group.script.copyFrom(script);
		/** Group3D **/
		group.rotationMode = rotationMode;
		group.cullMode = cullMode;
		group.scale = scale;

		group.boundingBox.copyFrom(boundingBox);
		group.transform.set(transform);

		group.visible = super.visible;
		group.value = super.value;
		group.userData = super.userData;

		int length = objects.size;
		int i;
		for (i = 0; i < length; i++) {
			Mesh mesh, src = (Mesh) objects.getAt(i);
			mesh = new Mesh(true);
			mesh.name.copyFrom(src.name);
			mesh.radius = src.radius;
			mesh.center.copyFrom(src.center);
			mesh.extent.copyFrom(src.extent);
			mesh.depthOffset = src.depthOffset;
			mesh.rangeStart = src.rangeStart;
			mesh.rangeEnd = src.rangeEnd;
			mesh.released = src.released;
			mesh.enabled = src.enabled;
			mesh.smooth = src.smooth;
			mesh.fogged = src.fogged;

			mesh.material = src.material;
			mesh.transform.set(src.transform);
			mesh.userData = src.userData;
			mesh.alpha = src.alpha;
			// Each copied mesh keeps a reference to the mesh it came from.
			mesh.shared = src;

			mesh.positions = (src.positions != null ? src.positions.copy() : null);

			if (src.texCoords != null) {
				ShortBlock source = src.texCoords;
				ShortBlock copy = new ShortBlock(source.size, 50);
				// Copies source.size elements, starting at each block's own start offset.
				System.arraycopy(source.data, source.start, copy.data, copy.start, source.size);
				copy.size = source.size;
				mesh.texCoords = copy;
			} else {
				mesh.texCoords = null;
			}

			if (src.normalBytes != null) {
				ByteBuffer source = src.normalBytes;
				ByteBuffer copy = new ByteBuffer(source.size, 50);
				System.arraycopy(source.data, source.start, copy.data, copy.start, source.size);
				copy.size = source.size;
				mesh.normalBytes = copy;
			} else {
				mesh.normalBytes = null;
			}

			mesh.indices = (src.indices != null ? src.indices.copy() : null);
			mesh.normals = (src.normals != null ? src.normals.copy() : null);

			mesh.vertexBuffer = src.vertexBuffer;
			mesh.stripArray = src.stripArray;

			group.objects.add(mesh);
			mesh.group = group;
		}

		length = materials.size;
		for (i = 0; i < length; i++) {
			Material2 src = (Material2) materials.getAt(i);
			Material2 mtl = new Material2();

			mtl.name.copyFrom(src.name);
			mtl.emissive = src.emissive;
			mtl.offsetU = src.offsetU;
			mtl.offsetV = src.offsetV;
			mtl.color = src.color;
			mtl.frame = src.frame;
			mtl.envTexture = src.envTexture;

			mtl.mode = src.mode;
			mtl.alphaTested = src.alphaTested;
			mtl.twoSided = src.twoSided;
			mtl.highlight = src.highlight;
			mtl.flatShaded = src.flatShaded;
			mtl.transparency = src.transparency;
			mtl.texture = src.texture;
			mtl.alphaTexture = src.alphaTexture;

			group.materials.add(mtl);
		}

		// Point the copied meshes at the copied materials
		if (length > 0) {
			int qty = group.objects.size;
			ObjectBuffer objs = group.objects;
			ObjectBuffer mtls = group.materials;
			int j;
			for (i = 0; i < qty; i++) {
				Mesh mesh = (Mesh) objs.getAt(i);
				if (mesh.material == null) continue;
				if ((j = materials.indexOf(mesh.material)) == -1) continue;
				mesh = (Mesh) objs.getAt(i);
				mesh.material = (Material2) mtls.getAt(j);
			}
		}

		group.layerCount = layerCount;
		group.depthBias = depthBias;
		// Shares the same array, so disposing either group frees the layer buffers both see.
		group.layers = layers;
		return group;
	}

	/**
	  * Computes the combined bounds of the meshes whose names pass the
	  * include and exclude filters.
	  **/
	public final void getBounds(Vec3 min, Vec3 max, String include, String exclude) {
		Vec3 minT = new Vec3();
		Vec3 maxT = new Vec3();
		// True until a mesh has passed the filters; the first such mesh writes straight into min
		// and max.
		boolean initialized = true;
		int i = 0;
		int size = objects.size;

		for (i = 0; i < size; i++) {
			Mesh mesh = (Mesh) objects.getAt(i);
			// Filters by substring: a mesh is kept when its name occurs anywhere in include, so
			// include "chip,wheel" keeps "chip" and also "hip". If no mesh passes, min and max are
			// left untouched.
			if ((include != null && include.indexOf(mesh.name.toString()) == -1) ||
				(exclude != null && exclude.indexOf(mesh.name.toString()) != -1))
				continue;
			if (initialized) {
				mesh.computeBounds(min, max);
				initialized = false;
				continue;
			}
			// Later meshes only widen the box already held in min and max.
			mesh.computeBounds(minT, maxT);
			if (maxT.x > max.x) max.x = maxT.x;
			if (maxT.y > max.y) max.y = maxT.y;
			if (maxT.z > max.z) max.z = maxT.z;
			if (minT.x < min.x) min.x = minT.x;
			if (minT.y < min.y) min.y = minT.y;
			if (minT.z < min.z) min.z = minT.z;
		}
	}

	public final void addObject(String name, Mesh mesh) {
		mesh.name.set(name);
		objects.add(mesh);
		mesh.group = this;
	}

	public final Mesh find(String name) {
		return (Mesh) objects.get(name);
	}

	public final void addMaterial(String name, Material2 mtl) {
		mtl.name.set(name);
		materials.add(mtl);
	}

	public final Material2 getMaterial(String s1) {
		return (Material2) materials.get(s1);
	}

	/**
	 * Calls release(flag) on each top-level mesh in reverse order, then on meshes in the first
	 * layerCount layers.
	 */
	public final void setEnabled(boolean flag) {
		int i;
		Mesh mesh;
		for (i = objects.size - 1; i >= 0; i--) {
			mesh = (Mesh) objects.getAt(i);
			mesh.release(flag);
		}

		if (layers == null) return;
		for (int j = 0; j < layerCount; j++) {
			ObjectBuffer objects = layers[j];
			for (i = objects.size - 1; i >= 0; i--) {
				mesh = (Mesh) objects.getAt(i);
				mesh.release(flag);
			}
		}
	}

	/**
	  * Scale the object model to the given size.
	  */
	public final void fitToSize(float viewSize, String includeChildren, String excludeChildren) {
		// The view size is stored before the empty check, so an empty group still records it.
		float scale = (this.scale = viewSize);
		if (objects.size == 0) return;

		int i, count;
		Vec3 min = new Vec3();
		Vec3 max = new Vec3();

		// Compute the bounding box of the object
		getBounds(min, max, includeChildren, excludeChildren);

		/**
		  * Compute a factor that uniformly scales the mesh so that the
		  * largest extent of the bounding box spans the requested size
		  **/

		boundingBox.differenceOf(max, min);
		float maxExtent = boundingBox.x > boundingBox.y ? boundingBox.x : boundingBox.y;
		if (boundingBox.z > maxExtent) maxExtent = boundingBox.z;
		// Example: a 4×2×1 box with viewSize 2 gives 2 / (0.5 × 4) = 1.
		scale = scale / (0.5f * maxExtent);
		boundingBox.scaleInPlace(scale);

		/**
		  * Center the vertices on the center of the bounding box,
		  * converted to 16.16 fixed point
		  **/

		Vec3 center = new Vec3();
		center.sumOf(max, min);
		center.scaleInPlace(0.5f);

		int ox, oy, oz;
		// Rounds by adding 0.5 before truncating; a center x of 1.5 becomes 98304.
		ox = (int) (0.5f + center.x * 65536.0f);
		oy = (int) (0.5f + center.y * 65536.0f);
		oz = (int) (0.5f + center.z * 65536.0f);

		int[] vertices;
		int start, stop;
		IntBlock positions;
		Mesh mesh;
		count = objects.size;
		for (i = 0; i < count; i++) {
			mesh = (Mesh) objects.getAt(i);
			positions = mesh.positions;
			vertices = positions.data;
			start = positions.start;
			// Each vertex is three consecutive ints, x, y and z, starting at positions.start.
			stop = (positions.size / 3);
			int j = 0;
			while (j < stop) {
				// Recenters, then scales and truncates: x = 163840 with ox = 65536 and scale 2
				// gives 196608.
				vertices[start    ] = (int) ((vertices[start    ] - ox) * scale);
				vertices[start + 1] = (int) ((vertices[start + 1] - oy) * scale);
				vertices[start + 2] = (int) ((vertices[start + 2] - oz) * scale);
				j++; start += 3;
			}
		}
	}

	/**
	 * Only materials in the group's own buffer are changed.
	 */
	public final void setMaterialMode(int mode) {
		int length = materials.size;
		for (int i = 0; i < length; i++) {
			Material2 material = (Material2) materials.getAt(i);
			material.mode = mode;
		}
	}

	public final void setDepthOffset(float units) {
		int size = objects.size;
		for (int i = 0; i < size; i++) {
			Mesh mesh = (Mesh) objects.getAt(i);
			// Writes the value into each mesh's depthOffset; layer meshes are not visited.
			mesh.depthOffset = units;
		}
	}

	public final void setFogged(boolean flag) {
		int size = objects.size;
		for (int i = 0; i < size; i++) {
			Mesh mesh = (Mesh) objects.getAt(i);
			// Marks every top-level mesh fogged, whatever the flag; layer meshes are not visited.
			mesh.fogged = true;
		}
	}

	/**
	 * Disposes every mesh in every entry of layers (layers.length, not layerCount) along with the
	 * top-level meshes. It releases each material and disposes the grid. The buffers are freed
	 * only after their contents are handled.
	 */
	public final void dispose() {
		super.dispose();
		if (objects != null) {
			int size = objects.size;
			Mesh o;
			for (int i = 0; i < size; i++) {
				o = (Mesh) objects.getAt(i);
				o.dispose();
			}
			objects.free();
			objects = null;
		}
		if (materials != null) {
			int size = materials.size;
			Material2 m;
			for (int i = 0; i < size; i++) {
				m = (Material2) materials.getAt(i);
				m.release();
			}
			materials.free();
			materials = null;
		}
		if (layers != null) {
			int length = layers.length;
			for (int j = 0; j < length; j++) {
				ObjectBuffer buffer = layers[j];
				int size = buffer.size;
				Mesh mesh;
				for (int i = 0; i < size; i++) {
					mesh = (Mesh) buffer.getAt(i);
					mesh.dispose();
				}
				buffer.free();
				layers[j] = null;
			}
			layers = null;
		}
		if (grid != null) {
			grid.dispose();
			grid = null;
		}
		transform = null;
		boundingBox = null;
	}

	/**
	 * Releases the arrays of all meshes, including every layer, but keeps the buffers, so the
	 * group stays usable; a null objects buffer is skipped.
	 */
	public final void unload() {
		Mesh mesh;
		int size, j, k, length;
		if (objects != null) {
			size = objects.size;
			for (j = 0; j < size; j++) {
				mesh = (Mesh) objects.getAt(j);
				mesh.releaseArrays();
			}
		}
		if (layers != null) {
			length = layers.length;
			for (k = 0; k < length; k++) {
				ObjectBuffer buffer = layers[k];
				size = buffer.size;
				for (j = 0; j < size; j++) {
					mesh = (Mesh) buffer.getAt(j);
					mesh.releaseArrays();
				}
			}
		}
	}

	/**
	 * Forwards the flag to each top-level mesh, then to meshes in the first layerCount layers.
	 */
	public final void buildRenderBuffers(boolean build) {
		Mesh mesh;
		int i, count, k, length;

		count = objects.size;
		for (i = 0; i < count; i++) {
			mesh = (Mesh) objects.getAt(i);
			mesh.buildRenderBuffers(build);
		}

		if (layers == null) return;
		length = layerCount;
		for (k = 0; k < length; k++) {
			ObjectBuffer buffer = layers[k];
			count = buffer.size;
			for (i = 0; i < count; i++) {
				mesh = (Mesh) buffer.getAt(i);
				mesh.buildRenderBuffers(build);
			}
		}
	}
}
