/**
 * Sweep-and-prune broad phase over at most 64 axis-aligned boxes. Box corners are clamped to the
 * world extents and scaled to integer grid values. Each proxy keeps a lower and an upper edge in a
 * sorted edge array per axis, and its node records where those edges sit. Proxies whose intervals
 * overlap on both axes become pairs in the PairTable. createProxy and removeProxy find them with
 * query and a stamp that marks a node once per axis, while moveProxy swaps edges past their
 * neighbours and reports pairs as it goes.
 */
public final class BroadPhase {
    /**
     * Receives the addPair and removePair calls; its grid and callback are set in the constructor.
     */
    public PairTable tree;
    /**
     * Slot 0 holds the lower edge index per axis, and its first entry doubles as the free-list
     * link. Slot 1 holds the upper edge index per axis, slot 2 the stamp of the last mark and slot
     * 3 the shape.
     */
    public Object[][] nodes = new Object[64][];
    /**
     * Index of the first free node, or Integer.MAX_VALUE when all 64 are taken.
     */
    int freeHead;
    private PairRecord[] proxyPool;
    /**
     * Each edge is {grid value, owner node index, count of proxies spanning it};
     * MapScreen.isLowBitClear tells a lower edge from an upper one.
     */
    public int[][][] sortedEdges;
    /**
     * Nodes marked on both axes during the current query batch; queryCount is reset to 0 after
     * each batch.
     */
    int[] queryResults;
    int queryCount;
    private Object[] worldExtents;
    /**
     * Grid units per world unit on each axis.
     */
    private float[] scale;
    /**
     * Number of live proxies; with two edges each, 2 * activeCount edge slots per axis are in use.
     */
    public int activeCount;
    /**
     * Current mark stamp. It starts at 1, so nodes whose stamp is 0 count as unmarked.
     */
    private int stamp;

    public BroadPhase(Object[] extents, Handler handler) {
        this.proxyPool = new PairRecord[512];
        // 128 edges per axis give two edges for each of the 64 nodes.
        this.sortedEdges = new int[2][128][];
        this.queryResults = new int[64];

        for(int i = 0; i < 128; ++i) {
            int[][] axisEdges = this.sortedEdges[0];
            int[] edge = new int[3];
            MapScreen.clearTriple(edge);
            axisEdges[i] = edge;
            axisEdges = this.sortedEdges[1];
            edge = new int[3];
            MapScreen.clearTriple(edge);
            axisEdges[i] = edge;
        }

        for(int i = 0; i < 64; ++i) {
            this.proxyPool[i] = new PairRecord();
        }

        this.tree = new PairTable();
        PairTable table = this.tree;
        table.grid = this;
        table.callback = handler;
        Object[] extentsCopy = new Object[2];
        MapScreen.copyBounds(extentsCopy, extents);
        this.worldExtents = extentsCopy;
        this.activeCount = 0;
        float[] size = MapScreen.subtractVectors((float[])extents[1], (float[])extents[0]);
        float[] factors = new float[2];
        // Spreads the world size over about 2.1e9 grid units, nearly the whole positive int range.
        // Example: a world 100 wide gives about 2.1e7 units per world unit, so a point 25 in from
        // the left lands near 5.4e8.
        MapScreen.setVector(factors, 2.1474836E9F / size[0], 2.1474836E9F / size[1]);
        this.scale = factors;

        // Free nodes form a linked list through their first slot.
        for(int i = 0; i < 63; ++i) {
            Object[] node = new Object[4];
            MapScreen.initIntPairs(node);
            this.nodes[i] = node;
            ((int[])this.nodes[i][0])[0] = i + 1;
            ((int[])this.nodes[i][2])[0] = 0;
            this.nodes[i][3] = null;
        }

        Object[] lastNode = new Object[4];
        MapScreen.initIntPairs(lastNode);
        this.nodes[63] = lastNode;
        ((int[])this.nodes[63][0])[0] = Integer.MAX_VALUE;
        ((int[])this.nodes[63][2])[0] = 0;
        this.nodes[63][3] = null;
        this.freeHead = 0;
        this.stamp = 1;
        this.queryCount = 0;
    }

