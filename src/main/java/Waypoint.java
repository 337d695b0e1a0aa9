/**
 * Holds a path node with cell and offset coordinates, a cost and heuristic, and a parent link back
 * along the path; both constructors start heuristic at -1 and parent at null.
 */
public final class Waypoint {
    public int cellX;
    public int cellY;
    public int offsetX;
    public int offsetY;
    public int cost;
    public int x;
    public int y;
    public int heuristic;
    public Waypoint parent;

    public Waypoint() {
        this.heuristic = -1;
        this.x = -1;
        this.y = -1;
        this.parent = null;
    }

    public Waypoint(int x, int y) {
        this.heuristic = -1;
        this.x = x;
        this.y = y;
        this.parent = null;
    }

    public final String toString() {
        // x and y are shifted right by 8, so x = 2560 prints as x:10.
        return "x:" + (this.x >> 8) + " y:" + (this.y >> 8);
    }

    /**
     * Releases the whole ancestor chain recursively, one stack frame per node.
     */
    public final void releaseParent() {
        if (this.parent != null) {
            this.parent.releaseParent();
            this.parent = null;
        }

    }
}
