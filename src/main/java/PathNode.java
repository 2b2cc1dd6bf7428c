/**
 * Nodes form a singly linked chain through parent.
 */
public class PathNode {
    public int x;
    public int y;
    public int cost;
    public int steps;
    public PathNode parent;
}
