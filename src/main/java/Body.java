/**
 * Plain data holder with a cleared origin vector and default settings.
 */
public class Body {
    public int state = 0;
    public float[] origin;
    public float threshold;
    public float offset;
    public int step;
    public int mask;

    public Body() {
        this.origin = new float[2];
        MapScreen.clear(this.origin);
        this.threshold = 0.2f;
        this.offset = 0.0f;
        this.step = 1;
        this.mask = 65535;
    }
}
