/**
 * 2×2 matrix stored as two column vectors. Provides transform,
 * transpose transform, matrix multiplication and rotation setup.
 */
public final class Matrix2 {
    public float[] xAxis;
    public float[] yAxis;

    /**
     * Both axes start cleared, so this is the zero matrix, not the identity.
     */
    public Matrix2() {
        // Start from two cleared vectors and copy them into the axes
        float[] xPoint = new float[2];
        MapScreen.clear(xPoint);
        float[] yPoint = new float[2];
        MapScreen.clear(yPoint);
        this.xAxis = MapScreen.copy(xPoint);
        this.yAxis = MapScreen.copy(yPoint);
    }

    // Internal constructor: allocate fresh axis vectors
    private Matrix2(boolean skipInit) {
        // skipInit is never read; it only tells this constructor apart from the no-argument one.
        this.xAxis = MapScreen.allocVector();
        this.yAxis = MapScreen.allocVector();
    }

    // Construct a rotation matrix from angle (radians)
    public Matrix2(float rotation) {
        this();
        setRotation(rotation);
    }

    // Construct from pre-computed axis vectors
    public Matrix2(float[] x, float[] y) {
        this.xAxis = MapScreen.copy(x);
        this.yAxis = MapScreen.copy(y);
    }

    // Configure as rotation: standard 2D rotation matrix [cos -sin; sin cos]
    public final void setRotation(float angle) {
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
    public final Matrix2 abs() {
        this.xAxis[0] = Math.abs(this.xAxis[0]);
        this.yAxis[0] = Math.abs(this.yAxis[0]);
        this.xAxis[1] = Math.abs(this.xAxis[1]);
        this.yAxis[1] = Math.abs(this.yAxis[1]);
        return this;
    }

    // Multiply matrix × vector: result = M * v
    public final float[] transform(float[] v) {
        float[] result = new float[2];
        float rx = this.xAxis[0] * v[0] + this.yAxis[0] * v[1];
        float ry = this.xAxis[1] * v[0] + this.yAxis[1] * v[1];
        MapScreen.set(result, rx, ry);
        return result;
    }

    // Same product as transform, returned as a newly made vector
    public final float[] transformVector(float[] v) {
        float rx = this.xAxis[0] * v[0] + this.yAxis[0] * v[1];
        float ry = this.xAxis[1] * v[0] + this.yAxis[1] * v[1];
        return MapScreen.makeVector(rx, ry);
    }

    // Matrix × matrix: each column transformed by this matrix
    public final Matrix2 multiply(Matrix2 m) {
        // This matrix is only read, so m may be this same object (squaring).
        Matrix2 result = new Matrix2(true);
        float[] tempX = transformVector(m.xAxis);
        float[] tempY = transformVector(m.yAxis);
        result.setAxes(tempX, tempY);
        return result;
    }

    // Inverse transform: multiply by M^T (transpose)
    public final float[] inverseTransform(float[] v) {
        float[] result = new float[2];
        float rx = MapScreen.dot(v, this.xAxis);
        float ry = MapScreen.dot(v, this.yAxis);
        MapScreen.set(result, rx, ry);
        return result;
    }

    // Transpose product, returned as a newly made vector
    public final float[] inverseTransformVector(float[] v) {
        float rx = MapScreen.dot(v, this.xAxis);
        float ry = MapScreen.dot(v, this.yAxis);
        return MapScreen.makeVector(rx, ry);
    }
}
