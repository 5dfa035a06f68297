package unnamed;

public abstract class RenderPipeline extends Animator {
    public Scene3D scene; //owning scene

    public int drawCount;
    public ObjectBuffer renderQueue;
    public Material2 lastMaterial;
    public int minDepth, maxDepth; //depth culling window

    /**
     * Static, so every pipeline shares the same instances.
     */
    public static Vec3 scratchVectorA;
    public static Vec3 scratchVectorB;
    public static Vec3 scratchVectorC;

    public static Matrix4 scratchTransform;

    static {
        new Vector3();
        scratchVectorA = new Vec3();
        scratchVectorB = new Vec3();
        scratchVectorC = new Vec3();
        scratchTransform = new Matrix4();
    }

    public RenderPipeline(final int rendererMode, final Scene3D caller) {
        super(1);
        this.scene = caller;
        this.renderQueue = new ObjectBuffer(128, "RenderPipeline3D._objectQueue");
    }

    /**
     * renderQueue is null afterwards.
     */
    public void reset() {
        this.scene = null;
        this.renderQueue.free();
        this.renderQueue = null;
        super.reset();
    }

    /**
     * Three-way QuickSort in descending order, using corresponding vertexOffset values as keys.
     * 
     * @param objectBuffer Object array to sort.
     * @param zeroIndex Zero index.
     * @param leftBound Left bound.
     * @param rightBound Right bound.
     */
    public final void quickSortByKey(final Object[] objectBuffer, final int zeroIndex, final int leftBound, final int rightBound) {
        // p => scans from the start
        // q => scans from the end
        int p = leftBound-1;
        int q = rightBound;

        // end of the equal-key segment at the start
        int k = leftBound-1;

        // start of the equal-key segment at the end
        int t = rightBound;

        // Bounds are inclusive; an empty or one-element range is already sorted.
        if(rightBound <= leftBound) {
            return;
        }

        // The last element is the pivot, so the left scan always stops at it at the latest.
        int pivotKey = ((Mesh)objectBuffer[zeroIndex + rightBound]).vertexOffset;

        while (true) {
            // Find next object to swap
            while (((Mesh)objectBuffer[zeroIndex + ++p]).vertexOffset > pivotKey);
            do {
                // The right scan has no sentinel, so it stops at leftBound.
                --q;
            } while ((((Mesh)objectBuffer[zeroIndex + q]).vertexOffset < pivotKey) && (q != leftBound));

            // Scan complete
            if(p >= q) {
                break;
            }
            {
                Object tg = objectBuffer[zeroIndex + p];
                objectBuffer[zeroIndex + p] = objectBuffer[zeroIndex + q];
                objectBuffer[zeroIndex + q] = tg;
            }
            // If equal, move to equal segment at start or end
            if(((Mesh)objectBuffer[zeroIndex + p]).vertexOffset == pivotKey) {
                // Keys equal to the pivot collect at both ends during the scan and move next to
                // the pivot afterwards.
                k++;
                Object tg = objectBuffer[zeroIndex + k];
                objectBuffer[zeroIndex + k] = objectBuffer[zeroIndex + p];
                objectBuffer[zeroIndex + p] = tg;
            }
            if(((Mesh)objectBuffer[zeroIndex + q]).vertexOffset == pivotKey) {
                t--;
                Object tg = objectBuffer[zeroIndex + q];
                objectBuffer[zeroIndex + q] = objectBuffer[zeroIndex + t];
                objectBuffer[zeroIndex + t] = tg;
            }
        }

        // Place pivot
        {
            // The pivot goes to p, the first slot from the left whose key is not greater.
            Object tg = objectBuffer[zeroIndex + p];
            objectBuffer[zeroIndex + p] = objectBuffer[zeroIndex + rightBound];
            objectBuffer[zeroIndex + rightBound] = tg;
        }

        q = p-1;
        p++;

        // Move elements equal to the pivot from both ends next to it
        for (int l = leftBound ; l < k; l++, q--) {
            // Equal keys from the left end move into the slots just left of the pivot.
            Object tg = objectBuffer[zeroIndex + l];
            objectBuffer[zeroIndex + l] = objectBuffer[zeroIndex + q];
            objectBuffer[zeroIndex + q] = tg;
        }
        for (int l = rightBound-1 ; l > t; l--, p++) {
            Object tg = objectBuffer[zeroIndex + p];
            objectBuffer[zeroIndex + p] = objectBuffer[zeroIndex + l];
            objectBuffer[zeroIndex + l] = tg;
        }

        // Recursively sort both remaining segments
        quickSortByKey(objectBuffer, zeroIndex, leftBound, q);
        // Equal keys between q and p are in their final place and are left out of both calls.
        quickSortByKey(objectBuffer, zeroIndex, p, rightBound);
    }

    /**
     * Tests whether a mesh bounding sphere lies outside the view volume.
     * 
     * <p>Culls any mesh outside the depth window (with some margin),
     * as well as any mesh outside the horizontal or vertical view bounds.</p>
     * 
     * @param position Mesh center coordinates.
     * @param radius Mesh radius.
     * @return true if the mesh is culled
     */
    public final boolean isCulled(final Vector3 position, final float radius) {
        //depth test: if mesh lies beyond the near
        //  or far bound then it doesn't need to be rendered
        final int radiusEx = (int)(radius*1.1f * 65536f);
        // Coordinates become 16.16 fixed point: z = 2.5 gives 163840. The radius gets a 10%
        // margin.
        final int distance = (int)(position.z * 65536f);
        // minDepth and maxDepth use the same fixed-point scale.
        if(distance > this.maxDepth + radiusEx || distance < this.minDepth - radiusEx) {
            return true;
        }

        final int x = (int)(position.x * 65536f);
        final int y = (int)(position.y * 65536f);

        //view bounds grow with depth; the aspect ratio
        //  scales one of the two axes
        final CameraBase _camera = this.scene.renderer;
        int viewBoundX = _camera.tanHalfFovFixed * (Math.abs(distance+radiusEx) >> 10);
        int viewBoundY = _camera.tanHalfFovFixed * (Math.abs(distance+radiusEx) >> 10);

        int aspectRatio = _camera.aspectFixed;
        // 1024 acts as an aspect of 1.0: at 2048 the x bound doubles, at 512 the y bound becomes
        // bound * 1024 / 512, also double. aspectFixed must not be 0.
        if(aspectRatio < 1024) {
            viewBoundX = viewBoundY;

            viewBoundY /= aspectRatio;
            viewBoundY <<= 10;
        }
        else {
            viewBoundX = (viewBoundX >> 10)  * aspectRatio;
        }

        // Subtracting the radius keeps a sphere that overlaps an edge.
        return (Math.abs(x) - radiusEx > viewBoundX || Math.abs(y) - radiusEx > viewBoundY);
    }
}
