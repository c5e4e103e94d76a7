public final class Tile {
  
  public int flags;
  
  public int row;
  
  public int col;
  
  public int priority;
  
  public Object payload;
  
  /**
   * Only bit 0x1 is set here. Bit 0x4 is only read, as the lock.
   */
  public final void markSelected() { this.flags |= 1; }
  
  public final boolean isSelected() { return (this.flags & 0x1) == 1; }
  
  public final boolean isLocked() { return (this.flags & 0x4) == 4; }
}
