/*
 * Holds a triangle mesh's vertex data in growable int, short and byte blocks and turns it into M3G
 * vertex and strip arrays. Geometry is added with addVertex and addTriangle, and positions are
 * kept as 16.16 fixed point. release runs once: it packs per-vertex normals when the material mode
 * asks for them, can compute bounds, and trims the blocks. buildRenderBuffers then builds a
 * VertexBuffer and a TriangleStripArray, after which releaseArrays or dispose can drop the source
 * blocks. A non-null shared mesh lends its normals, packed normals, vertex buffer and strip array
 * instead of these being rebuilt.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Runtime 3D mesh in an M3G-style packed format.
 *
 * Vertices are stored in parallel arrays (positions, texCoords, normals, indices).
 * Geometry is declared with {@link #addVertex(float, float, float, short, short)}
 * and {@link #addTriangle(int, int, int)}, after which {@link #release(boolean)}
 * builds the packed vertex normals when needed, optionally computes bounding data,
 * and trims the buffers.
 */
public final class Mesh
{
    /**
     * Static block shared by every mesh. packNormals sizes it to one int per position component to
     * sum face normals, and frees it again before returning.
     */
    private static IntBuffer scratch = new IntBuffer(2);
    /**
     * Holds one batch of 128 vertices as x, y, z shorts (128 * 3 = 384) while positions are copied
     * into the M3G VertexArray.
     */
    private static short[]       shortScratch = new short[384];
    // Shared index/length arrays for meshes made of exactly two triangles.
    private static int[] stripIndices = new int[6];
    /**
     * Two strips of three indices each, matching the six entries of stripIndices.
     */
    private static int[] stripLengths;
    static
    {
        stripLengths = new int[2];
        stripLengths[0] = 3;
        stripLengths[1] = 3;
    }

    public boolean      enabled         = true;
    /**
     * x, y, z per vertex in 16.16 fixed point, as written by addVertex.
     */
    public IntBlock     positions;
    /**
     * tu, tv per vertex; buildRenderBuffers scales them by 1/256.
     */
    public ShortBlock   texCoords;
    /**
     * Three signed bytes per vertex, holding the averaged normal scaled to about ±127, filled by
     * packNormals.
     */
    public ByteBuffer    normalBytes;
    /**
     * Three vertex numbers per triangle; vertex number n selects positions entries 3n to 3n+2.
     */
    public IntBlock     indices;
    /**
     * One face normal per triangle in 16.16 fixed point, built by buildFaceNormals.
     */
    public IntBlock     normals;
    /**
     * Half the longest axis of the bounds, set by release.
     */
    public float        radius;
    public Vector3      center          = new Vector3();
    public Vector3      extent          = new Vector3();
    public Matrix4      transform       = new Matrix4();
    public boolean      smooth          = true;
    public float        depthOffset;
    public int          rangeStart      = -1;
    public int          rangeEnd        = -1;
    public boolean      fogged;
    public Object       userData;
    public VertexBuffer vertexBuffer;
    public TriangleStripArray stripArray;
    public int          stripCount;
    public float        alpha;
    /**
     * Mesh whose normals, normalBytes, vertexBuffer and stripArray are reused here when it has
     * them.
     */
    public Mesh         shared;
    public int          vertexOffset;
    public Group3D    group;
    public TextBuffer name           = TextBuffer.create();
    public Material2    material;
    // 2: texture coordinates come from texCoords, otherwise the normals are used
    public int          texMode         = 2;
    public TriangleGrid   grid;
    /**
     * Set by release so that a second call does nothing.
     */
    boolean released;

    public Mesh() { this (false); }
    /**
     * With bEmpty true no blocks are created, so release skips its work and addVertex or
     * addTriangle would dereference null blocks.
     */
    public Mesh(boolean bEmpty)
    {
        if (!bEmpty)
        {
            positions   = new IntBlock  (32, 50);
            texCoords   = new ShortBlock(32, 50);
            indices     = new IntBlock  (16, 50);
        }
    }

    // add vertex/add triangle ---------------------------------------------------------------------------------------

