public final class GameState {
  
  private int level;
  
  public Rect stats;
  
  public GameState() {
    this.level = 0;
    this.stats = new Rect();
  }
  
  /**
   * The copy gets its own Rect, built from the origin's.
   */
  public GameState(GameState origin) {
    this.level = origin.level;
    this.stats = new Rect(origin.stats);
  }
}
