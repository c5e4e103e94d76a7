public final class PairCallback extends Handler {
   public Object[] world;
   private NullContact noResult = new NullContact();

   public final Object transform(Object a, Object b) {
      Body2 bodyA = (Body2)a;
      Body2 bodyB = (Body2)b;
      Object[] dataA = bodyA.data;
      Object[] dataB = bodyB.data;
      // Two static bodies, or bodies sharing one data array, never get a join. They get the shared
      // placeholder instead.
      if (MapScreen.isStatic(dataA) && MapScreen.isStatic(dataB)) {
         return this.noResult;
      } else {
         return bodyA.data == bodyB.data ? this.noResult : this.createJoin(bodyA, bodyB);
      }
   }

   public final void consume(Object m) {
      if (m != null) {
         Actor c = (Actor)m;
         // The placeholder is shared by every pair, so it is never flagged.
         if (c != this.noResult) {
            c.nodeState |= 2;
         }
      }
   }

   private Actor createJoin(Body2 bodyA, Body2 bodyB) {
      // When world[8] is set, only bodies whose category and mask bits match are joined.
      if (this.world[8] != null && !MapScreen.shouldCollide(bodyA, bodyB)) {
         return this.noResult;
      } else {
         Object[] dataB = bodyB.data;
         // A body whose dataB[5][3] is zero is always passed first.
         if (((float[])dataB[5])[3] == 0.0F) {
            Body2 temp = bodyA;
            bodyA = bodyB;
            bodyB = temp;
         }

         Object[] joinSlots;
         // Actor.paused guards a one-time pool setup: a single entry keyed (1, 1) with its order
         // flag true.
         if (!Actor.paused) {
            Actor.pool = new ObjectList();
            ContactBuilder c = new ContactBuilder();
            Object[] staticJoin = new Object[3];
            MapScreen.initCounters(staticJoin);
            ((int[])staticJoin[1])[0] = 1;
            ((int[])staticJoin[1])[1] = 1;
            staticJoin[2] = c;
            ((boolean[])staticJoin[0])[0] = true;
            Actor.pool.append(staticJoin);
            Actor.paused = true;
         }

         int slotA = bodyA.slotIndex;
         int slotB = bodyB.slotIndex;
         joinSlots = null;

         // A match needs slotA and slotB in that exact order.
         for (int i = 0; i < Actor.pool.size(); i++) {
            Object[] staticSlots = (Object[])Actor.pool.item(i);
            if (((int[])staticSlots[1])[0] == slotA && ((int[])staticSlots[1])[1] == slotB) {
               joinSlots = staticSlots;
               break;
            }
         }

         Actor constraint = null;
         if (joinSlots != null) {
            if (((boolean[])joinSlots[0])[0]) {
               constraint = ContactBuilder.create(bodyA, bodyB);
            } else {
               constraint = ContactBuilder.create(bodyB, bodyA);

               // Only in the reversed order are the manifold normals flipped.
               for (int ix = 0; ix < constraint.flags; ix++) {
                  MapScreen.negateInPlace(((Frame)constraint.buildPath().item(ix)).matrix);
               }
            }
         }

         if (constraint == null) {
            return this.noResult;
         } else {
            // Pushes the new join onto the front of the list at world[4], linked by next
            // forward and prev back.
            constraint.prev = null;
            constraint.next = (Actor)this.world[4];
            if ((Actor)this.world[4] != null) {
               ((Actor)this.world[4]).prev = constraint;
            }

            this.world[4] = constraint;
            ((int[])this.world[1])[1]++;
            return constraint;
         }
      }
   }
}