    public final void addVertex(float x, float y, float z, short tu, short tv)
    {
        // Scales to 16.16 fixed point: 1.5 becomes 98304. The cast truncates toward zero and
        // saturates for values beyond about ±32768.
        positions.add ((int) (x * (1 << 16)));
        positions.add ((int) (y * (1 << 16)));
        positions.add ((int) (z * (1 << 16)));

        texCoords.add (tu);
        texCoords.add (tv);
    }

    /**
     * Indices are vertex numbers as counted by addVertex, not offsets into positions, and nothing
     * here checks them against the vertex count.
     */
    public final void addTriangle(int a, int b, int c)
    {
        this.indices.add (a);
        this.indices.add (b);
        this.indices.add (c);
    }

    // release -------------------------------------------------------------------------------------------------------

    public final void release(boolean computeBounds)
    {
        // Later calls return at once, even after the blocks have been freed.
        if (released) return;

        if (this.positions != null)
        {
            // A default material is made so that material.mode can be read here and in
            // buildRenderBuffers.
            if (material == null) material = new Material2();

            // Normals are packed only when material.mode exceeds 2; a fresh Material2 is
            // created when none exists, and the bytes depend on that mode.
            boolean hasNormals = material.mode > 2;
            if (hasNormals)
                packNormals();


            // Bounds come from the fixed-point positions, converted to world units.
            if (computeBounds)
            {
                Vector3 min = new Vector3();
                Vector3 max = new Vector3();

                computeBounds(min, max);
                // Radius is half the longest side, not half the diagonal: bounds from (-1,0,0) to
                // (3,2,1) give extents (4,2,1), radius 2 and centre (1,1,0.5).
                radius = Math.max(Math.max(max.x - min.x, max.y - min.y), max.z - min.z) * 0.5f;
                extent.set(max.x - min.x, max.y - min.y, max.z - min.z);
                center.set((max.x + min.x) * 0.5f, (max.y + min.y) * 0.5f, (max.z + min.z) * 0.5f);
            }

            positions.trim();

            // Each block is shrunk to its used size; texCoords and normalBytes are reallocated
            // through Application.allocBlock only when capacity and size differ.
            if (this.texCoords != null && this.texCoords.size != 0)
            {
                ShortBlock blk = texCoords;
                if (blk.capacity != blk.size)
                    Application.allocBlock(blk, blk.size, true);
            }

            indices.trim ();

            if (this.normalBytes != null && this.normalBytes != null)
            {
                ByteBuffer blk = normalBytes;
                if (blk.capacity != blk.size)
                    Application.allocBlock(blk, blk.size, true);
            }

            if (this.normals != null)
                normals.trim ();
            
            System.gc();
        }
        
        released = true;
    }

    // normals -------------------------------------------------------------------------------------------------------

    public final void buildFaceNormals()
    {
        // Borrowed face normals are indexed by face, so both meshes must list the same triangles
        // in the same order.
        if (this.shared != null && this.shared.normals != null)
        {
            this.normals = this.shared.normals;
            return;
        }

        this.normals = new IntBlock(16, 50);

        Vector3 normal = new Vector3();

        int faceCount = indices.size / 3;
        for (int i = 0; i < faceCount; i++)
        {
            normals.add(0);
            normals.add(0);
            normals.add(0);
        }

        // data and start are read only after the adds, because adding can grow the block.
        int[] data = normals.data;
        int dataPos = normals.start;

        int i1 = 0;
        for (int i = 0; i < faceCount; i++, i1 += 3)
        {
            // Each face takes three index entries, so face i starts at offset 3i.
            computeFaceNormal(i1, normal);

            // Store the normal vector components in the array.
            data[dataPos++] = (int) (normal.x * (1 << 16));
            data[dataPos++] = (int) (normal.y * (1 << 16));
            data[dataPos++] = (int) (normal.z * (1 << 16));
        }
    }

