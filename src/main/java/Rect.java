/** Integer rectangle stored as four edges. */
public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
        this.bottom = 0;
        this.right = 0;
        this.top = 0;
        this.left = 0;
    }

    /**
     * Copies the four edges; later changes to copy do not affect this rectangle.
     */
    public Rect(Rect copy) {
        this.left = copy.left;
        this.top = copy.top;
        this.right = copy.right;
        this.bottom = copy.bottom;
    }
}
