public final class BoxSpec extends ShapeSpec {
	public float[] halfExtents;

	/**
	 * The half extents start at 1 on both axes.
	 */
	public BoxSpec() {
		state = 1;
		float[] extents = new float[2];
		MapScreen.setVector(extents, 1.0f, 1.0f);
		this.halfExtents = extents;
	}
}
