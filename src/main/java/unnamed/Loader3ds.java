package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class Loader3ds
{
    /**
     * Parser state lives in static fields shared by every call, so only one load may run at a
     * time.
     */
    private static int chunkId, chunkLength;

	private static boolean eof;
	
	private static String name, materialName;
	
	private static String basePath;
	
	private static ResourceManager textureFactory;
	
	private static InputStream input;
	
	private static Group3D model;
	private static Mesh mesh;
	private static Material2 material;


// constructors ---------------------------------------------------

	/**
	 * Creates a model from a 3ds resource file.
	 * @param devicePath resource path
	 * @param size model's size, passed to the model's fitToSize
	 * @param textureFactory texture pool to use as resource for meshes (if null, textures are created directly)
	 * @param includeChildren if set, only meshes whose names are part of it count toward the size
	 * @param excludeChildren if set, meshes whose names are part of it are left out of the size
	 * @param baseDir if set, will be used as base directory instead path to model
	 * @return the loaded model, or null on failure
	 */
    public static Group3D load(
        String devicePath,
		float size, 
		ResourceManager textureFactory,
		String includeChildren, String excludeChildren,
		String baseDir)
	{
		Loader3ds.textureFactory = textureFactory;
		// Texture names found in the file are resolved against this path.
		basePath = (baseDir==null) ? StringUtil.baseName(devicePath) : baseDir;
		
		InputStream request;
		if ((request = Loader3ds.class.getResourceAsStream(devicePath)) == null) {
			SysUtil.logError("Error: Can not find resource file: '"+devicePath+"'");
			return null;
		}
		
		// read from resource stream
		Group3D retModel = null;
		try {
			retModel = readModel(request, size, includeChildren, excludeChildren);
			request.close();
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
		}
		// Static references are cleared after every attempt, whether or not reading succeeded, so
		// the model, mesh and texture pool are not held between loads.
		name = null;
		materialName = null;
		basePath = null;
		Loader3ds.textureFactory = null;
		input = null;
		model = null;
		mesh = null;
		material = null;
		return retModel;
	}
	
	/**
	 * Reads data from the stream and creates a new model from it.
	 * 
	 * @param in input stream to read from
	 * @param size model's size, passed to the model's fitToSize
	 * @param includeChildren if set, only meshes whose names are part of it count toward the size
	 * @param excludeChildren if set, meshes whose names are part of it are left out of the size
	 * 
	 * @return the new model, or null if the stream is no 3ds file
	 * @throws IOException
	 */
	private static Group3D readModel(InputStream in, float size,
									  String includeChildren, String excludeChildren) throws IOException
	{
		input = in;
		model = new Group3D();
		
		readChunkHeader();
		// The first chunk must carry id 0x4D4D, otherwise the stream is rejected before any model
		// data is read.
		if (chunkId != 0x4D4D) {
			SysUtil.logError("Error: This is no valid 3ds file.");
			in.close();
			return null;
		}
		
		while (!eof) {
			readChunkHeader();
			switch (chunkId) {
				// Only the header is consumed here, so the next loop turn reads the first
				// sub-chunk of these chunks.
				case 0x3D3D:
				case 0xA040:
				break;
				
				case 0x4000:
					// The name is kept for the next 0x4100 chunk, which registers its mesh under
					// it. Sub-chunks that follow are read as siblings.
					name = readString(false);
					break;
				
				case 0x4100:
					// Vertex, face, material and mapping chunks that follow all write into this
					// mesh, so one of them arriving before any 0x4100 finds mesh null.
					mesh = new Mesh();
					model.addObject( name, mesh);
					break;
				
				case 0x4110:
					int vertexCount = readUShort();
					
					for (int i = 0; i < vertexCount; i++) {
						float x = Float.intBitsToFloat(readInt());
						float y = Float.intBitsToFloat(readInt());
						float z = Float.intBitsToFloat(readInt());
						// Axes are remapped as (x, y, z) to (-x, z, -y); a file vertex (1, 2, 3)
						// is stored as (-1, 3, -2).
						mesh.addVertex(-x, z, -y, (short)0, (short)0);
					}
					break;
				
				case 0x4120:
					int faceCount = readUShort();
					
					for (int i = 0; i < faceCount; i++) {
						int a = readUShort();
						int b = readUShort();
						int c = readUShort();
						// Each face takes four 16-bit words, so a face list of n faces covers 8n
						// bytes after the count.
						readUShort(); // skip smooth group definition
						mesh.addTriangle(a, b, c);
					}
					break;
				
				// This local shadows the static materialName. Face indices are skipped, so the
				// whole mesh gets one material, and a later 0x4130 chunk replaces an earlier one.
				case 0x4130: {
					String materialName = readString(false);
					int facesWithMaterial = readUShort();
					
					for (int i = 0; i < facesWithMaterial; i++)
						readUShort(); // skip face indices
					
					mesh.material = model.getMaterial(materialName);
				} break;
				
				case 0x4140:
					int mappedCount = readUShort();
					ShortBlock texCoord = mesh.texCoords;
					
					// Coordinates go straight into the shared array from its offset, two shorts
					// per vertex, so the array must already have room for 2 * mappedCount entries.
					final short[] temp = texCoord.data;
					int idx = texCoord.start;
					for (int i = 0; i < mappedCount; i++) {
						float s = Float.intBitsToFloat(readInt());
						float t = Float.intBitsToFloat(readInt());
						// Stored as fixed point scaled by 256 with t flipped; s = 0.5, t = 0.25
						// gives 128 and 192.
						temp[idx] = (short)(s*256);
						temp[idx+1] = (short)((1.0f - t)*256);
						idx += 2;
					}
					break;
				
				case 0xAFFF:
					// Property chunks up to the next 0xAFFF apply to this material; it becomes
					// reachable by name only once 0xA000 is read.
					material = new Material2();
					break;
				
				case 0xA000:
					materialName = readString(false);
					model.addMaterial( materialName, material);
					break;
				
				case 0xA010:
					skipChunk();
					break;
				
				case 0xA020:
					material.color = readColor();
					break;
				
				case 0xA030:
					skipChunk();
					break;
				
				case 0xA041:
					material.highlight = readPercent();
					break;
				
				case 0xA050:
					material.transparency = readPercent();
					break;
				
				case 0xA080:
					material.emissive = readColor();
					break;
				
				case 0xA081:
					material.twoSided = true;
					break;
				
				case 0xA085:
					material.wireframe = true;
					break;
				
				case 0xA100:
					// Only value 1 sets the flag; any other value leaves the material unchanged.
					switch (readUShort()) {
						case 1:
							material.flatShaded = true;
							break;
					}
					break;
				
				case 0xA200: {
					// The map amount sub-chunk is consumed to reach the name; its value is
					// discarded.
					readPercent();
					// readName lower-cases the name before it is joined to the base path.
					TextBuffer buf = TextBuffer.of(readName());
					String name = resolvePath(buf);
					buf.release();
					
					material.texture = (textureFactory != null
							? textureFactory.load(name,true)
							: new Texture(name.toString(), true));
					
					// Texture and alpha texture may arrive in either order, so each case checks
					// against the other; a size mismatch is only logged and both are kept.
					if (material.alphaTexture != null &&
						(material.texture.textureWidth != material.alphaTexture.textureWidth
						|| material.texture.textureHeight != material.alphaTexture.textureHeight)) {
						SysUtil.logError("Error: alpha channel texture does not have the same size of texture.");
					}
				} break;
				
				case 0xA220: {
					readPercent();
					TextBuffer buf = TextBuffer.of(readName());
					String name = resolvePath(buf);
					buf.release();
					
					material.envTexture = (textureFactory != null
						? textureFactory.load(name,true)
						: new Texture(name.toString(), true));
				} break;
				
				case 0xA210: {
					readPercent();
					TextBuffer buf = TextBuffer.of(readName());
					String name = resolvePath(buf);
					buf.release();
					material.alphaTexture = (textureFactory != null
						? textureFactory.load(name, true)
						: new Texture(name.toString(), true));
					if (material.texture != null &&
						(material.texture.textureWidth != material.alphaTexture.textureWidth
						|| material.texture.textureHeight != material.alphaTexture.textureHeight)) {
						SysUtil.logError("Error: alpha channel texture does not have the same size of texture.");
					}
				} break;
				
				default:
					skipChunk();
			}
		}
		// Materials are prepared only after the whole stream has been read, so every property
		// chunk has been applied first.
		for (int i = model.materials.size - 1; i >= 0; i--) {
			Material2 mm = (Material2)model.materials.getAt(i);
			mm.prepare();
		}
		model.fitToSize(size, includeChildren, excludeChildren);
		return model;
	}
	
	/**
	 * Parses and reads a zero terminated ASCII string from the input
	 * stream.
	 *
	 * @param lower if true, converts string to lower case
	 */
	private static String readString(boolean lower) throws IOException
	{
		TextBuffer buf = TextBuffer.create();
		char c;
		// Bytes are taken as characters until a zero byte or the end of the stream; only 'A' to 'Z'
		// are lower-cased.
		int b;
		while( (b=input.read()) > 0) {
			c = (char)b;
			if (lower && c <= 'Z' && c >= 'A')
				c += 32;
			buf.append(c);
		}
		String ret = buf.toString();
		buf.release();
		return ret;
	}
	
	/**
	 * Reads an unsigned little-endian word from the input stream and returns it.
	 *
	 * @return unsigned 16 bit integer
	 */
	private static int readUShort() throws IOException
	{
		// Little-endian: bytes 0x34, 0x12 give 0x1234. At end of stream both reads return -1 and
		// the result is -1.
		return input.read() | (input.read()<<8);
	}
	
	/**
	 * Reads an signed double word from the input stream and returns it.
	 */
	private static int readInt() throws IOException
	{
		// Little-endian; the last byte supplies bits 24 to 31, so the sign comes from it.
		return input.read() | (input.read()<<8) | (input.read()<<16) | (input.read()<<24);
	}
	
	/**
	 * Reads a RGB color from the input stream and returns it in 0xRRGGBB
	 * format.
	 *
	 * @return RRGGBB formatted color
	 */
	private static int readColor() throws IOException
	{
		int chunkType = readUShort();
		readInt(); // chunk size
		
		// COLOR_24: 3 byte, 8 bit per color
		switch (chunkType) {
			case 0x0011:
				// Three bytes in red, green, blue order; 0xFF, 0x80, 0x00 give 0xFF8000.
				return  (input.read())<<16
					| (input.read())<<8
					| (input.read());
			
			// COLOR_F: 3 float, 32 bit per color
			case 0x0010:
				return  (int)(Float.intBitsToFloat(readInt()) * 255f + 0.5f) << 16
					| (int)(Float.intBitsToFloat(readInt()) * 255f + 0.5f) << 8
					| (int)(Float.intBitsToFloat(readInt()) * 255f + 0.5f);
				
			default:
				throw new IOException("COLOR_F/COLOR_24 expected");
		}
	}
	
	/**
	 * Reads a percent value from the input stream. The percentage is always
	 * returned in a rate ranging from 0-255.
	 *
	 * @return percentage rate from 0-255
	 */
	private static int readPercent() throws IOException
	{
		int chunkType = readUShort();
		readInt(); // chunk size
		
		switch (chunkType) {
			case 0x0030: // PERCENTAGE is 16 bit short
				// Integer percent scaled to 0-255 with truncation; 50 gives 50 * 255 / 100 = 127.
				return readUShort()*255/100;
			
			case 0x0031: // FPERCENTAGE is 32 bit floating
				// A fraction 0.5 gives 127 after truncation.
				return (int)(255*Float.intBitsToFloat(readInt()));
			
			default:
				throw new IOException("INT_PERCENTAGE/FLOAT_PERCENTAGE expected");
		}
	}
	
	/**
	 * Reads a texture name from the input stream.
	 * @return texture name
	 */
	private static String readName() throws IOException
	{
		// The header of the name sub-chunk is skipped without checking its type.
		readUShort(); // chunk type
		readInt(); // chunk size
		
		return readString(true);
	}
	
	/**
	 * Reads teh next chunk's header data: the chunk id and the chunk size.
	 */
	private static void readChunkHeader() throws IOException
	{
		chunkId = readUShort();
		chunkLength = readInt();
		// At end of stream readUShort returns -1, so a negative id marks the end of input.
		eof = chunkId < 0;
	}
	
	/**
	 * Skips the remaining bytes in the current chunk.
	 */
	private static void skipChunk() throws IOException
	{
		// The chunk length includes the 6 header bytes already read; a length of 20 skips 14
		// bytes. Skipping stops early and sets eof once the stream ends.
		int len = chunkLength-6;
		for (int i = 0; i < len && !eof; i++)
			eof = input.read()<0;
	}

	/**
	 * Creates a normalized path from the base path and a given file name.
	 * Will be used for relative paths to other resources (e.g. textures).
	 *
	 * @param filename new file
	 * @return combined filename
	 */
	private static String resolvePath(TextBuffer filename) {
		// Both temporary buffers are released here; only the resulting String is returned.
		TextBuffer buf1 =  TextBuffer.of(basePath);
		TextBuffer buf=StringUtil.joinPathBuf(buf1,filename);
		String ret=buf==null?null:buf.toString();
		buf1.release();
		if (buf != null)
			buf.release();
		return ret;
	}
}
