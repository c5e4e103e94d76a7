/**
 * 2×2 matrix stored as two column vectors. Provides transform,
 * transpose transform, matrix multiplication and rotation setup.
 */
public final class Rotation {
    public float[] xAxis;
    public float[] yAxis;

    /**
     * Both axes start cleared, so this is the zero matrix, not the identity.
     */
    public Rotation() {
        // Start from two cleared vectors and copy them into the axes
        float[] xPoint = new float[2];
        MapScreen.setZero(xPoint);
        float[] yPoint = new float[2];
        MapScreen.setZero(yPoint);
        this.xAxis = MapScreen.copyVector(xPoint);
        this.yAxis = MapScreen.copyVector(yPoint);
    }

    // Internal constructor: allocate fresh axis vectors
    private Rotation(boolean skipInit) {
        // skipInit is never read; it only tells this constructor apart from the no-argument one.
        this.xAxis = new float[2];
        this.yAxis = new float[2];
    }

    // Construct a rotation matrix from angle (radians)
    public Rotation(float angle) {
        this();
        setAngle(angle);
    }

    // Construct from pre-computed axis vectors
    public Rotation(float[] x, float[] y) {
        this.xAxis = MapScreen.copyVector(x);
        this.yAxis = MapScreen.copyVector(y);
    }

    // Configure as rotation: standard 2D rotation matrix [cos -sin; sin cos]
    public final void setAngle(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        this.xAxis[0] = c;  this.yAxis[0] = -s;
        this.xAxis[1] = s;  this.yAxis[1] = c;
    }

    // Set both axes from input vectors
    public final void setAxes(float[] x, float[] y) {
        // Values are copied, so later changes to x or y do not affect this matrix.
        this.xAxis[0] = x[0];  this.yAxis[0] = y[0];
        this.xAxis[1] = x[1];  this.yAxis[1] = y[1];
    }

    // Apply absolute value to all matrix entries (for AABB approximation)
    public final Rotation abs() {
        this.xAxis[0] = Math.abs(this.xAxis[0]);
        this.yAxis[0] = Math.abs(this.yAxis[0]);
        this.xAxis[1] = Math.abs(this.xAxis[1]);
        this.yAxis[1] = Math.abs(this.yAxis[1]);
        return this;
    }

    // Multiply matrix × vector: result = M * v
    public final float[] multiply(float[] v) {
        float[] result = new float[2];
        float rx = this.xAxis[0] * v[0] + this.yAxis[0] * v[1];
        float ry = this.xAxis[1] * v[0] + this.yAxis[1] * v[1];
        MapScreen.setVector(result, rx, ry);
        return result;
    }

    // Same product as multiply, returned as a newly made vector
    public final float[] rotate(float[] v) {
        float rx = this.xAxis[0] * v[0] + this.yAxis[0] * v[1];
        float ry = this.xAxis[1] * v[0] + this.yAxis[1] * v[1];
        return MapScreen.newVector(rx, ry);
    }

    // Matrix × matrix: each column transformed by this matrix
    public final Rotation multiply(Rotation m) {
        // This matrix is only read, so m may be this same object (squaring).
        Rotation result = new Rotation(true);
        result.setAxes(rotate(m.xAxis), rotate(m.yAxis));
        return result;
    }

    // Inverse transform: multiply by M^T (transpose)
    public final float[] multiplyTransposed(float[] v) {
        float[] result = new float[2];
        float rx = MapScreen.dot(v, this.xAxis);
        float ry = MapScreen.dot(v, this.yAxis);
        MapScreen.setVector(result, rx, ry);
        return result;
    }

    // Transpose product, returned as a newly made vector
    public final float[] inverseTransformVector(float[] v) {
        float rx = MapScreen.dot(v, this.xAxis);
        float ry = MapScreen.dot(v, this.yAxis);
        return MapScreen.newVector(rx, ry);
    }
}
