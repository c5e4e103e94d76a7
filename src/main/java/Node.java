/**
 * Links to left and right nodes, with an anchor and items.
 */
public final class Node {
    public Actor anchor;
    public Node left;
    public Node right;
    public Object[] items;
}
