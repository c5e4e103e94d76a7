/**
 * Contact that yields nothing: update does nothing, buildPath returns null and getChild returns a
 * new instance.
 */
public final class NullContact extends Actor {
    public final void update() {
    }

    public final Actor getChild() {
        return new NullContact();
    }

    public final ObjectList buildPath() {
        return null;
    }
}
