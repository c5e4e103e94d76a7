/**
 * Holds two contact points, a vector taken from MapScreen, and an index. The copy constructor
 * copies each point, and copies the vector through MapScreen.copyVector.
 */
public final class Frame {
  
  public ContactPoint[] slots = new ContactPoint[2];
  
  public float[] matrix;
  public int index;

  public Frame() {
    for (int i = 0; i < 2; i++) this.slots[i] = new ContactPoint();
    matrix = MapScreen.obtainVector();
    this.index = 0;
  }
  
  public Frame(Frame origin) {
    for (int i = 0; i < 2; i++) this.slots[i] = new ContactPoint(origin.slots[i]);
    this.matrix = MapScreen.copyVector(origin.matrix);
    this.index = origin.index;
  }
}
