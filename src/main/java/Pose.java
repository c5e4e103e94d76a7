public final class Pose {
  
  public float[] values;
  
  public GameState state;

  /**
   * Each pose takes a vector from MapScreen and a fresh level-zero state.
   */
  public Pose() {
    this.values = MapScreen.obtainVector();
     this.state = new GameState();
  }
}
