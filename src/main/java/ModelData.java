/**
 * Loads a binary mesh resource in two passes. readHeader sizes the per-group arrays. The caller
 * then marks the groups it wants by giving them bounds through createView. load reads index lists
 * for those groups only, then reads triangle data only for the cells those groups reference,
 * skipping the rest of the stream. Each triangle entry is a triple of an entry id and two
 * coordinates, and each id is reported to the shared MeshCache as dirty. Once the cache reports
 * done, prepareBounds fills any all-zero bounds from frame sizes.
 */
public class ModelData {

    private String path;
    public MeshCache pool;
    /**
     * groupIndices[g] lists the cell references of group g. triangles[c] holds cell c's entries as
     * flat triples of id, x and y.
     */
    public short[][] groupIndices, triangles;
    public short[][] extraCoordsA, extraCoordsB;
    /**
     * Per group {minX, minY, maxX, maxY}; a non-null entry also marks the group as wanted by load.
     */
    public short[][] bounds;

    public ModelData(String s) {
        path = s;
        pool = new MeshCache("i", "p", "d");
    }

    public ModelData(String s, MeshCache gp) {
        path = s;
        pool = gp;
    }

    public int getGroupCount() {
        return groupIndices == null ? 0 : groupIndices.length;
    }

    public void load() {


        try {
            DataReader in = Platform.openResource('/' + path);


            int flags = in.readInt();
            short groupCount = in.readShort();
            short nGeos = in.readShort();

            // The array is reused across loads, so cells loaded earlier stay until clear is
            // called.
            if (triangles == null) {
                triangles = new short[nGeos][];
            }


            // one bit per cell, set when a loaded group references it
            byte[] occ = new byte[(nGeos + 7) >> 3];


            int i, j;
            for (i = 0; i < groupCount; i++) {
                int cl = in.readByte() & 0xff;


                // This needs readHeader first, which sizes bounds and groupIndices to the group
                // count. A group without bounds is not wanted: its cl shorts of 2 bytes each are
                // skipped, so cl=5 skips ten bytes.
                if (bounds[i] == null) {
                    in.skip((cl << 1));
                } else {
                    groupIndices[i] = new short[cl];


                    for (j = 0; j < cl; j++) {
                        groupIndices[i][j] = in.readShort();
                        // The low 12 bits pick the cell: 0x3005 gives cell 5, which sets bit 5 of
                        // occ[0].
                        int c = groupIndices[i][j] & 0xFFF;
                        occ[c >> 3] |= 1 << (c & 0x07);
                    }
                }
            }


            // bit 0 of the flags: each cell also carries two extra coordinate tables
            if ((flags & 0x1) != 0) {
                if (extraCoordsA == null) {
                    extraCoordsA = new short[nGeos][];
                    extraCoordsB = new short[nGeos][];
                }


                int totalVertexSpace = 0;


                for (i = 0; i < nGeos; i++) {

                    // For an unreferenced cell, this skips its triples (6 bytes each) and both
                    // coordinate tables (8 bytes, or four shorts, per entry), keeping the stream
                    // aligned with the next cell.
                    if (((occ[i >> 3] >> (i & 0x07)) & 1) == 0) {
                        j = in.readByte() & 0xff;
                        in.skip(j * 6);
                        j = in.readByte() & 0xFF;
                        in.skip(j << 3);
                        j = in.readByte() & 0xFF;
                        in.skip(j << 3);
                    } else {
                        j = in.readByte() & 0xff;

                        triangles[i] = new short[j * 3];


                        // Each pass reads one triple. The two inner increments move j to the
                        // triple's last slot, and the loop's own j++ steps to the next triple. The
                        // first short is the entry id sent to the pool.
                        for (j = 0; j < triangles[i].length; j++) {

                            triangles[i][j] = in.readShort();
                            pool.markDirty(triangles[i][j++]);
                            triangles[i][j++] = in.readShort();
                            triangles[i][j] = in.readShort();
                        }


                        j = in.readByte() & 0xff;

                        if (j > 0) {
                            // Four shorts per entry; a zero count leaves the slot as it was.
                            extraCoordsA[i] = new short[j << 2];
                            for (int k = 0; k < extraCoordsA[i].length; k++) {
                                extraCoordsA[i][k] = in.readShort();
                            }
                        }

                        j = in.readByte() & 0xff;
                        if (j > 0) {
                            extraCoordsB[i] = new short[j << 2];
                            for (int k = 0; k < extraCoordsB[i].length; k++) {
                                extraCoordsB[i][k] = in.readShort();
                            }
                        }
                    }
                }
            } else {


                // Same cell layout, but without the two coordinate tables.
                for (i = 0; i < nGeos; i++) {


                    if (((occ[i >> 3] >> (i & 0x7)) & 0x1) == 0) {
                        j = in.readByte() & 0xFF;
                        in.skip(j * 6);
                    } else {


                        j = in.readByte() & 0xFF;
                        triangles[i] = new short[j * 3];


                        for (j = 0; j < triangles[i].length; j++) {
                            triangles[i][j] = in.readShort();
                            pool.markDirty(triangles[i][j++]);
                            triangles[i][j++] = in.readShort();
                            triangles[i][j] = in.readShort();
                        }
                    }
                }
            }


            in.close();
            in = null;


        } catch (Exception ex) {
            // Any read error is printed and swallowed, and whatever was filled so far stays.
            ex.printStackTrace();
        }


        System.gc();


    }

