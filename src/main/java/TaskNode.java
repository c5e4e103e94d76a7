/**
 * One slot of TaskQueue: a linked entry (next is the index of the following slot, -1 ends the
 * list) that, when ready, yields a result when run. GameView keeps 30 slots and empties them on
 * every scene entry.
 */
public final class TaskNode {
    public int next = -1;
    public boolean ready;
    public int result = -1;

    /**
     * Returns the stored result; -1 and -2 tell TaskQueue.findReady to go on to the next slot.
     */
    public int run() {
        return this.result;
    }
}
