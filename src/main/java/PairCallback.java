public final class PairCallback extends Handler {
   public Object[] world;
   private NullContact noResult = new NullContact();

   public final Object transform(Object a, Object b) {
      Body2 bodyA = (Body2)a;
      Body2 bodyB = (Body2)b;
      // Two static bodies, or bodies sharing one data array, never get a join. They get the shared
      // placeholder instead.
      if (MapScreen.isStatic(bodyA.data) && MapScreen.isStatic(bodyB.data)) {
         return this.noResult;
      } else {
         return bodyA.data == bodyB.data ? this.noResult : this.createJoin(bodyA, bodyB);
      }
   }

   public final void consume(Object payload) {
      if (payload != null) {
         Actor contact = (Actor)payload;
         // The placeholder is shared by every pair, so it is never flagged.
         if (contact != this.noResult) {
            contact.nodeState |= 2;
         }
      }
   }

   private Actor createJoin(Body2 bodyA, Body2 bodyB) {
      // When world[8] is set, only bodies whose category and mask bits match are joined.
      if (this.world[8] != null && !MapScreen.shouldCollide(bodyA, bodyB)) {
         return this.noResult;
      } else {
         // A body whose data[5][3] is zero is always passed first.
         if (((float[])bodyB.data[5])[3] == 0.0F) {
            Body2 temp = bodyA;
            bodyA = bodyB;
            bodyB = temp;
         }

         Object[] match;
         // Actor.registryReady guards a one-time registry setup: a single entry keyed (1, 1) with
         // its order flag true.
         if (!Actor.registryReady) {
            Actor.registry = new ObjectList();
            ContactBuilder builder = new ContactBuilder();
            Object[] boxEntry = new Object[3];
            MapScreen.initCounters(boxEntry);
            ((int[])boxEntry[1])[0] = 1;
            ((int[])boxEntry[1])[1] = 1;
            boxEntry[2] = builder;
            ((boolean[])boxEntry[0])[0] = true;
            Actor.registry.append(boxEntry);
            Actor.registryReady = true;
         }

         int typeA = bodyA.type;
         int typeB = bodyB.type;
         match = null;

         // A match needs typeA and typeB in that exact order.
         for (int i = 0; i < Actor.registry.size(); i++) {
            Object[] entry = (Object[])Actor.registry.item(i);
            if (((int[])entry[1])[0] == typeA && ((int[])entry[1])[1] == typeB) {
               match = entry;
               break;
            }
         }

         Actor constraint = null;
         if (match != null) {
            if (((boolean[])match[0])[0]) {
               constraint = ContactBuilder.create(bodyA, bodyB);
            } else {
               constraint = ContactBuilder.create(bodyB, bodyA);

               // Only in the reversed order are the manifold normals flipped.
               for (int i = 0; i < constraint.flags; i++) {
                  MapScreen.negateInPlace(((Frame)constraint.buildPath().item(i)).matrix);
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
            if (this.world[4] != null) {
               ((Actor)this.world[4]).prev = constraint;
            }

            this.world[4] = constraint;
            ((int[])this.world[1])[1]++;
            return constraint;
         }
      }
   }
}