    public void setBatchCount(int batchCount) {
        pool.setBatchCount(batchCount);
    }

    public boolean prepareBounds() {


        // Frame sizes come from pool.frames, so bounds can only be measured once the pool is done;
        // callers retry while this returns false.
        if (!pool.isDone()) {
            return false;
        }


        for (int i = bounds.length - 1; i >= 0; i--) {
            if (bounds[i] == null) {
                continue;
            }


            // All zeros means bounds not yet set, as createView leaves them. A group whose real
            // bounds are all zero is measured again on every call.
            if (bounds[i][0] == 0 && bounds[i][1] == 0 && bounds[i][2] == 0 && bounds[i][3] == 0) {
                computeBounds(i);
            }
        }


        return true;
    }

    public CellCursor createView(int view) {
        return createView(view, true);
    }

    public CellCursor createView(int view, boolean wrapAround) {
        // Giving the group a bounds array marks it for the next load and for prepareBounds.
        if (bounds[view] == null) {
            bounds[view] = new short[4];
        }


        return new CellCursor(this, view, wrapAround);
    }

    public void clear() {


        if (bounds == null) {
            return;
        }


        // This relies on groupIndices having the same length as bounds, which readHeader ensures.
        for (int i = bounds.length - 1; i >= 0; i--) {
            bounds[i] = null;
            groupIndices[i] = null;
        }

        if (triangles != null) {
            for (int i = triangles.length - 1; i >= 0; i--) {
                triangles[i] = null;
            }
        }


        pool.reset();
    }

    // bounds[mt] = {minX, minY, maxX, maxY} over all cells of the group
    public void computeBounds(int mt) {


        int minX = Integer.MAX_VALUE;

        int minY = Integer.MAX_VALUE;

        // Maximums start one above Integer.MIN_VALUE, so the first frame edge found replaces them.
        int maxX = -0x7FFFFFFF;

        int maxY = -0x7FFFFFFF;


        int j;
        for (int i = groupIndices[mt].length - 1; i >= 0; i--) {
            int c = groupIndices[mt][i] & 0xFFF;
            if (triangles[c] == null) {
                continue;
            }


            short[] cell = triangles[c];

            j = 0;
            while (j < cell.length) {
                short entryId = cell[j++];

                // An entry whose frame is not in the pool adds nothing; its two coordinate shorts
                // are stepped over.
                if (pool.frames[entryId] == null) {
                    j += 2;
                } else {
                    // Stored x is in quarter units: a stored 40 gives x 10, and a frame 16 wide
                    // then puts the right edge at 26.
                    int x = cell[j++] >> 2;
                    if (x < minX) {
                        minX = x;
                    }


                    short y = cell[j++];
                    if (y < minY) {
                        minY = y;
                    }


                    int right = x + pool.frames[entryId].getWidth();
                    if (right > maxX) {
                        maxX = right;
                    }


                    int bottom = y + pool.frames[entryId].getHeight();
                    if (bottom > maxY) {
                        maxY = bottom;
                    }
                }
            }
        }


        // Results are cast to short, so values outside the short range wrap.
        bounds[mt][0] = (short) minX;
        bounds[mt][1] = (short) minY;
        bounds[mt][2] = (short) maxX;
        bounds[mt][3] = (short) maxY;

    }

    public void readHeader() {


        pool.reset();


        try {
            DataReader in = Platform.openResource('/' + path);


            // Skips the flags int; only the group count is needed here.
            in.skip(4);
            short groupCount = in.readShort();
            // Fresh arrays drop all earlier groups, so views must be created again after this.
            groupIndices = new short[groupCount][];
            this.bounds = new short[groupCount][];


            in.close();
            in = null;


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();


    }
}
