/*
 * Vector subclass that adds the final aliases clear, append and item for removeAllElements,
 * addElement and elementAt.
 */
import java.util.Vector;

public final class ObjectList extends Vector {
  public final void clear() { super.removeAllElements(); }
  
  public final void append(Object item) { super.addElement(item); }
  
  public final Object item(int index) { return super.elementAt(index); }
  
  public final int size() { return super.size(); }
  
  public ObjectList() {}

  public ObjectList(int capacity) { super(capacity); }
}
