/**
 * Grid path search that always expands the node selected by findCheapest. It reuses four PathNode
 * objects as scratch space for neighbours.
 */
public class PathFinder {
   /**
    * Gives the grid size that bounds neighbours and the tile tags tested against blockMask.
    */
   private TileMap map;
   /**
    * findPath stores the goal here before building any node, because makeNode and addNeighbors
    * read it for the distance estimate.
    */
   private int goalX;
   private int goalY;
   private SlotTable openSet;
   /**
    * Four scratch nodes: makeNode reuses slot 0, and addNeighbors overwrites slots 0 to 3 on every
    * expansion.
    */
   private PathNode[] nodes;

   public PathFinder(TileMap map) {
      this.map = map;
      this.openSet = new SlotTable();
      this.nodes = new PathNode[4];

      for(int i = 0; i < 4; ++i) {
         this.nodes[i] = new PathNode();
      }

   }

   /**
    * Returns the tiles from start to target, excluding the start, or null when the open set runs
    * out first. The target tile is accepted even if its tag matches blockMask, while any other
    * tile with a tag bit in blockMask is skipped. When start equals target, the result is an empty
    * array.
    */
   public int[][] findPath(int startX, int startY, int targetX, int targetY, int blockMask) {
      int[][] path = null;
      this.goalX = targetX;
      this.goalY = targetY;
      this.openSet.clear();
      this.openSet.add(this.makeNode(startX, startY));

      while(this.openSet.hasEntries()) {
         int index = this.openSet.findCheapest();
         PathNode node = this.openSet.get(index);
         if (node == null) {
            break;
         }

         this.openSet.removeAt(index);
         if (node.x == targetX && node.y == targetY) {
            path = this.buildPath(node);
            break;
         }

         // Neighbours are visited from the last filled scratch slot down. A candidate that the
         // first lookup finds is skipped. When the second lookup finds a match with a higher cost,
         // the match takes the candidate's cost, steps and parent; otherwise the candidate goes
         // into the open set.
         for(int i = this.addNeighbors(node) - 1; i >= 0; --i) {
            PathNode candidate = this.nodes[i];
            if (this.openSet.find(candidate, false) == null && (candidate.x == targetX && candidate.y == targetY || (blockMask & this.map.getTileTag(candidate.x, candidate.y)) == 0)) {
               PathNode match = this.openSet.find(candidate, true);
               if (match != null) {
                  if (candidate.cost < match.cost) {
                     match.cost = candidate.cost;
                     match.steps = candidate.steps;
                     match.parent = candidate.parent;
                  }
               } else {
                  this.openSet.add(candidate);
               }
            }
         }
      }

      return path;
   }

   private PathNode makeNode(int x, int y) {
      this.nodes[0].x = x;
      this.nodes[0].y = y;
      this.nodes[0].steps = 0;
      // The start node's cost is its Manhattan distance to the goal with no steps yet: start (1,4)
      // with goal (5,2) gives 4 + 2 = 6.
      this.nodes[0].cost = x - this.goalX < 0 ? this.goalX - x : x - this.goalX;
      this.nodes[0].cost += y - this.goalY < 0 ? this.goalY - y : y - this.goalY;
      this.nodes[0].parent = null;
      return this.nodes[0];
   }

   /**
    * Fills scratch slots with the in-bounds neighbours in the order x-1, y-1, x+1, y+1 and returns
    * how many it filled: 2 at a grid corner and 4 inside. Each cost is the steps so far plus the
    * Manhattan distance to the goal.
    */
   private int addNeighbors(PathNode node) {
      int count = 0;
      if (node.x > 0) {
         this.nodes[count].x = node.x - 1;
         this.nodes[count].y = node.y;
         this.nodes[count].steps = node.steps + 1;
         this.nodes[count].cost = this.nodes[count].steps;
         this.nodes[count].cost += this.nodes[count].x - this.goalX < 0 ? this.goalX - this.nodes[count].x : this.nodes[count].x - this.goalX;
         this.nodes[count].cost = this.nodes[count].cost + (this.nodes[count].y - this.goalY < 0 ? this.goalY - this.nodes[count].y : this.nodes[count].y - this.goalY);
         this.nodes[count].parent = node;
         ++count;
      }

      if (node.y > 0) {
         this.nodes[count].x = node.x;
         this.nodes[count].y = node.y - 1;
         this.nodes[count].steps = node.steps + 1;
         this.nodes[count].cost = this.nodes[count].steps;
         this.nodes[count].cost += this.nodes[count].x - this.goalX < 0 ? this.goalX - this.nodes[count].x : this.nodes[count].x - this.goalX;
         this.nodes[count].cost = this.nodes[count].cost + (this.nodes[count].y - this.goalY < 0 ? this.goalY - this.nodes[count].y : this.nodes[count].y - this.goalY);
         this.nodes[count].parent = node;
         ++count;
      }

      if (node.x < this.map.getWidth() - 1) {
         this.nodes[count].x = node.x + 1;
         this.nodes[count].y = node.y;
         this.nodes[count].steps = node.steps + 1;
         this.nodes[count].cost = this.nodes[count].steps;
         this.nodes[count].cost += this.nodes[count].x - this.goalX < 0 ? this.goalX - this.nodes[count].x : this.nodes[count].x - this.goalX;
         this.nodes[count].cost = this.nodes[count].cost + (this.nodes[count].y - this.goalY < 0 ? this.goalY - this.nodes[count].y : this.nodes[count].y - this.goalY);
         this.nodes[count].parent = node;
         ++count;
      }

      if (node.y < this.map.getHeight() - 1) {
         this.nodes[count].x = node.x;
         this.nodes[count].y = node.y + 1;
         this.nodes[count].steps = node.steps + 1;
         this.nodes[count].cost = this.nodes[count].steps;
         this.nodes[count].cost += this.nodes[count].x - this.goalX < 0 ? this.goalX - this.nodes[count].x : this.nodes[count].x - this.goalX;
         this.nodes[count].cost = this.nodes[count].cost + (this.nodes[count].y - this.goalY < 0 ? this.goalY - this.nodes[count].y : this.nodes[count].y - this.goalY);
         this.nodes[count].parent = node;
         ++count;
      }

      return count;
   }

   /**
    * The path length equals the goal node's steps, and parents are followed backwards to fill the
    * array from the end, so the start node itself is never stored. Reaching (2,0) from (0,0)
    * through (1,0) gives steps 2 and the path {{1,0},{2,0}}.
    */
   private int[][] buildPath(PathNode node) {
      int[][] path = new int[node.steps][2];

      for(int i = node.steps - 1; i >= 0; --i) {
         path[i][0] = node.x;
         path[i][1] = node.y;
         node = node.parent;
      }

      return path;
   }
}
