/**
 * Box shape: four corners about the box centre, counter-clockwise from the top right, with the
 * outward unit normal of each edge (edge i runs from vertex i to vertex i + 1). position and
 * rotation hold the box centre and turn in world space.
 */
public final class BoxShape extends Body2 {
    public int vertexCount;
    public float[][] vertices;
    public float[][] normals;
    // Box centre relative to the body's centre of mass, in body space.
    private float[] localCentroid;

    public BoxShape(ShapeSpec spec, Object[] body, float[] centre) {
        super(spec, body);
        // Type 1 picks the box-box contact in PairCallback.
        this.type = 1;
        float[] h = ((BoxSpec)spec).halfExtents;
        this.vertexCount = 4;
        this.vertices = new float[][]{{h[0], h[1]}, {-h[0], h[1]}, {-h[0], -h[1]}, {h[0], -h[1]}};
        this.normals = new float[4][];

        for(int i = 0; i < 4; ++i) {
            this.normals[i] = MapScreen.perpendicular(MapScreen.subtractVectors(this.vertices[i + 1 < 4 ? i + 1 : 0], this.vertices[i]));
            MapScreen.normalize(this.normals[i]);
        }

        this.localCentroid = MapScreen.subtractVectors(spec.localPosition, centre);
        Rotation bodyRotation = (Rotation)body[2];
        this.rotation.setAxes(bodyRotation.xAxis, bodyRotation.yAxis);
        this.position = MapScreen.addVectors((float[])body[8], bodyRotation.multiply(this.localCentroid));
        Object[] box = new Object[2];
        this.computeBounds(box, (float[])body[8], bodyRotation);
        BroadPhase grid = (BroadPhase)((Object[])body[0])[2];
        if (grid.isInside(box)) {
            this.activeHandle = grid.createProxy(box, this);
        }

        // Outside the broad-phase world, or no proxy left: the body is frozen.
        if (this.activeHandle == Integer.MAX_VALUE) {
            MapScreen.freezeBody(body);
        }
    }

    /**
     * Follows the body to its new transform. The proxy covers the boxes at both transforms, so
     * contacts along the whole move are found; a box that leaves the world freezes its body.
     */
    public final void synchronize(float[] firstPosition, Rotation firstTransform, float[] secondPosition, Rotation secondTransform) {
        this.rotation.setAxes(secondTransform.xAxis, secondTransform.yAxis);
        float[] centre = MapScreen.addVectors(secondPosition, secondTransform.multiply(this.localCentroid));
        MapScreen.setVector(this.position, centre[0], centre[1]);
        if (this.activeHandle == Integer.MAX_VALUE) {
            return;
        }

        Object[] first = new Object[2];
        Object[] box = new Object[2];
        this.computeBounds(first, firstPosition, firstTransform);
        this.computeBounds(box, secondPosition, secondTransform);
        box[0] = MapScreen.minVector((float[])first[0], (float[])box[0]);
        box[1] = MapScreen.maxVector((float[])first[1], (float[])box[1]);
        BroadPhase grid = (BroadPhase)((Object[])this.data[0])[2];
        if (grid.isInside(box)) {
            grid.moveProxy(this.activeHandle, box);
        } else {
            MapScreen.freezeBody(this.data);
        }
    }

    /**
     * True when point (world space) lies inside the box or on its edge.
     */
    public final boolean containsPoint(float[] point) {
        float[] local = this.rotation.multiplyTransposed(MapScreen.subtractVectors(point, this.position));

        for(int i = 0; i < this.vertexCount; ++i) {
            if (MapScreen.dot(this.normals[i], MapScreen.subtractVectors(local, this.vertices[i])) > 0.0F) {
                return false;
            }
        }

        return true;
    }

    // World bounding box {lower, upper} of the box when its body's centre of mass is at
    // bodyPosition, turned by bodyRotation. vertices[0] holds the half extents.
    private void computeBounds(Object[] box, float[] bodyPosition, Rotation bodyRotation) {
        float[] centre = MapScreen.addVectors(bodyPosition, bodyRotation.multiply(this.localCentroid));
        float[] half = new Rotation(bodyRotation.xAxis, bodyRotation.yAxis).abs().multiply(this.vertices[0]);
        box[0] = MapScreen.subtractVectors(centre, half);
        box[1] = MapScreen.addVectors(centre, half);
    }
}