    /**
     * True when the pair's grid interval meets the node's edge values on both axes; only strict
     * comparisons reject, so equal values count as touching.
     */
    final boolean overlaps(PointPair pair, Object[] node) {
        for(int axis = 0; axis < 2; ++axis) {
            int[][] edges = this.sortedEdges[axis];
            if (pair.minPoint[axis] > edges[((int[])node[1])[axis]][0]) {
                return false;
            }

            if (pair.maxPoint[axis] < edges[((int[])node[0])[axis]][0]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Takes a node from the free list for shape and inserts its two edges on each axis. Proxies it
     * overlaps on both axes become pairs at once. Returns Integer.MAX_VALUE when all 64 nodes are
     * in use.
     */
    public final int createProxy(Object[] box, Object shape) {
        if (this.freeHead == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        int proxyId = this.freeHead;
        Object[] node = this.nodes[proxyId];
        this.freeHead = ((int[])node[0])[0];
        node[3] = shape;
        // Counts only existing edges, so query searches the array before the new proxy is
        // inserted.
        int edgeCount = 2 * this.activeCount;
        int[] lowerValues = new int[2];
        int[] upperValues = new int[2];
        this.toGridCoords(lowerValues, upperValues, box);
        int[] range = new int[2];

        for(int axis = 0; axis < 2; ++axis) {
            int[][] edges = this.sortedEdges[axis];
            // query returns insertion points for the lower and upper values and marks every
            // existing proxy that overlaps this interval on this axis.
            this.query(range, lowerValues[axis], upperValues[axis], edges, edgeCount, axis);
            int lowerIndex = range[0];
            int upperIndex = range[1];

            // Edges from upperIndex on move up two slots and those in [lowerIndex, upperIndex) up
            // one, copied by value from the top down.
            for(int i = edgeCount - 1; i >= upperIndex; --i) {
                MapScreen.copyTriple(edges[i + 2], edges[i]);
            }

            for(int i = upperIndex - 1; i >= lowerIndex; --i) {
                MapScreen.copyTriple(edges[i + 1], edges[i]);
            }

            // Example: with edgeCount 4 and range [1, 3], edge 3 moves to 5 and edges 2 and 1 move
            // to 3 and 2. That frees slot 1 for the new lower edge and, after the bump, slot 4 for
            // the new upper edge.
            ++upperIndex;
            edges[lowerIndex][0] = lowerValues[axis];
            edges[lowerIndex][1] = proxyId;
            // An edge's third value counts the proxies open just after it. The lower edge inherits
            // its predecessor's count and the loop below adds the new proxy. The upper edge copies
            // its predecessor before that increment, so an upper edge never counts its own proxy.
            edges[lowerIndex][2] = lowerIndex == 0 ? 0 : edges[lowerIndex - 1][2];
            edges[upperIndex][0] = upperValues[axis];
            edges[upperIndex][1] = proxyId;
            edges[upperIndex][2] = edges[upperIndex - 1][2];

            // The new proxy spans its lower edge and every edge between its two.
            for(int i = lowerIndex; i < upperIndex; ++i) {
                ++edges[i][2];
            }

            // Every edge from lowerIndex up may have moved, so each owner's stored index for this
            // axis is rewritten; edges below lowerIndex kept their slots.
            for(int i = lowerIndex; i < edgeCount + 2; ++i) {
                Object[] owner = this.nodes[edges[i][1]];
                if (MapScreen.isLowBitClear(edges[i])) {
                    ((int[])owner[0])[axis] = i;
                } else {
                    ((int[])owner[1])[axis] = i;
                }
            }
        }

        ++this.activeCount;

        // Only nodes marked on both axes were queued, so each pair added here overlaps in x and in
        // y.
        for(int i = 0; i < this.queryCount; ++i) {
            this.tree.addPair(proxyId, this.queryResults[i]);
        }

        this.tree.flush();
        this.queryCount = 0;
        // Advancing the stamp makes this batch's marks stale, so the next query starts unmarked.
        this.advanceStamp();
        return proxyId;
    }

    /**
     * Moves a proxy's edges to the grid values of box, one neighbouring edge at a time. Passing
     * the other side of another proxy's edge adds the pair when the boxes now overlap, or removes
     * it when they overlapped before. The pair table is flushed by the caller.
     */
    public final void moveProxy(int proxyId, Object[] box) {
        Object[] node = this.nodes[proxyId];
        int edgeCount = 2 * this.activeCount;
        PointPair newValues = new PointPair();
        PointPair oldValues = new PointPair();
        this.toGridCoords(newValues.minPoint, newValues.maxPoint, box);

        // Old grid values are read before the edges are overwritten below, because the removal
        // passes test overlap against them.
        for(int axis = 0; axis < 2; ++axis) {
            oldValues.minPoint[axis] = this.sortedEdges[axis][((int[])node[0])[axis]][0];
            oldValues.maxPoint[axis] = this.sortedEdges[axis][((int[])node[1])[axis]][0];
        }

        for(int axis = 0; axis < 2; ++axis) {
            int[][] edges = this.sortedEdges[axis];
            int[] lowerIndices = (int[])node[0];
            int[] upperIndices = (int[])node[1];
            int lowerValue = newValues.minPoint[axis];
            int upperValue = newValues.maxPoint[axis];
            // The signs of the two deltas pick which of the four passes run. A box growing on both
            // sides runs the lower-down and upper-up passes, a shrinking box runs the other two,
            // and an unmoved edge runs none.
            int deltaLower = lowerValue - edges[lowerIndices[axis]][0];
            int deltaUpper = upperValue - edges[upperIndices[axis]][0];
            edges[lowerIndices[axis]][0] = lowerValue;
            edges[upperIndices[axis]][0] = upperValue;

            // Lower edge down: passing an upper edge starts an overlap.
            if (deltaLower < 0) {
                // Stops at slot 0 or at the first neighbour not greater than lowerValue, so an
                // edge with an equal value stays to the left.
                for(int i = lowerIndices[axis]; i > 0 && lowerValue < edges[i - 1][0]; --i) {
                    int[] other = edges[i - 1];
                    Object[] otherNode = this.nodes[other[1]];
                    // Both branches adjust the two swapped edges' open counts so each still counts
                    // the proxies open just after it.
                    ++other[2];
                    if (MapScreen.isLowBitSet(other)) {
                        if (this.overlaps(newValues, otherNode)) {
                            this.tree.addPair(proxyId, other[1]);
                        }

                        ++((int[])otherNode[1])[axis];
                        ++edges[i][2];
                    } else {
                        ++((int[])otherNode[0])[axis];
                        --edges[i][2];
                    }

                    --lowerIndices[axis];
                    // The edge arrays swap references, and the owners' stored indices were already
                    // moved to match.
                    edges[i - 1] = edges[i];
                    edges[i] = other;
                }
            }

            // Upper edge up: passing a lower edge starts an overlap.
            if (deltaUpper > 0) {
                // Uses <=, so the upper edge moves past lower edges with an equal value; touching
                // boxes then count as overlapping, as in overlaps.
                for(int i = upperIndices[axis]; i < edgeCount - 1 && edges[i + 1][0] <= upperValue; ++i) {
                    int[] other = edges[i + 1];
                    Object[] otherNode = this.nodes[other[1]];
                    ++other[2];
                    if (MapScreen.isLowBitClear(other)) {
                        if (this.overlaps(newValues, otherNode)) {
                            this.tree.addPair(proxyId, other[1]);
                        }

                        --((int[])otherNode[0])[axis];
                        ++edges[i][2];
                    } else {
                        --((int[])otherNode[1])[axis];
                        --edges[i][2];
                    }

                    ++upperIndices[axis];
                    edges[i + 1] = edges[i];
                    edges[i] = other;
                }
            }

            // Lower edge up: passing an upper edge ends an overlap.
            if (deltaLower > 0) {
                for(int i = lowerIndices[axis]; i < edgeCount - 1 && edges[i + 1][0] <= lowerValue; ++i) {
                    int[] other = edges[i + 1];
                    Object[] otherNode = this.nodes[other[1]];
                    --other[2];
                    if (MapScreen.isLowBitSet(other)) {
                        // Removal tests oldValues, since a pair can only exist if the boxes
                        // overlapped before this move.
                        if (this.overlaps(oldValues, otherNode)) {
                            this.tree.removePair(proxyId, other[1]);
                        }

                        --((int[])otherNode[1])[axis];
                        --edges[i][2];
                    } else {
                        --((int[])otherNode[0])[axis];
                        ++edges[i][2];
                    }

                    ++lowerIndices[axis];
                    edges[i + 1] = edges[i];
                    edges[i] = other;
                }
            }

            // Upper edge down: passing a lower edge ends an overlap.
            if (deltaUpper < 0) {
                for(int i = upperIndices[axis]; i > 0 && upperValue < edges[i - 1][0]; --i) {
                    int[] other = edges[i - 1];
                    Object[] otherNode = this.nodes[other[1]];
                    --other[2];
                    if (MapScreen.isLowBitClear(other)) {
                        if (this.overlaps(oldValues, otherNode)) {
                            this.tree.removePair(proxyId, other[1]);
                        }

                        ++((int[])otherNode[0])[axis];
                        --edges[i][2];
                    } else {
                        ++((int[])otherNode[1])[axis];
                        ++edges[i][2];
                    }

                    --upperIndices[axis];
                    edges[i - 1] = edges[i];
                    edges[i] = other;
                }
            }
        }
    }

    public final void removeProxy(int proxyId) {
        Object[] node = this.nodes[proxyId];
        int edgeCount = 2 * this.activeCount;

        for(int axis = 0; axis < 2; ++axis) {
            int[][] edges = this.sortedEdges[axis];
            int lowerIndex = ((int[])node[0])[axis];
            int upperIndex = ((int[])node[1])[axis];
            int lowerValue = edges[lowerIndex][0];
            int upperValue = edges[upperIndex][0];
            // Closes the gap left by the lower edge: edges strictly between the two shift down one
            // slot.
            System.arraycopy(this.sortedEdges[axis], lowerIndex + 1, this.sortedEdges[axis], lowerIndex, upperIndex - lowerIndex - 1);

            // Give every shifted slot its own array instead of a shared reference.
            for(int i = 0; i < upperIndex - lowerIndex - 1; ++i) {
                int[][] axisEdges = this.sortedEdges[axis];
                int[] edge = new int[3];
                MapScreen.copyTriple(edge, this.sortedEdges[axis][lowerIndex + i]);
                axisEdges[lowerIndex + i] = edge;
            }

            // Closes the gap left by the upper edge: edges above it shift down two slots.
            System.arraycopy(this.sortedEdges[axis], upperIndex + 1, this.sortedEdges[axis], upperIndex - 1, edgeCount - upperIndex - 1);

            for(int i = 0; i < edgeCount - upperIndex - 1; ++i) {
                int[][] axisEdges = this.sortedEdges[axis];
                int[] edge = new int[3];
                MapScreen.copyTriple(edge, this.sortedEdges[axis][upperIndex - 1 + i]);
                axisEdges[upperIndex - 1 + i] = edge;
            }

            for(int i = lowerIndex; i < edgeCount - 2; ++i) {
                Object[] owner = this.nodes[edges[i][1]];
                if (MapScreen.isLowBitClear(edges[i])) {
                    ((int[])owner[0])[axis] = i;
                } else {
                    ((int[])owner[1])[axis] = i;
                }
            }

            // Edges that lay inside the removed interval no longer count the removed proxy as
            // open.
            for(int i = lowerIndex; i < upperIndex - 1; ++i) {
                --edges[i][2];
            }

            // Runs on the shortened array, so the removed proxy is no longer in it and only other
            // nodes get marked; the returned range is not used.
            this.query(new int[2], lowerValue, upperValue, edges, edgeCount - 2, axis);
        }

        for(int i = 0; i < this.queryCount; ++i) {
            this.tree.removePair(proxyId, this.queryResults[i]);
        }

        this.tree.flush();
        this.queryCount = 0;
        this.advanceStamp();
        // The node's shape and edge indices are cleared, then its first entry is overwritten with
        // the old free head, pushing it onto the free list.
        node[3] = null;
        ((int[])node[0])[0] = Integer.MAX_VALUE;
        ((int[])node[0])[1] = Integer.MAX_VALUE;
        ((int[])node[1])[0] = Integer.MAX_VALUE;
        ((int[])node[1])[1] = Integer.MAX_VALUE;
        ((int[])node[0])[0] = this.freeHead;
        this.freeHead = proxyId;
        --this.activeCount;
    }

    // Lower bounds are stored even and upper bounds odd.
    final void toGridCoords(int[] lower, int[] upper, Object[] box) {
        // Corners are clamped into the world first, so boxes that are partly outside still map
        // into range. The masks make lower values even and upper values odd, so a scaled 2501
        // becomes lower 2500 and a scaled 2500 becomes upper 2501.
        float[] minCorner = MapScreen.clampVector((float[])box[0], (float[])this.worldExtents[0], (float[])this.worldExtents[1]);
        float[] maxCorner = MapScreen.clampVector((float[])box[1], (float[])this.worldExtents[0], (float[])this.worldExtents[1]);
        lower[0] = (int)(this.scale[0] * (minCorner[0] - ((float[])this.worldExtents[0])[0])) & 0x7FFFFFFE;
        upper[0] = (int)(this.scale[0] * (maxCorner[0] - ((float[])this.worldExtents[0])[0])) | 1;
        lower[1] = (int)(this.scale[1] * (minCorner[1] - ((float[])this.worldExtents[0])[1])) & 0x7FFFFFFE;
        upper[1] = (int)(this.scale[1] * (maxCorner[1] - ((float[])this.worldExtents[0])[1])) | 1;
    }

    final void query(int[] range, int lowerValue, int upperValue, int[][] edges, int count, int axis) {
        // start and end are where lowerValue and upperValue would go in the sorted edges; lower
        // edges in [start, end) belong to proxies that begin inside the interval.
        int start = lowerBound(edges, count, lowerValue);
        int end = lowerBound(edges, count, upperValue);

        for(int i = start; i < end; ++i) {
            if (MapScreen.isLowBitClear(edges[i])) {
                this.markOverlap(edges[i][1]);
            }
        }

        // Proxies that began before start but are still open there are found by walking left.
        // edges[start-1][2] says how many are open, so the walk ends once that many are marked.
        // The upper-index check skips proxies that closed before start.
        if (start > 0) {
            int i = start - 1;
            int remaining = edges[i][2];

            while(remaining != 0) {
                if (MapScreen.isLowBitClear(edges[i]) && start <= ((int[])this.nodes[edges[i][1]][1])[axis]) {
                    this.markOverlap(edges[i][1]);
                    --remaining;
                }

                --i;
            }
        }

        range[0] = start;
        range[1] = end;
    }

    /**
     * The first mark in a stamp only records the stamp; a second mark in the same stamp queues the
     * node. queryResults holds 64 entries.
     */
    private void markOverlap(int nodeIndex) {
        Object[] node;
        if (((int[])(node = this.nodes[nodeIndex])[2])[0] < this.stamp) {
            ((int[])node[2])[0] = this.stamp;
        } else {
            this.queryResults[this.queryCount] = nodeIndex;
            ++this.queryCount;
        }
    }

    /**
     * Before the stamp can overflow, every node's stamp is reset to 0 and counting restarts at 1,
     * so an old mark never equals the new stamp.
     */
    final void advanceStamp() {
        if (this.stamp == Integer.MAX_VALUE) {
            for(int i = 0; i < 64; ++i) {
                ((int[])this.nodes[i][2])[0] = 0;
            }

            this.stamp = 1;
        } else {
            ++this.stamp;
        }

    }

    /**
     * Returns an index holding value, or else the first index with a greater value. Example with
     * values {2, 5, 9}: value 6 gives 2, value 5 gives 1 and value 10 gives 3. With duplicates,
     * any matching index may come back.
     */
    private static int lowerBound(int[][] edges, int count, int value) {
        int low = 0;
        int high = count - 1;

        while(low <= high) {
            int middle;
            if (edges[middle = low + high >> 1][0] > value) {
                high = middle - 1;
            } else {
                if (edges[middle][0] >= value) {
                    return middle;
                }

                low = middle + 1;
            }
        }

        return low;
    }

    /**
     * A negative gap on both axes means the box overlaps the extents with some depth, so a box
     * partly outside passes. With extents 0..100, a box 90..110 gives gaps -10 and -110 and is
     * inside; a box 100..120 gives 0 and is not.
     */
    public final boolean isInside(Object[] box) {
        float[] gap = MapScreen.maxVector(MapScreen.subtractVectors((float[])box[0], (float[])this.worldExtents[1]), MapScreen.subtractVectors((float[])this.worldExtents[0], (float[])box[1]));
        return Math.max(gap[0], gap[1]) < 0.0F;
    }
}
