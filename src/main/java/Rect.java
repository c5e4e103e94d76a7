/** The four int parts of a contact feature id. */
public final class Rect {
    public int referenceEdge;
    public int incidentEdge;
    public int incidentVertex;
    public int flip;

    public Rect() {
        this.flip = 0;
        this.incidentVertex = 0;
        this.incidentEdge = 0;
        this.referenceEdge = 0;
    }

    /**
     * Copies the four parts; later changes to source do not affect this one.
     */
    public Rect(Rect source) {
        this.referenceEdge = source.referenceEdge;
        this.incidentEdge = source.incidentEdge;
        this.incidentVertex = source.incidentVertex;
        this.flip = source.flip;
    }
}
