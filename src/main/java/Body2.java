/**
 * Base of a collision shape. It holds friction and filter bits copied from a ShapeSpec, a
 * position, a rotation and a broad-phase proxy handle in which Integer.MAX_VALUE means no proxy.
 * data[0] must be an Object[] whose slot 2 is the BroadPhase holding the proxy. unlockQuietly and
 * destroy both remove the proxy there and reset the handle, so repeated calls do nothing.
 */
public abstract class Body2 {
    private static int instanceCount = 0;
    public int type;
    public Object[] data;
    public float[] position;
    public Rotation rotation;
    public float friction;
    public Body2 next;
    public float elapsed;
    public int activeHandle;
    public int categoryBits;
    public int maskBits;

    public Body2(ShapeSpec spec, Object[] data) {
        this.friction = spec.friction;
        this.data = data;
        float[] origin = new float[2];
        MapScreen.setZero(origin);
        this.position = origin;
        this.rotation = new Rotation();
        // Starts with no proxy. BroadPhase.createProxy also returns Integer.MAX_VALUE when all
        // nodes are used, so storing a failed result keeps the shape proxy-less.
        this.activeHandle = Integer.MAX_VALUE;
        ++instanceCount;
        this.elapsed = 0.0F;
        this.categoryBits = spec.categoryBits;
        this.maskBits = spec.maskBits;
    }

    public final Object[] getBody() {
        return this.data;
    }

    public abstract void synchronize(float[] firstPosition, Rotation firstTransform, float[] secondPosition, Rotation secondTransform);

    public static Body2 create(ShapeSpec spec, Object[] data, float[] centre) {
        // Only state 1 yields a shape, a BoxShape; any other state returns null.
        return spec.state == 1 ? new BoxShape(spec, data, centre) : null;
    }

    // Removes the broad-phase proxy and resets the handle, so a later destroy removes nothing.
    public final void unlockQuietly() {
        if (this.activeHandle != Integer.MAX_VALUE) {
            ((BroadPhase)((Object[])this.data[0])[2]).removeProxy(this.activeHandle);
            this.activeHandle = Integer.MAX_VALUE;
        }

    }

    public final void destroy() {
        if (this.activeHandle != Integer.MAX_VALUE) {
            ((BroadPhase)((Object[])this.data[0])[2]).removeProxy(this.activeHandle);
            this.activeHandle = Integer.MAX_VALUE;
        }

    }
}
