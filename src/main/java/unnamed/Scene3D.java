/*
 * A widget holding a 3D scene: lights, camera position, fog and ambient colour, plus a renderer
 * and updater that init builds once the widget has a target. A static check for the M3G API picks
 * the pipeline when init is asked to choose.
 */
package unnamed;

public final class Scene3D extends Widget2
{
	public boolean enabled;
	public CameraBase renderer;
	public ObjectBuffer lights;
	public int ambientColor;
	public IntVector3 camera;
	public FogSettings fogSettings;
	public int resourceGap;
	
	private static boolean m3gAvailable = true;
	static
	{
		try
		{
			Class.forName("javax.microedition.m3g.Graphics3D"); m3gAvailable = true;
		}
		catch(ClassNotFoundException e) { m3gAvailable = false; }
		new Vector3(); //the instance is discarded
	}

	public Scene3D(int x, int y, int width, int height, int color, Texture bkgImage)
	{
		enabled = true;
		lights = new ObjectBuffer(2, "Scene3D.lights");
		
		this.x = 2;
		this.offsetX = x;
		this.offsetY = y;
		this.width = width;
		this.height = height;
		// Width and height are kept at 8 or more.
		if(this.width < 8) this.width = 8;
		if(this.height < 8) this.height = 8;
		this.overlayColor = color;
		this.imageSource = bkgImage;
	}

	public final void dispose()
	{
		super.dispose();

		if(lights != null)
		{
			for(int i = lights.size - 1; i >= 0;  i--)
			{
				LightNode ltNode = (LightNode)lights.getAt(i);
				if(ltNode.name != null)
				{
					ltNode.name.release(); ltNode.name = null;
				}
			}
			
			lights.free(); lights = null;
		}
		if(renderer != null)
		{
			renderer.release(); renderer = null;
		}
	}

	public final void init(int type, boolean cullBackFace)
	{
		// Init runs once: a set updater means it has already run, and without a target nothing is
		// built.
		if(this.updater != null || target == null) return; //already initialized
		
		String err = "Error: unsupported rendering pipeline implementation.";

		//use the M3G pipeline when it is available
		if(type == -1) type = m3gAvailable ? 1 : 0;

		//create a proper renderer for current scene
		switch(type)
		{
			case 1: renderer = new PerspectiveCamera(this, width, height, 0, 45.0f, 1.0f, 10000.0f); break;
			default: renderer = null; break;
		}

		if(renderer == null) SysUtil.logError(err); //error: unsupported rendering pipeline

		//set back-face culling for primitives
		boolean backFaceCull = type != 0 && cullBackFace;
		for(int i = 0, count = groups.size; i < count; i++)
		{
			Group3D draw = (Group3D)groups.getAt(i);
			draw.setEnabled(true);
			draw.buildRenderBuffers(backFaceCull);
		}

		//create a proper scene updater for current scene
		switch(type)
		{
			case 1: updater = new Scene3DRenderer(this); break;
			default: updater = null; break;
		}

		if(updater == null) SysUtil.logError(err); //error: unsupported rendering pipeline

		System.gc();
	}
}
