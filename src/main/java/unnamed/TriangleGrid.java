/*
 * Builds a uniform grid over the triangles of selected meshes in a group and answers axis-aligned
 * hit queries against it, such as finding the ground under a point. The constructor measures the
 * selected meshes' bounds, splits them into cells, and files every triangle under packed cell keys
 * in a hash map, each entry packing a mesh slot and a triangle number into one int. A query maps a
 * point to its cell, walks that cell's entries, tests each triangle and keeps the nearest
 * qualifying hit in a GroundHit. The static scratch vectors are shared by every instance and
 * overwritten on each insert or query. Once dispose releases the cell lists, queries and toString
 * can no longer run.
 */
package unnamed;

import java.util.Enumeration;

public final class TriangleGrid {
    private boolean volumetric;
    public boolean normalsOnDemand;
    private boolean debug;
    /**
     * Grid bounds in fixed point, widened by 0.1% of the mesh extent on each side so boundary
     * vertices do not sit exactly on the grid edge.
     */
    private IntVector3 minBounds = new IntVector3();
    private IntVector3 maxBounds = new IntVector3();
    /**
     * Number of cells along each axis; the constructor fixes this at 50 by 1 by 50.
     */
    private IntVector3 gridSize = new IntVector3();
    private IntVector3 dimensions = new IntVector3();
    /**
     * Cell edge length per axis, from integer division of dimensions by gridSize, so the remainder
     * is truncated.
     */
    private IntVector3 cellSize = new IntVector3();
    /**
     * Result of the latest findGround call, reused and overwritten by each call.
     */
    public GroundHit lastHit = new GroundHit();
    /**
     * Maps packed cell keys to lists of packed mesh/triangle entries; findCell shows the key and
     * addToCell the entry.
     */
    private CellMap cells;
    private Group3D mesh;
    /**
     * Cell coordinates of the current triangle's three vertices while it is being filed.
     */
    private static IntVector3 triVerts[] = {
        new IntVector3(), new IntVector3(), new IntVector3()
    };
    private static IntVector3 pointFixed = new IntVector3();
    /**
     * Receives each candidate intersection in intersect and the kept hit in findGround.
     */
    private static Vec3 hitPoint = new Vec3();
    private static Vec3 scratchPoint = new Vec3();
    private static Vec3 triNormal = new Vec3();
    private static Vec3 vertex0 = new Vec3();
    private static Vec3 vertex1 = new Vec3();
    private static Vec3 vertex2 = new Vec3();

    public TriangleGrid(Group3D mesh, boolean volumetric, int granularityX, int granularityY, int granularityZ, String text, String propName, ResourceProperties props, Condition condition, boolean normalsOnDemand) {
        Vec3 boundsMin;
        Vec3 boundsMax;
        this.mesh = mesh;
        mesh.grid = this;
        this.volumetric = false;
        this.normalsOnDemand = true;
        debug = false;
        // Fills the two vectors with the bounds of the meshes selected by text.
        mesh.getBounds(boundsMin = new Vec3(), boundsMax = new Vec3(), text, null);
        // Each axis grows by 0.1% of its extent on both sides; an x extent of 20 gains 0.02 per
        // side, 20.04 in all.
        float boundsEpsilonX = (boundsMax.x - boundsMin.x) * 0.001f;
        float boundsEpsilonY = (boundsMax.y - boundsMin.y) * 0.001f;
        float boundsEpsilonZ = (boundsMax.z - boundsMin.z) * 0.001f;
        Vec3 boundsEpsilon = new Vec3(boundsEpsilonX, boundsEpsilonY, boundsEpsilonZ);
        boundsMin.subtractInPlace(boundsEpsilon);
        boundsMax.addInPlace(boundsEpsilon);
        minBounds.setFromVector(boundsMin);
        maxBounds.setFromVector(boundsMax);
        dimensions.set(maxBounds.x - minBounds.x, maxBounds.y - minBounds.y, maxBounds.z - minBounds.z);
        // All three constants already lie in 1..1000, so the grid is 50 x 1 x 50, a single layer
        // in y.
        int x = MathUtil.clamp(50, 1, 1000);
        int y = MathUtil.clamp(1, 1, 1000);
        int z = MathUtil.clamp(50, 1, 1000);
        gridSize.set(x, y, z);
        // A zero here, for example a flat mesh with no y extent, makes insertTriangle put every
        // vertex in cell 0 on that axis.
        cellSize.set(dimensions.x / gridSize.x, dimensions.y / gridSize.y, dimensions.z / gridSize.z);
        cells = new CellMap();
        ObjectBuffer meshes;
        int n = (meshes = mesh.objects).size;
        for (int t = 0; t < n; ++t) {
            Mesh mesh_i;
            // A mesh is included when its name occurs anywhere in text as a substring, so text
            // "floor,wall" also selects a mesh named "all". The loop index t is the mesh's slot in
            // mesh.objects, which intersect uses to find the mesh again.
            if (text.indexOf((mesh_i = (Mesh) meshes.data[meshes.start + t]).name.toString()) != -1) {
                mesh_i.grid = this;
                // Stored face normals are only needed when normals are not computed on demand at
                // query time.
                if (!this.normalsOnDemand && mesh_i.normals == null) {
                    mesh_i.buildFaceNormals();
                }
                // t becomes the high half of every entry filed for this mesh.
                insertTriangle(mesh_i, t, null);
            }
        }
        System.gc();
    }