    /**
     * Averages the face normals around each vertex and stores them as signed bytes in normalBytes.
     * It needs positions and indices, and builds face normals first when they are missing.
     * Vertices used by no face, or whose sums cancel out, keep three zero bytes.
     */
    public final void packNormals()
    {
        if (this.shared != null && this.shared.normalBytes != null)
        {
            this.normalBytes = this.shared.normalBytes;
            return;
        }

        if (this.normals == null)
            this.buildFaceNormals();

        int             componentCount  = this.positions.size;
        this.normalBytes                = new ByteBuffer(componentCount, 50);

        int i;
        for (i = 0; i < componentCount; i++)
        {
            // Append a zero byte, growing the block when it is full.
            ByteBuffer blk = normalBytes;
            if (blk.size >= blk.capacity)
            {
                int capacity = blk.capacity;
                // Grows by growthPercent of the capacity. The increment forces progress when the
                // percentage rounds to zero, e.g. capacity 1 at 50 percent gives 1 + 0, which is
                // bumped to 2.
                int grown = capacity + capacity * blk.growthPercent / 100;
                if (grown == capacity)
                    grown++;
                Application.allocBlock(blk, grown, true);
            }
            blk.data[blk.start + blk.size] = 0;
            blk.size++;
        }

        scratch.allocate(this.positions.size);

        int[] averages  = (int[]) scratch.data;
        int i1          = scratch.start;
        // The whole capacity is zeroed because the static block may still hold sums from an
        // earlier mesh.
        MathUtil.fillInts(averages, i1, scratch.capacity, 0);

        int[] vertexIndices = indices.data;
        int[] normalData    = normals.data;

        int faceCount       = (indices.size / 3);
        int vIndexPosition  = indices.start;
        int vNormalPosition = normals.start;
        for (i = 0; i < faceCount; i++)
        {
            int x = normalData[vNormalPosition++];
            int y = normalData[vNormalPosition++];
            int z = normalData[vNormalPosition++];

            // Each of the face's three vertices receives the full face normal, so vertices shared
            // by more faces get larger sums before they are normalized.
            i1 = scratch.start + vertexIndices[vIndexPosition++] * 3;
            averages[i1++] += x;
            averages[i1++] += y;
            averages[i1++] += z;

            i1 = scratch.start + vertexIndices[vIndexPosition++] * 3;
            averages[i1++] += x;
            averages[i1++] += y;
            averages[i1++] += z;

            i1 = scratch.start + vertexIndices[vIndexPosition++] * 3;
            averages[i1++] += x;
            averages[i1++] += y;
            averages[i1++] += z;
        }

        // Normalize the summed face normals of each vertex into signed bytes.
        int vertexCount = (componentCount / 3);
        byte[] packed   = normalBytes.data;
        int index;
        for (i = 0, i1 = scratch.start, index = normalBytes.start; i < vertexCount; i++)
        {
            // Shifting right by 5 keeps the squared length within int: eight aligned unit normals
            // sum to 524288, which becomes 16384, and three such squares total about 805 million,
            // below 2^31.
            int x = averages[i1++] >> 5;
            int y = averages[i1++] >> 5;
            int z = averages[i1++] >> 5;

            int sqrd = (x * x) + (y * y) + (z * z);

            // Integer square root, one bit at a time.
            int val;
            // At the end sqrt holds twice the root, so sqrt >> 1 is floor(sqrt(sqrd)). For sqrd 4,
            // only the 1 << 1 step succeeds, sqrt becomes 4 and the length is 2.
            int sqrt = 0;
            if (sqrd >= (val=((sqrt + (1 << 15)) << 15))) { sqrd -= val; sqrt |= (1 << 16); }
            if (sqrd >= (val=((sqrt + (1 << 14)) << 14))) { sqrd -= val; sqrt |= (1 << 15); }
            if (sqrd >= (val=((sqrt + (1 << 13)) << 13))) { sqrd -= val; sqrt |= (1 << 14); }
            if (sqrd >= (val=((sqrt + (1 << 12)) << 12))) { sqrd -= val; sqrt |= (1 << 13); }
            if (sqrd >= (val=((sqrt + (1 << 11)) << 11))) { sqrd -= val; sqrt |= (1 << 12); }
            if (sqrd >= (val=((sqrt + (1 << 10)) << 10))) { sqrd -= val; sqrt |= (1 << 11); }
            if (sqrd >= (val=((sqrt + (1 << 9)) << 9)))   { sqrd -= val; sqrt |= (1 << 10); }
            if (sqrd >= (val=((sqrt + (1 << 8)) << 8)))   { sqrd -= val; sqrt |= (1 << 9); }
            if (sqrd >= (val=((sqrt + (1 << 7)) << 7)))   { sqrd -= val; sqrt |= (1 << 8); }
            if (sqrd >= (val=((sqrt + (1 << 6)) << 6)))   { sqrd -= val; sqrt |= (1 << 7); }
            if (sqrd >= (val=((sqrt + (1 << 5)) << 5)))   { sqrd -= val; sqrt |= (1 << 6); }

            if (sqrd >= (val=((sqrt + (1 << 4)) << 4)))   { sqrd -= val; sqrt |= (1 << 5); }
            if (sqrd >= (val=((sqrt + (1 << 3)) << 3)))   { sqrd -= val; sqrt |= (1 << 4); }
            if (sqrd >= (val=((sqrt + (1 << 2)) << 2)))   { sqrd -= val; sqrt |= (1 << 3); }
            if (sqrd >= (val=((sqrt + (1 << 1)) << 1)))   { sqrd -= val; sqrt |= (1 << 2); }

            if (sqrd >= (val=(sqrt + 1)))       { sqrd -= val; sqrt |= (1 << 1); }
            if ((val=(sqrt >> 1)) != 0)
            {
                // Scales each component to the signed byte range: a sum (2048, 0, 0) has length
                // 2048 and packs to (127, 0, 0).
                packed[index]     = (byte) ((x * 127) / val);
                packed[index + 1] = (byte) ((y * 127) / val);
                packed[index + 2] = (byte) ((z * 127) / val);
            }
            index += 3;
        }

        scratch.free();
    }

