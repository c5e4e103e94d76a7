public final class ScaleVector extends Body {
	public float[] scale;

	/**
	 * The scale starts at 1 on both axes, which is the identity.
	 */
	public ScaleVector() {
		state = 1;
		float[] scale = new float[2];
		MapScreen.setVector(scale, 1.0f, 1.0f);
		this.scale = scale;
	}
}
