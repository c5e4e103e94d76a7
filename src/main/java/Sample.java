public final class Sample {
   public int index;
   public float weight;

   /**
    * Package-private, so only this package creates samples.
    */
   Sample() {
   }
}
