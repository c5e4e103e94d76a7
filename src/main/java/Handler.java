/**
 * transform maps two objects to a result. consume takes one and returns nothing.
 */
public abstract class Handler
{
  public abstract Object transform(Object paramObject1, Object paramObject2);

  public abstract void consume(Object paramObject);
}
