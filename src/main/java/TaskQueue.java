/**
 * Walks ready nodes from head and returns the first run result other than -1 or -2; failing that,
 * the last result, or -1 when none was ready.
 */
public final class TaskQueue {
    static TaskNode[] nodes;
    static int head;

    public static int findReady(int x, int y) {
        int result = -1;

        for(int index = head; index != -1; index = nodes[index].next) {
            if (nodes[index].ready && (result = nodes[index].run()) != -1 && result != -2) {
                return result;
            }
        }

        return result;
    }
}