    public final void dispose() {
        if (cells != null) {
            Enumeration elements;
            // Each cell list is freed before the map is cleared and dropped.
            for (elements = cells.elements(); elements.hasMoreElements();) {
                IntBlock cellTriangles;
                (cellTriangles = (IntBlock) elements.nextElement()).free();
            }
            cells.clear();
            cells = null;
        }
        mesh = null;
    }

    private IntBlock findCell(int cx, int cy, int cz) {
        // cell key packs the three (offset by one) cell coordinates into 10-bit slots
        int n = (cx + 1 << 20) | (cy + 1 << 10) | cz + 1;
        Object result;
        CellMap m1;
        ListNode n1;
        // Walks the bucket chain, where each node keeps its key in priority. Cell (3,-1,7) gives
        // (4<<20)|(0<<10)|8 = 4194312. A null result means nothing was filed there. Coordinates
        // must stay within -1..1022 so the 10-bit slots do not overlap.
        for (n1 = (m1 = cells).table[(n & 2147483647) % m1.table.length]; ; n1 = n1.next) {
            if (n1 != null) {
                if (n1.priority != n) {
                    continue;
                }
                result = n1.data;
            } else {
                result = null;
            }
            return (IntBlock) result;
        }
    }

    public final String toString() {
        int totalTriangles;
        Enumeration elements;
        // Counts entries, not distinct triangles: a triangle filed in several cells is counted
        // once per cell, and the printed average is 0 when there are no cells.
        for (totalTriangles = 0, elements = cells.elements(); elements.hasMoreElements();) {
            totalTriangles += ((IntBlock) elements.nextElement()).size;
        }
        // coordinates are 16.16 fixed point
        return "Min:(" + (minBounds.x * 1.5258789E-5f) + "," + (minBounds.y * 1.5258789E-5f) + "," + (minBounds.z * 1.5258789E-5f) + "), Max:(" + (maxBounds.x * 1.5258789E-5f) + "," + (maxBounds.y * 1.5258789E-5f) + "," + (maxBounds.z * 1.5258789E-5f) + "), Dim:(" + (dimensions.x * 1.5258789E-5f) + "," + (dimensions.y * 1.5258789E-5f) + "," + (dimensions.z * 1.5258789E-5f) + "), Granuality:(" + gridSize.x + "," + gridSize.y + "," + gridSize.z + "), CellNum:" + cells.count + ", Triangle/Cell:" + (cells.count != 0 ? (float) totalTriangles / cells.count : 0.0f);
    }

