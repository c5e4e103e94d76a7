/**
 * Shape tied to a broad-phase proxy; activeHandle is Integer.MAX_VALUE while no proxy is held.
 */
public abstract class Body2 {
    private static int instanceCount = 0;
    public int slotIndex;
    public Object[] data;
    public float[] position;
    public Matrix2 transform;
    public float radius;
    public Body2 next;
    public float elapsed;
    public int activeHandle;
    public int startIndex;
    public int endIndex;

    public Body2(Body body, Object[] data) {
        MapScreen.zeroVector(new float[2]);
        this.radius = body.threshold;
        this.data = data;
        float[] origin = new float[2];
        MapScreen.zeroVector(origin);
        this.position = origin;
        this.transform = new Matrix2();
        this.activeHandle = Integer.MAX_VALUE;
        ++instanceCount;
        this.elapsed = 0.0F;
        this.startIndex = body.step;
        this.endIndex = body.mask;
    }

    public final Object[] getData() {
        return this.data;
    }

    public abstract void step(float[] firstPosition, Matrix2 firstTransform, float[] secondPosition, Matrix2 secondTransform);

    public static Body2 create(Body body, Object[] data, float[] vertices) {
        // Only state 1 yields a shape, a Polygon; any other state returns null.
        return body.state == 1 ? new Polygon(body, data, vertices) : null;
    }

    // Removes the broad-phase proxy but keeps the handle.
    public final void unlockQuietly() {
        // The handle is left set, so a later release calls removeProxy with it again.
        if (this.activeHandle != Integer.MAX_VALUE) {
            ((BroadPhase)((Object[])this.data[0])[2]).removeProxy(this.activeHandle);
        }

    }

    /**
     * Resets the handle after removal, so repeated calls remove the proxy only once.
     */
    public final void release() {
        if (this.activeHandle != Integer.MAX_VALUE) {
            ((BroadPhase)((Object[])this.data[0])[2]).removeProxy(this.activeHandle);
            this.activeHandle = Integer.MAX_VALUE;
        }

    }
}
