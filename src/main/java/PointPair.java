/**
 * Two 2-element int arrays for a minimum and a maximum point, zeroed.
 */
final class PointPair {
  
  public int[] minPoint;
  
  public int[] maxPoint;

  public PointPair() {
    this.minPoint = new int[2];
    this.maxPoint = new int[2];
  }
}
