/**
 * Teams, the speeds of the units GameCanvas.spawnEffect sends out, and the layer and region tables
 * that MapViewport reads by GameCanvas2.currentMapIndex. A unit's team is its cooldown field.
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
    public static final int projectileAttack = 4;
    public static final int chaserAttack = 2;
    // the follow-ups that flag-0x100 units may spawn in one level (Settings.spawnCount)
    public static final int followUps = 3;
    /**
     * Per map (up to 100): no map has extra layers or scroll regions, so every map draws its own
     * tiles only (MapViewport.findRegionAt finds no region).
     */
    public static final int[][] mapLayers = new int[100][0];
    public static final int[][][] regionLayers = new int[100][][];
    public static final int[][] regionBounds = new int[100][];
    public static final int[][] regionTriggers = new int[100][];

    public static boolean isEnemy(int team, int otherTeam) {
        return team != otherTeam;
    }
}