    // misc ----------------------------------------------------------------------------------------------------------

    public final void computeBounds(Vector3 minPoint, Vector3 maxPoint)
    {
        int count = (positions.size / 3);
        // With no vertices the method returns without writing minPoint or maxPoint, so the
        // caller's vectors keep what they held.
        if (count == 0) return;

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;

        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        int i   = positions.start;
        int[] data = positions.data;
        for (int i1 = 0; i1 < count; i1++)
        {
            int x = data[i++];
            int y = data[i++];
            int z = data[i++];

            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;

            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }

        // The min and max are converted from 16.16 fixed point to world units.
        minPoint.setFixed(minX, minY, minZ);
        maxPoint.setFixed(maxX, maxY, maxZ);
    }

    /**
     * i is the offset of the triangle's first entry in indices, three times the face number. The
     * normal is (v1 - v0) × (v2 - v1), so it follows the winding of the three indices. A
     * degenerate triangle has length 0, and its zero vector is stored without normalizing.
     */
    public final void computeFaceNormal(int i, Vector3 normal)
    {
        int[] d = positions.data;
        int[] indices = this.indices.data;

        int position = this.indices.start;

        int i1 = indices[position + i]; i++;
        int i2 = indices[position + i]; i++;
        int i3 = indices[position + i];

        int v0x, v0y, v0z;
        int v1x, v1y, v1z;
        int v2x, v2y, v2z;

        i = positions.start + i1 * 3;
        v0x = d[i]; i++;
        v0y = d[i]; i++;
        v0z = d[i];

        i = positions.start + i2 * 3;
        v1x = d[i]; i++;
        v1y = d[i]; i++;
        v1z = d[i];

        i = positions.start + i3 * 3;
        v2x = d[i]; i++;
        v2y = d[i]; i++;
        v2z = d[i];

        // Edges are cut to 8 fractional bits so that each product has 16, matching 16.16. The
        // products stay within int only while edge components are below roughly 181 units (46341
        // in 8.8).
        int deltaV0x = (v1x - v0x) >> 8;
        int deltaV0y = (v1y - v0y) >> 8;
        int deltaV0z = (v1z - v0z) >> 8;

        int deltaV1x = (v2x - v1x) >> 8;
        int deltaV1y = (v2y - v1y) >> 8;
        int deltaV1z = (v2z - v1z) >> 8;

        int nx = (deltaV0y * deltaV1z) - (deltaV1y * deltaV0z);
        int ny = (deltaV0z * deltaV1x) - (deltaV1z * deltaV0x);
        int nz = (deltaV0x * deltaV1y) - (deltaV1x * deltaV0y);

        // For v0 (0,0,0), v1 (1,0,0) and v2 (1,1,0), the edges are (256,0,0) and (0,256,0), so nz
        // is 65536 and the normal is (0,0,1).
        float fX = nx * (1.0f / (1 << 16));
        float fY = ny * (1.0f / (1 << 16));
        float fZ = nz * (1.0f / (1 << 16));

        float fL = (float) Math.sqrt((fX * fX) + (fY * fY) + (fZ * fZ));
        if (fL > 0.0f)
        {
            float inv = 1.0f / fL;
            fX *= inv;
            fY *= inv;
            fZ *= inv;
        }

        normal.set(fX, fY, fZ);
    }

