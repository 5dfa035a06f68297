package unnamed;

import javax.microedition.m3g.TriangleStripArray;

public final class SegmentLinker {
    //builds the triangle strip array of a mesh from the
    //  visible range of a segment
    private static int[] indices2;
    private static int[] lengths2;

    private static int[] indices4;
    private static int[] lengths4;

    private static int[] indicesDefault;
    private static int[] lengthsDefault;

    /**
     * Copies the indices of segments visibleFrom to visibleTo into a shared table and builds a new
     * strip array from it. The tables are sized once, from the first race's lookAhead.
     */
    public static void link(final RaceScene race, final Mesh mesh, final int stride) {
        //tables are sized for the look-ahead plus two segments
        int segmentLength = race.lookAhead + 2;
        if(SegmentLinker.indices2 == null) {
            //pre-fill common index and length tables:
            //  only 2, 4, and default sized strips are supported
            SegmentLinker.indices2 = new int[(segmentLength << 1) * 3];
            SegmentLinker.indices4 = new int[(segmentLength << 2) * 3];
            SegmentLinker.indicesDefault = new int[(segmentLength * 20) * 3];

            SegmentLinker.lengths2 = new int[(segmentLength << 1)];
            SegmentLinker.lengths4 = new int[(segmentLength << 2)];
            SegmentLinker.lengthsDefault = new int[(segmentLength * 20)];

            // Every strip has length 3, so each triangle is its own strip.
            MathUtil.fillInts(lengths2, 0, lengths2.length, 3);
            MathUtil.fillInts(lengths4, 0, lengths4.length, 3);
            MathUtil.fillInts(lengthsDefault, 0, lengthsDefault.length, 3);
        }

        int[] modifiedIndices;
        int[] lengths;
        if(stride == 2) {
            modifiedIndices = SegmentLinker.indices2;
            lengths = SegmentLinker.lengths2;
        }
        else if(stride == 4) {
            modifiedIndices = SegmentLinker.indices4;
            lengths = SegmentLinker.lengths4;
        }
        else {
            modifiedIndices = SegmentLinker.indicesDefault;
            lengths = SegmentLinker.lengthsDefault;
        }

        //each strip is a single triangle of three indices
        final int indexStride = stride * 3;

        // Segment numbers become index offsets: stride 2 and visibleFrom 3 give 18.
        final int p1 = race.visibleFrom * indexStride;
        final int p2 = race.visibleTo * indexStride;

        //push elements present in the defined window
        final IntBlock indices = mesh.indices;
        if(race.wrapped == false) {
            //not wrapped: push in a single pass
            System.arraycopy(indices.data, indices.start + p1, modifiedIndices, 0, p2 - p1);
        }
        else {
            //wrapped: push in two passes
            final int offset = indices.size - p1;
            // Wrapped range: from p1 to the end of the mesh indices, then from the start up to p2.
            System.arraycopy(indices.data, indices.start + p1, modifiedIndices, 0, offset);
            System.arraycopy(indices.data, indices.start, modifiedIndices, offset, p2);
        }

        mesh.stripArray = new TriangleStripArray(modifiedIndices, lengths);
    }
}
