/**
 * Plain data holder with a cleared local position and default settings.
 */
public class ShapeSpec {
    public int state = 0;
    public float[] localPosition;
    public float threshold;
    public float density;
    public int step;
    public int mask;

    public ShapeSpec() {
        this.localPosition = new float[2];
        MapScreen.setZero(this.localPosition);
        this.threshold = 0.2f;
        this.density = 0.0f;
        this.step = 1;
        this.mask = 65535;
    }
}
