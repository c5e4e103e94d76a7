/**
 * Abstract contact between two bodies. The constructor binds both bodies, combines their
 * frictions, zeroes restitution and flags, clears the list that buildPath returns, and unlinks
 * both nodes and the actor's own prev and next links. Subclasses supply buildPath and update.
 */
public abstract class Actor {
  public ContactLink node1 = new ContactLink();
  
  public ContactLink node2 = new ContactLink();
  
  public Body2 shape1;
  
  public Body2 shape2;
  
  public float friction;
  
  public float restitution;
  
  public int flags;
  
  public int nodeState;
  
  public Actor prev;
  
  public Actor next;

  public Object[] userData;

  public abstract ObjectList buildPath();
  
  public Actor getChild() { return null; }

   public static ObjectList registry;
  
  public Actor(Body2 shape1, Body2 shape2) {
    this();
    this.nodeState = 0;
     this.shape1 = shape1;
    this.shape2 = shape2;
     this.flags = 0;
    // buildPath is abstract and runs inside this constructor, so a subclass's own fields still
    // hold their default values when it is called here.
    buildPath().clear();
     // Geometric mean of the two frictions: 4 and 9 give 6.
     this.friction = ((float)Math.sqrt(this.shape1.friction * this.shape2.friction));
    this.restitution = Math.max(0.0F, 0.0F);
     this.prev = (this.next = null);
     this.node1.contact = null; this.node1.prev = (this.node1.next = null);
    this.node2.contact = null; this.node2.prev = (this.node2.next = null);
     this.node1.other = (this.node2.other = null);
  }
  
   public Actor() {}
  
   public abstract void update();
  
   public static boolean registryReady;
}