    @Override
    public final boolean equals(Object obj) {
        // A String argument is matched against name through TextBuffer.compareTo; any other object
        // is equal only to this same instance.
        if (obj instanceof String) {
            if (this.name.compareTo((String) obj) == 0) {
                return true;
            }
            return false;
        }

        if(this == obj) return true;
        return false;
    }
    
    // ---------------------------------------------------------------------------------------------------------------

    public final void releaseArrays()
    {
        // Positions and indices are kept when a grid is attached; normals are freed only without
        // a grid or when the grid computes them on demand.
        if (this.positions != null && this.grid == null)
        {
            positions.free();
            positions = null;
        }

        if (this.texCoords != null)
        {
            texCoords.free();
            texCoords = null;
        }

        if (this.normalBytes != null)
        {
            normalBytes.free();
            normalBytes = null;
        }

        if (this.indices != null && this.grid == null)
        {
            indices.free();
            indices = null;
        }

        if (this.normals != null && (this.grid == null || this.grid.normalsOnDemand))
        {
            normals.free();
            normals = null;
        }
    }

    public final void dispose()
    {
        releaseArrays();

        if (vertexBuffer != null)
        {
            vertexBuffer = null;
        }

        if (stripArray != null)
        {
            stripArray = null;
        }

        if (name != null)
        {
            name.release();
            name = null;
        }

        // After dispose these references are null, so any later code that reads transform, center,
        // extent, material, grid or group meets null.
        material       = null;
        transform   = null;
        extent      = null;
        center      = null;
        grid      = null;
        group       = null;
    }

