public final class Pose {
  
  public float[] vertex;
  
  public GameState feature;

  /**
   * Each pose takes a vector from MapScreen and a fresh level-zero feature id.
   */
  public Pose() {
    this.vertex = MapScreen.obtainVector();
     this.feature = new GameState();
  }
}