    /**
     * Files each triangle of mesh_i, whose slot in the group is m, into every cell its cell-space
     * bounding box touches. condition is checked once per triangle, and a null condition admits
     * all of them.
     */
    private void insertTriangle(Mesh mesh_i, int m, Condition condition) {
        int cellSizeX = this.cellSize.x;
        int cellSizeY = this.cellSize.y;
        int cellSizeZ = this.cellSize.z;
        int gridMinX = this.minBounds.x;
        int gridMinY = this.minBounds.y;
        int gridMinZ = this.minBounds.z;
        IntBlock indices = mesh_i.indices;
        IntBlock positions = mesh_i.positions;
        // Indices are read as consecutive triples, one per triangle, and offset advances by 3 per
        // triangle.
        int numTriangles = indices.size / 3;
        int offset = 0;
        for (int t = 0; t < numTriangles; ++t) {
            int[] indexData = indices.data;
            int indexOffset = indices.start;
            int[] vertexData = positions.data;
            int vertexOffset = positions.start;
            for (int i = 0; i < 3; ++i) {
                IntVector3 vec;
                // Each index selects an xyz triple in positions. A coordinate becomes a cell index
                // by subtracting the grid minimum and dividing by the cell size, or 0 on an axis
                // whose cell size is zero. x = 70 with minimum 10 and cell size 20 gives cell 3.
                int vertexIndex = vertexOffset + indexData[indexOffset + offset + i] * 3;
                (vec = triVerts[i]).x = cellSizeX != 0 ? (vertexData[vertexIndex] - gridMinX) / cellSizeX : 0;
                vec.y = cellSizeY != 0 ? (vertexData[vertexIndex + 1] - gridMinY) / cellSizeY : 0;
                vec.z = cellSizeZ != 0 ? (vertexData[vertexIndex + 2] - gridMinZ) / cellSizeZ : 0;
            }
            offset += 3;
            // Bounding box of the three vertex cells, inclusive at both ends.
            int minZ = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minX = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxX = Integer.MIN_VALUE;
            for (int j = 0; j < 3; ++j) {
                IntVector3 vertex = triVerts[j];
                int vx = vertex.x;
                int vy = vertex.y;
                int vz = vertex.z;
                if (vx < minX) {
                    minX = vx;
                }
                if (vx > maxX) {
                    maxX = vx;
                }
                if (vy < minY) {
                    minY = vy;
                }
                if (vy > maxY) {
                    maxY = vy;
                }
                if (vz < minZ) {
                    minZ = vz;
                }
                if (vz > maxZ) {
                    maxZ = vz;
                }
            }
            if (condition == null || condition.isSatisfied()) {
                // Cells (2,0,5), (4,0,5) and (3,0,7) span x 2..4, y 0..0 and z 5..7. The
                // volumetric layout fills all 3 x 1 x 3 cells. The flat layout files 3 yz cells, 9
                // xz cells and 3 xy cells, with -1 on the dropped axis so the three projections
                // never share a key.
                if (volumetric) {
                    for (int kx = minX; kx <= maxX; ++kx) {
                        for (int ky = minY; ky <= maxY; ++ky) {
                            for (int kz = minZ; kz <= maxZ; ++kz) {
                                addToCell(kx, ky, kz, m, t);
                            }
                        }
                    }
                } else {
                    // project the triangle's bounds onto the three axis planes
                    for (int kx = minY; kx <= maxY; ++kx) {
                        for (int ky = minZ; ky <= maxZ; ++ky) {
                            addToCell(-1, kx, ky, m, t);
                        }
                    }
                    // In the flat layout intersect reads only keys of the form (cx,-1,cz), which
                    // is this xz projection.
                    for (int kx = minX; kx <= maxX; ++kx) {
                        for (int ky = minZ; ky <= maxZ; ++ky) {
                            addToCell(kx, -1, ky, m, t);
                        }
                    }
                    for (int kx = minX; kx <= maxX; ++kx) {
                        for (int ky = minY; ky <= maxY; ++ky) {
                            addToCell(kx, ky, -1, m, t);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends one entry to the cell's list, creating and registering the list on first use under
     * the same key packing as findCell. Because intersect recovers the parts with a shift and a
     * 0xFFFF mask, t must be below 65536 and mesh_i below 32768.
     */
    private void addToCell(int cx, int cy, int cz, int mesh_i, int t) {
        IntBlock list;
        if ((list = findCell(cx, cy, cz)) == null) {
            list = new IntBlock(16, 50);
            cells.putIntKey(cx + 1 << 20 | cy + 1 << 10 | cz + 1, list);
        }
        // entry packs the mesh index (high 16 bits) and triangle index (low 16 bits)
        list.add(mesh_i << 16 | t);
    }

    /**
     * Searches down along y from p0 (direction 1, axis 1) for the highest hit at or below it. On a
     * hit, pf receives the hit normal and p0.y moves to the hit height. With no hit, p0 and pf are
     * untouched and null is returned.
     */
    public final Mesh findGround(Vec3 p0, Vec3 pf, boolean infinite) {
        lastHit.mesh = null;
        intersect(p0, scratchPoint, lastHit, 1, 1);
        if (lastHit.mesh != null) {
            // Reloaded from the kept result, because intersect leaves hitPoint holding the last
            // triangle tested, not the best one.
            hitPoint.copyFrom(lastHit.point);
            pf.copyFrom(lastHit.normal);
            p0.y = hitPoint.y;
        }
        return lastHit.mesh;
    }

    /**
     * direction 0 looks toward larger coordinates, 1 toward smaller ones, and 2 takes the nearest
     * hit either way. axis 1 is y, axis 0 is x, and any other value is z. Results go into result:
     * point holds the hit point, normal the normal, delta p0 minus the hit, and index the triangle.
     */
    private void intersect(Vec3 p0, Vec3 scratch, GroundHit result, int direction, int axis) {
        result.mesh = null;
        pointFixed.setFromVector(p0);
        // Cell of p0, clamped so points outside the grid use the nearest edge cell. Only y guards
        // against a zero cell size, so x and z need non-zero cell sizes.
        int cx = MathUtil.clamp((pointFixed.x - minBounds.x) / cellSize.x, 0, gridSize.x - 1);
        int cy = cellSize.y == 0.0f ? 0 : MathUtil.clamp((pointFixed.y - minBounds.y) / cellSize.y, 0, gridSize.y - 1);
        int cz = MathUtil.clamp((pointFixed.z - minBounds.z) / cellSize.z, 0, gridSize.z - 1);
        // The flat layout filed xz projections under y = -1, so that is the key to read.
        if (!volumetric) {
            cy = -1;
        }
        IntBlock cell;
        if ((cell = findCell(cx, cy, cz)) != null) {
            if (!volumetric) {
                Mesh hit = null;
                result.mesh = null;
                // best starts past any real hit: very low for direction 1, which keeps the largest
                // coordinate at or below p0, and very high for the other directions.
                float best = direction == 1 ? -1.0E38f : 1.0E38f;
                int n = cell.size;
                ObjectBuffer meshes = mesh.objects;
                int[] data = cell.data;
                int start = cell.start;
                Object[] meshData = meshes.data;
                int meshStart = meshes.start;
                for (int l = 0; l < n; l++) {
                    int entry = data[start++];
                    // Arithmetic shift and mask undo addToCell's packing.
                    int meshIndex = entry >> 16;
                    int index = entry & 0xFFFF;
                    Mesh mesh_i = (Mesh) meshData[meshStart + meshIndex];
                    int rangeStart = mesh_i.rangeStart;
                    int rangeEnd = mesh_i.rangeEnd;
                    // skip triangles outside the mesh's (possibly wrapping) active range
                    if (rangeStart != -1 && rangeEnd != -1 && !(rangeStart <= rangeEnd ? index >= rangeStart && index <= rangeEnd : index <= rangeEnd || index >= rangeStart)) {
                        // With rangeStart 10 and rangeEnd 3 the range wraps: triangles 2 and 12
                        // are kept and 5 is skipped. If either bound is -1, no triangle is
                        // filtered.
                        continue;
                    }
                    // offset selects this triangle's index triple and also its stored normal
                    // triple.
                    int offset = index * 3;
                    IntBlock positions = mesh_i.positions;
                    int[] vertexData = positions.data;
                    int vertexStart = positions.start;
                    IntBlock indices = mesh_i.indices;
                    int[] indexData = indices.data;
                    int indexStart = indices.start;
                    // Both branches leave the negated face normal in triNormal; stored normals are
                    // fixed point, scaled by 1/65536.
                    if (normalsOnDemand) {
                        mesh_i.computeFaceNormal(offset, triNormal);
                        triNormal.negate();
                    } else {
                        IntBlock normals = mesh_i.normals;
                        int[] normalData = normals.data;
                        int normalIndex = normals.start + offset;
                        triNormal.set(-normalData[normalIndex++] * 1.5258789E-5f, -normalData[normalIndex++] * 1.5258789E-5f, -normalData[normalIndex] * 1.5258789E-5f);
                    }
                    float component;
                    if (axis == 1) {
                        component = triNormal.y;
                    } else if (axis == 0) {
                        component = triNormal.x;
                    } else {
                        component = triNormal.z;
                    }
                    boolean facing;
                    // A triangle is tested only if its negated normal's component along the axis
                    // is negative for direction 0, positive for direction 1, or non-zero for
                    // direction 2, with 1e-10 as the zero band.
                    if (direction != 2) {
                        facing = direction == 0 && component < -1.0E-10f || direction == 1 && component > 1.0E-10f;
                    } else {
                        facing = !(Math.abs(component) < 1.0E-10f);
                    }
                    if (!facing) {
                        continue;
                    }
                    int v = vertexStart + indexData[indexStart + offset] * 3;
                    vertex0.setFixed(vertexData[v++], vertexData[v++], vertexData[v]);
                    v = vertexStart + indexData[indexStart + offset + 1] * 3;
                    vertex1.setFixed(vertexData[v++], vertexData[v++], vertexData[v]);
                    v = vertexStart + indexData[indexStart + offset + 2] * 3;
                    vertex2.setFixed(vertexData[v++], vertexData[v++], vertexData[v]);
                    // When this returns true, hitPoint holds the intersection read below.
                    if (TriangleMath.intersectTriangle(scratch, p0, hitPoint, vertex0, vertex1, vertex2, triNormal, axis)) {
                        float pointCoord;
                        float hitCoord;
                        if (axis == 1) {
                            pointCoord = p0.y;
                            hitCoord = hitPoint.y;
                        } else if (axis == 0) {
                            pointCoord = p0.x;
                            hitCoord = hitPoint.x;
                        } else {
                            pointCoord = p0.z;
                            hitCoord = hitPoint.z;
                        }
                        // For direction 1 with p0.y = 5, hits at 2 and then 4 raise best to 2 and
                        // then 4, while a hit at 6 lies above p0 and is ignored.
                        float value = direction == 2 ? Math.abs(pointCoord - hitCoord) : hitCoord;
                        boolean closer;
                        if (direction == 2) {
                            closer = value < best;
                        } else if (direction == 1) {
                            closer = hitCoord <= pointCoord && hitCoord > best;
                        } else {
                            closer = hitCoord >= pointCoord && hitCoord < best;
                        }
                        if (closer) {
                            best = value;
                            result.point.copyFrom(hitPoint);
                            result.normal.copyFrom(triNormal);
                            result.index = index;
                            hit = mesh_i;
                        }
                    }
                }
                // delta is computed once, from the kept point.
                if (hit != null) {
                    result.mesh = hit;
                    result.delta.differenceOf(p0, result.point);
                }
            } else {
                // Every triangle in the cell is tested with axis -1 and without the facing or
                // range filters, and the hit with the smallest squared distance to p0 is kept.
                result.mesh = null;
                int n = cell.size;
                ObjectBuffer meshes = mesh.objects;
                int[] data = cell.data;
                int start = cell.start;
                float min = 1.0E38f;
                Object[] meshData = meshes.data;
                int meshStart = meshes.start;
                for (int i = 0; i < n; i++) {
                    int entry = data[start++];
                    int meshIndex = entry >> 16;
                    int triangle = entry & 0xFFFF;
                    Mesh mesh_i = (Mesh) meshData[meshStart + meshIndex];
                    int offset = triangle * 3;
                    IntBlock positions = mesh_i.positions;
                    int[] vertexData = positions.data;
                    int vertexStart = positions.start;
                    IntBlock indices = mesh_i.indices;
                    int[] indexData = indices.data;
                    int indexStart = indices.start;
                    int v = vertexStart + indexData[indexStart + offset] * 3;
                    vertex0.setFixed(vertexData[v++], vertexData[v++], vertexData[v]);
                    v = vertexStart + indexData[indexStart + offset + 1] * 3;
                    vertex1.setFixed(vertexData[v++], vertexData[v++], vertexData[v]);
                    v = vertexStart + indexData[indexStart + offset + 2] * 3;
                    vertex2.setFixed(vertexData[v++], vertexData[v++], vertexData[v]);
                    if (normalsOnDemand) {
                        mesh_i.computeFaceNormal(offset, triNormal);
                        triNormal.negate();
                    } else {
                        IntBlock normals = mesh_i.normals;
                        int[] normalData = normals.data;
                        int normalIndex = normals.start + offset;
                        triNormal.set(-normalData[normalIndex++] * 1.5258789E-5f, -normalData[normalIndex++] * 1.5258789E-5f, -normalData[normalIndex] * 1.5258789E-5f);
                    }
                    if (TriangleMath.intersectTriangle(scratch, p0, hitPoint, vertex0, vertex1, vertex2, triNormal, -1)) {
                        // delta is used here as scratch for each candidate's distance, so it is
                        // recomputed from the kept point after the loop.
                        result.delta.differenceOf(p0, hitPoint);
                        float distanceSq;
                        if ((distanceSq = result.delta.lengthSquared()) < min) {
                            min = distanceSq;
                            result.point.copyFrom(hitPoint);
                            result.mesh = mesh_i;
                            result.normal.copyFrom(triNormal);
                            result.index = triangle;
                        }
                    }
                }
                if (result.mesh != null) result.delta.differenceOf(p0, result.point);
            }
        }
    }
}
