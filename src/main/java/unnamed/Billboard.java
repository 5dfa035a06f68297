/*
 * Builds one textured, two-sided, flat-shaded quad as a group: a material from the two textures,
 * then a four-corner mesh in the plane that orientation selects. Both are registered in the group,
 * and fitToSize rescales the mesh. The static corner arrays are refilled by each constructor and
 * read only within it.
 */
package unnamed;

public final class Billboard extends Group3D {

	public float width;
	public float height;

	/**
	 * Scratch corner data shared by all instances; each constructor overwrites all four slots
	 * before passing them to addVertex.
	 */
	private static float[] xs = new float[4];
	private static float[] ys = new float[4];
	private static float[] zs = new float[4];
	private static short[] us = new short[4];
	private static short[] vs = new short[4];

	public Billboard(float radius, int width, int height,
					 int orientation, Texture up, Texture reflect) {
		this(radius, width, height, orientation, up, reflect, false);
	}

	public Billboard(float radius, int width, int height,
					 int orientation, Texture up, Texture reflect, boolean upsideDown)
	{
		super();

		/** Setup the material **/
		Material2 mat = new Material2();
		mat.texture = up;
		mat.alphaTexture = reflect;
		mat.prepare();
		mat.twoSided = true;
		mat.flatShaded = true;

		Mesh mesh = new Mesh();
		mesh.material = mat;

		float x, y;

		// Half extents: a width of 10 puts the corners at x = 5 and x = -5.
		x = Math.abs(width) * 0.5f; y = Math.abs(height) * 0.5f;
		// Orientation 2 lays the quad in the XY plane, 0 in the YZ plane, and any other value in
		// the XZ plane.
		if (orientation == 2) {
			xs[0] = x; ys[0] = y;	 zs[0] = 0;
			xs[1] = x; ys[1] = -y; zs[1] = 0;
			xs[2] = -x; ys[2] = -y; zs[2] = 0;
			xs[3] = -x; ys[3] = y;  zs[3] = 0;
		} else
		if (orientation == 0) {
			xs[0] = 0; ys[0] = y; zs[0] = x;
			xs[1] = 0; ys[1] = -y;  zs[1] = x;
			xs[2] = 0; ys[2] = -y;  zs[2] = -x;
			xs[3] = 0; ys[3] = y;  zs[3] = -x;
		} else {
			xs[0] = x; ys[0] = 0; zs[0] = y;
			xs[1] = x; ys[1] = 0;   zs[1] = -y;
			xs[2] = -x; ys[2] = 0;   zs[2] = -y;
			xs[3] = -x; ys[3] = 0; zs[3] = y;
		}
		// Texture coordinates run from 0 to 256. upsideDown reverses v, which flips the texture
		// upside down.
		if (!upsideDown) {
			us[0] = us[1] = 0; us[2] = us[3] = 256;
			vs[0] = vs[3] = 0; vs[1] = vs[2] = 256;
		} else {
			us[0] = us[1] = 0; us[2] = us[3] = 256;
			vs[0] = vs[3] = 256; vs[1] = vs[2] = 0;
		}

		/** add vertices to the mesh **/

		for (int i = 0; i < 4; i++)
			mesh.addVertex(xs[i], ys[i], zs[i], us[i], vs[i]);
		mesh.addTriangle(0, 1, 2);
		mesh.addTriangle(2, 3, 0);

		// Uses width and height without abs; width 4, height 2 and radius 0.5 give 2.
		mesh.radius = Math.max(width, height) * radius;

		this.width  = width  * radius * 2;
		this.height = height * radius * 2;

		addMaterial("chipMtl", mat);
		addObject("chip", mesh);
		fitToSize(mesh.radius, null, null);
	}

	public final Material2 getMaterial() {
		return (Material2) super.materials.getAt(0);
	}
}
