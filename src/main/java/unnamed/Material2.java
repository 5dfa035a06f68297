package unnamed;

/**
 * A material of a Group3D model: its textures, shading mode, colours and flags. Materials are
 * looked up by name, so equals matches a String against the name.
 */
public final class Material2 {

	public TextBuffer name = TextBuffer.create();

	public Texture texture;
	/** Its luminance becomes the alpha of texture. */
	public Texture alphaTexture;
	/** Environment map, used in mode 5. */
	public Texture envTexture;

	/** 1 unlit, 3 lit, 5 lit with the environment map and emissive; above 2 needs normals. */
	public int mode;
	/** Diffuse RGB. */
	public int color;
	/** Opacity loss, 0..255. */
	public int transparency;
	/**
	 * Emissive RGB. Only mode 5 reads it, and there its luminance also darkens the diffuse colour.
	 */
	public int emissive;
	/** Specular level, 0..255. */
	public int highlight;
	/** Flat shading. */
	public boolean flatShaded;
	/**
	 * Turns off back-face culling.
	 */
	public boolean twoSided;
	/** alphaTexture is the texture's own alpha: alpha test at 0.5, sorted with the opaque meshes. */
	public boolean alphaTested;
	/** Texture u/v offset in 16.16 fixed point. */
	public int offsetU, offsetV;
	public boolean wireframe;
	public int frame;

	/** Called once the material is read: an unset mode becomes unlit. */
	public final void prepare() {
		if (mode == 0) mode = 1;
	}

	public final void release() {
		name.release();
	}

	public final boolean equals(Object o) {
		// Lookups by name pass a String. Any other object matches only itself. hashCode is not
		// overridden, so it stays the identity hash that the renderer keys opaque meshes by.
		return o instanceof String ? name.matches((String) o) : this == o;
	}
}
