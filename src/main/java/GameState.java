/**
 * Pairs a private level with a Rect; copying builds a new Rect.
 */
public final class GameState {
  
  private int level;
  
  public Rect ids;
  
  public GameState() {
    this.level = 0;
    this.ids = new Rect();
  }
  
  public GameState(GameState origin) {
    this.level = origin.level;
    this.ids = new Rect(origin.ids);
  }
}
