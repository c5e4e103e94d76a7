public abstract class Actor {
  public Node velocity = new Node();
  
  public Node acceleration = new Node();
  
  public Body2 startPoint;
  
  public Body2 endPoint;
  
  public float length;
  
  public float minSpeed;
  
  public int flags;
  
  public int nodeState;
  
  public Actor parent;
  
  public Actor sibling;

  public Object[] userData;

  /**
   * Called from the constructor before subclass fields are set. It must return a non-null list.
   */
  public abstract ObjectList buildPath();
  
  public Actor getChild() { return null; }

   public static ObjectList pool;
  
  public Actor(Body2 startPoint, Body2 endPoint) {
    this();
    this.nodeState = 0;
     this.startPoint = startPoint;
    this.endPoint = endPoint;
     this.flags = 0;
    buildPath().clear();
     // Geometric mean of the two radii: radii 4 and 9 give 6.
     this.length = ((float)Math.sqrt(this.startPoint.radius * this.endPoint.radius));
    this.minSpeed = Math.max(0.0F, 0.0F);
     this.parent = (this.sibling = null);
     this.velocity.anchor = (this.velocity.left = this.velocity.right = null);
    this.acceleration.anchor = (this.acceleration.left = this.acceleration.right = null);
     this.velocity.items = (this.acceleration.items = null);
  }
  
   public Actor() {}
  
   public abstract void update();
  
   public static boolean paused;
}