    /**
     * Does nothing when build is false. It needs material set, which release supplies, and when
     * the material mode exceeds 2 it also needs normalBytes from packNormals. The vertex buffer
     * and the strip array are each built only while still null.
     */
    public final void buildRenderBuffers(boolean build)
    {
        if (build)
        {
            if (this.vertexBuffer == null)
            {
                if (this.shared != null && this.shared.vertexBuffer != null)
                    this.vertexBuffer = this.shared.vertexBuffer;
                else
                {
                    this.vertexBuffer = new VertexBuffer ();

                    int componentCount   = this.material.mode;
                    boolean hasNormalArrays = componentCount > 2;

                    int positionCount = (positions.size/3);
                    // positionCount vertices of three components, two bytes each, filled from
                    // shorts.
                    VertexArray positionArray = new VertexArray(positionCount, 3, 2);

                    int[] pos = positions.data; // X Y Z interleaved
                    // Vertices are copied in batches of 128 to fit shortScratch: 300 vertices give
                    // 2 full batches and a remainder of 44.
                    int blockCount    = (positionCount/128);
                    int remainder     = (positionCount - (blockCount << 7));
                    int index, iy, iCountdown = 0, i1Indices = 0, i1Points = positions.start;
                    for (index = 0; index < blockCount; index++)
                    {
                        iy = 0;
                        for (iCountdown = 0; iCountdown < 128; iCountdown++)
                        {
                            // Convert the 32 bit integer values to 16 bit.
                            shortScratch[iy++]        = (short)(pos[i1Points++] >> 12);
                            shortScratch[iy++]        = (short)(pos[i1Points++] >> 12);
                            shortScratch[iy++]        = (short)(pos[i1Points++] >> 12);
                        }

                        positionArray.set(i1Indices, 128, shortScratch);

                        i1Indices   += 128;
                    }

                    if (remainder != 0)
                    {
                        iy = 0;
                        for (iCountdown = 0; iCountdown < remainder; iCountdown++)
                        {
                            // Convert the 32 bit integer values to 16 bit.
                            shortScratch[iy++]        = (short)(pos[i1Points++] >> 12);
                            shortScratch[iy++]        = (short)(pos[i1Points++] >> 12);
                            shortScratch[iy++]        = (short)(pos[i1Points++] >> 12);
                        }

                        positionArray.set(i1Indices, remainder, shortScratch);
                    }

                    // Shifting 16.16 by 12 leaves units of 1/16, which the 0.0625 scale restores:
                    // 1.5 is stored as 98304, becomes 24, and renders as 24 * 0.0625 = 1.5.
                    // Positions must stay within about ±2048 units to fit a short.
                    this.vertexBuffer.setPositions(positionArray, 0.0625f, null);

                    // Vertex 0 UVs
                    VertexArray uvArray = new VertexArray(positionCount, 2, 2);
                    uvArray.set(texCoords.start, positionCount, texCoords.data);

                    // 0.00390625 is 1/256, so a stored tu of 256 maps to 1.0.
                    this.vertexBuffer.setTexCoords(0, uvArray, 0.00390625f, null);
                    this.texMode = 2;

                    if (hasNormalArrays)
                    {
                        // One byte per component, read from normalBytes as packed by packNormals.
                        VertexArray normalArray = new VertexArray (positionCount, 3, 1);
                        normalArray.set (this.normalBytes.start, positionCount, this.normalBytes.data);

                        this.vertexBuffer.setNormals (normalArray);
                    }
                }
            }

            if (stripArray == null)
            {
                // If possible re-use a previously created TriangleStripArray.
                if (this.shared != null && this.shared.stripArray != null)
                {
                    this.stripArray = this.shared.stripArray;
                    return;
                }

                // Every triangle becomes its own strip of length 3, so the strip count equals the
                // triangle count.
                int stripCount = indices.size / 3;
                int[] i1Triangles;
                int[] lengths;
                // Two-triangle meshes reuse the static stripIndices and stripLengths, and the copy
                // below overwrites stripIndices for each such mesh.
                if (stripCount == 2)
                {
                    i1Triangles = stripIndices;
                    lengths     = stripLengths;
                }
                else
                {
                    i1Triangles = new int[indices.size];

                    MathUtil.fillInts (
                            lengths = new int[stripCount],
                            0, lengths.length, 3);
                }

                System.arraycopy(
                        indices.data, indices.start,
                        i1Triangles, 0, indices.size);

                this.stripArray = new TriangleStripArray(
                        i1Triangles, lengths);
                this.stripCount = stripCount;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------

    public final void updateTexCoords()
    {
        // Requires vertexBuffer from buildRenderBuffers. texMode 2 reloads UVs from texCoords with
        // the same 1/256 scale.
        if (texMode == 2)
        {
            int texCount = (positions.size/3);
            VertexArray uvArray = new VertexArray (texCount, 2, 2);
            uvArray.set (this.texCoords.start, texCount, this.texCoords.data);

            vertexBuffer.setTexCoords (0, uvArray, 0.00390625f, null);
            return;
        }

        // Otherwise the normals serve as texture coordinates: scale 1/256 and bias 0.5 map a byte
        // of 127 to about 0.996 and -127 to about 0.004.
        vertexBuffer.setTexCoords (0, vertexBuffer.getNormals (), 1.0f / (1 << 8), new float[] {0.5f, 0.5f, 0.5f});
    }
}
