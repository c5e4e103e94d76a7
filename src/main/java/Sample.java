/**
 * Holds an int face index together with a float separation value.
 */
public final class Sample {
   public int face;
   public float separation;

   Sample() {
   }
}
