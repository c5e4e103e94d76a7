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
    // Slot entries are shared with origin, because arraycopy copies references, not ContactPoint
    // objects.
    System.arraycopy(origin.slots, 0, slots, 0, origin.slots.length);
    this.matrix = MapScreen.copyVector(origin.matrix);
    this.index = origin.index;
  }
}
