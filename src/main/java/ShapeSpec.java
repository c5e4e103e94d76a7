/**
 * Plain data holder with a cleared local position and default settings.
 */
public class ShapeSpec {
    public int state = 0;
    public float[] localPosition;
    public float friction;
    public float density;
    public int categoryBits;
    public int maskBits;

    public ShapeSpec() {
        this.localPosition = new float[2];
        MapScreen.setZero(this.localPosition);
        this.friction = 0.2f;
        this.density = 0.0f;
        this.categoryBits = 1;
        this.maskBits = 65535;
    }
}
