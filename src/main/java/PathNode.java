/**
 * Nodes form a singly linked chain through next.
 */
public class PathNode {
    public int xPos;
    public int yPos;
    public int index;
    public PathNode next;
    public int flags;
}
