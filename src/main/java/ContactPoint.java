/**
 * One contact point: its world position, its separation from the reference face, normal and
 * tangent impulses kept across steps, and the feature ids that match points between steps. The
 * copy constructor builds its vector with copyVector and its feature with the GameState copy
 * constructor.
 */
public final class ContactPoint {
    public float[] position;
    public float separation;
    public float normalImpulse;
    public float tangentImpulse;
    public GameState feature;

    public ContactPoint() {
        float[] origin = new float[2];
        MapScreen.setZero(origin);
        this.position = origin;
        this.tangentImpulse = 0.0F;
        this.normalImpulse = 0.0F;
        this.separation = 0.0F;
        this.feature = new GameState();
    }

    public ContactPoint(ContactPoint other) {
        this.position = MapScreen.copyVector(other.position);
        this.separation = other.separation;
        this.normalImpulse = other.normalImpulse;
        this.tangentImpulse = other.tangentImpulse;
        this.feature = new GameState(other.feature);
    }
}
