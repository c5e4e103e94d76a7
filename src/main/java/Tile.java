public final class Tile {
  
  public int flags;
  
  public int next;
  
  public int second;
  
  public int first;
  
  public Object payload;
  
  /**
   * Only bit 0x1 is set here. Bit 0x4 is only read, as the payload mark.
   */
  public final void markQueued() { this.flags |= 1; }
  
  public final boolean isQueued() { return (this.flags & 0x1) == 1; }
  
  public final boolean hasPayload() { return (this.flags & 0x4) == 4; }
}
