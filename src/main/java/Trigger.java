/**
 * A skill or attack record from TriggerTable, held in BattleUnit.targets. kind picks the action
 * (BattleUnit.applyStatChange, BattleUnit.setCommand, GameWorld, GameCanvas.tryAttack), spawnType the
 * type of the unit the action sends out (0 for none), and areaWidth and range the area in front of
 * the user (ObjectPool.computeBounds), which is also how far a sent unit may go (moveCount).
 * portrait is the strength of a hit (1000 empties a full health bar) and shadowId its reach in
 * tiles around the hitting unit. delay is the wait in ticks before the slot can be used again,
 * and how long a type 19 unit stays active. spriteIds is the table loadSpriteTable builds the sent
 * unit from, or null for a spawnType that loadSprites knows.
 */
public class Trigger {
    public int kind;
    public int spawnType;
    public int areaWidth;
    public int range;
    public int portrait;
    public int shadowId;
    public int delay;
    public int[][] spriteIds;

    public Trigger(int kind, int spawnType, int areaWidth, int range, int portrait, int shadowId, int delay, int[][] spriteIds) {
        this.kind = kind;
        this.spawnType = spawnType;
        this.areaWidth = areaWidth;
        this.range = range;
        this.portrait = portrait;
        this.shadowId = shadowId;
        this.delay = delay;
        this.spriteIds = spriteIds;
    }
}
