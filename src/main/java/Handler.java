/**
 * Abstract callback: combines two objects into one, and consumes payloads.
 */
public abstract class Handler
{
  public abstract Object transform(Object first, Object second);

  public abstract void consume(Object payload);
}
