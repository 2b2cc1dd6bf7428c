/**
 * Teams, the speeds of the units GameCanvas.spawnEffect sends out, and the layer and region tables
 * that MapViewport reads by GameCanvas2.currentMapIndex. A unit's team is BattleUnit.team.
 */
public class Battle {
    /**
     * The players' team, which every unit has when its map entry gives none. ActionQueue moves a
     * type 36 unit to it once.
     */
    public static final int battleStamp = 0;
    // the team of a missile sent at an explicit target: the enemies' team
    public static final int defaultTeam = 1;
    // speeds in pixels per tick, as BattleUnit.level
    public static final int projectileSpeed = 4;
    public static final int chaserSpeed = 2;
    // the follow-ups that flag-0x100 units may spawn in one level (Settings.spawnCount)
    public static final int followUps = 3;
    /**
     * Per map (up to 100). mapLayers: the number n of each extra layer's map "/<map>_<n>.map".
     * regionLayers: per scroll region, the indices in mapLayers of the layers it draws, the first
     * through the buffer. regionBounds and regionTriggers: per region x, y, width, height in
     * pixels, the area its layers scroll over and the box that selects it when the view overlaps
     * it. Map 0: one layer, "/0_1.map", behind the whole 16x16 level while the view overlaps the
     * level's right four columns.
     */
    public static final int[][] mapLayers = new int[100][0];
    public static final int[][][] regionLayers = new int[100][][];
    public static final int[][] regionBounds = new int[100][];
    public static final int[][] regionTriggers = new int[100][];

    static {
        mapLayers[0] = new int[] {1};
        regionLayers[0] = new int[][] {{0}};
        regionBounds[0] = new int[] {0, 0, 256, 256};
        regionTriggers[0] = new int[] {192, 0, 64, 256};
    }

    public static boolean isEnemy(int team, int otherTeam) {
        return team != otherTeam;
    }
}
