/**
 * Tracks unordered pairs of integer ids in a 512-bucket hash table backed by a fixed pool of Tile
 * entries, and defers the real work to flush. addPair and removePair only update an entry's flags
 * and record it once in the pending array. flush then walks those records: it asks
 * callback.transform for a payload for each live pair that lacks one, passes a removed pair's
 * payload to callback.consume, and finally unlinks the removed entries. The ids index grid.nodes,
 * and element 3 of those nodes goes to the callback, so grid and callback must be set before flush
 * runs.
 */
public final class PairTable {
   /**
    * Fixed pool of 512 entries. Unused ones form a free list threaded through next, and
    * Integer.MAX_VALUE ends every chain.
    */
   private Tile[] entries;
   private int count;
   private int[] buckets;
   public BroadPhase grid;
   public Handler callback;
   private int freeHead;
   /**
    * While its queued mark is set, a pair is recorded here only once; flush also reuses the front
    * of this array to list removals.
    */
   private PairRecord[] pending;
   private int pendingCount;

   public PairTable() {
      this.entries = new Tile[512];
      this.buckets = new int[512];
      this.pending = new PairRecord[512];

      for (int i = 0; i < 512; i++) {
         // Integer.MAX_VALUE marks an empty bucket, the same value that ends each chain.
         this.buckets[i] = Integer.MAX_VALUE;
      }

      this.freeHead = 0;

      for (int i = 0; i < 512; i++) {
         this.entries[i] = new Tile();
         this.entries[i].first = Integer.MAX_VALUE;
         this.entries[i].second = Integer.MAX_VALUE;
         this.entries[i].payload = null;
         this.entries[i].flags = 0;
         this.entries[i].next = i + 1;
         this.pending[i] = new PairRecord();
      }

      // The last slot ends the free list, so slots 0 to 511 chain in order starting from freeHead
      // 0.
      this.entries[511].next = Integer.MAX_VALUE;
      this.count = 0;
   }

   public final void addPair(int a, int b) {
      // Pairs are stored with the smaller id first, so addPair(7, 3) and addPair(3, 7) reach the
      // same entry {3, 7}.
      if (a > b) {
         int t = a;
         a = b;
         b = t;
      }

      int bucketIndex = hash(a, b) & 511;
      Tile entry = this.findEntry(a, b, bucketIndex);
      Tile e;
      if (entry != null) {
         e = entry;
      } else {
         // Take the next slot from the free list and link it into the bucket chain
         int slot = this.freeHead;
         Tile allocated = this.entries[slot];
         this.freeHead = allocated.next;
         allocated.first = a;
         allocated.second = b;
         allocated.flags = 0;
         allocated.payload = null;
         allocated.next = this.buckets[bucketIndex];
         this.buckets[bucketIndex] = slot;
         this.count++;
         e = allocated;
      }

      if (!e.isQueued()) {
         e.markQueued();
         this.pending[this.pendingCount].first = e.first;
         this.pending[this.pendingCount].second = e.second;
         this.pendingCount++;
      }

      // Clearing bit value 2 means a pair that is removed and then re-added before the next flush
      // survives that flush.
      e.flags &= -3;
   }

   public final void removePair(int a, int b) {
      Tile entry = this.lookup(a, b);
      if (entry != null) {
         if (!entry.isQueued()) {
            entry.markQueued();
            this.pending[this.pendingCount].first = entry.first;
            this.pending[this.pendingCount].second = entry.second;
            this.pendingCount++;
         }

         // The entry stays linked until flush, and this bit is what makes flush free it.
         entry.flags |= 2;
      }
   }

   public final void flush() {
      int removalCount = 0;
      Object[][] nodes = this.grid.nodes;

      for (int i = 0; i < this.pendingCount; i++) {
         Tile entry = this.lookup(this.pending[i].first, this.pending[i].second);
         // This clears only the lowest bit and keeps the removal bit that is read just below.
         entry.flags &= -2;
         Object[] proxyA = nodes[entry.first];
         Object[] proxyB = nodes[entry.second];
         boolean removed = (entry.flags & 2) == 2;
         if (removed) {
            if (entry.hasPayload()) {
               // The payload is handed to the callback before the unlink below sets it to null.
               this.callback.consume(entry.payload);
            }

            // removalCount never exceeds i, so this overwrites only records that this loop has
            // already processed.
            this.pending[removalCount].first = entry.first;
            this.pending[removalCount].second = entry.second;
            removalCount++;
         } else if (!entry.hasPayload()) {
            // The callback receives element 3 of each proxy node, and bit value 4 is set alongside
            // the new payload.
            entry.payload = this.callback.transform(proxyA[3], proxyB[3]);
            entry.flags |= 4;
         }
      }

      for (int i = 0; i < removalCount; i++) {
         int a = this.pending[i].first;
         int b = this.pending[i].second;
         if (a > b) {
            int t = a;
            a = b;
            b = t;
         }

         // Each recorded removal is put back in order and then searched for along its bucket
         // chain.
         int bucketIndex = hash(a, b) & 511;
         int current = this.buckets[bucketIndex];
         boolean isHead = true;
         int previous = 0;

         // Unlink the matching entry from its bucket chain and return it to the free list
         while (current != Integer.MAX_VALUE) {
            if (!matches(this.entries[current], a, b)) {
               previous = current;
               current = this.entries[current].next;
               isHead = false;
               continue;
            }

            int toRemove = current;
            if (isHead) {
               // When the match is the chain head, the bucket is pointed straight past it.
               this.buckets[bucketIndex] = this.entries[this.buckets[bucketIndex]].next;
            } else {
               this.entries[previous].next = this.entries[current].next;
            }

            Tile e = this.entries[toRemove];
            // The freed slot goes to the front of the free list and is reset to the empty state
            // the constructor gives it.
            e.next = this.freeHead;
            e.first = Integer.MAX_VALUE;
            e.second = Integer.MAX_VALUE;
            e.payload = null;
            e.flags = 0;
            this.freeHead = toRemove;
            this.count--;
            break;
         }
      }

      // Resetting the count lets the next round fill pending again from index zero.
      this.pendingCount = 0;
   }

   private Tile findEntry(int a, int b, int bucketIndex) {
      int index = this.buckets[bucketIndex];

      while (index != Integer.MAX_VALUE && !matches(this.entries[index], a, b)) {
         index = this.entries[index].next;
      }

      return index == Integer.MAX_VALUE ? null : this.entries[index];
   }

   private Tile lookup(int a, int b) {
      if (a > b) {
         int t = a;
         a = b;
         b = t;
      }

      int bucketIndex = hash(a, b) & 511;
      return this.findEntry(a, b, bucketIndex);
   }

   // Integer mixing hash of the ordered pair
   private static int hash(int low, int high) {
      // Packs low into the lower 16 bits and high above them, then mixes; callers keep only the
      // low nine bits through & 511.
      int c = low | high << 16;
      c = ~c + (c << 15);
      c ^= c >>> 12;
      c += c << 2;
      c ^= c >>> 4;
      c *= 2057;
      return c ^ c >>> 16;
   }

   private static boolean matches(Tile t, int a, int b) {
      return t.first == a && t.second == b;
   }
}
