/**
 * The triggers by skill id. Ids 1 to 10 are the player skills, each of the kind equal to its id
 * (the kinds BattleUnit.applyStatChange gives each player type); id 0 and 7 are empty, so a skill
 * 0 goes to stat slot 0. Ids 11 to 14 are the enemy attacks that BattleUnit.setTarget fixes for
 * types 38, 29, 36 and 40. Types 26, 28, 55 and 56 take portrait and shadowId from ids 8 and 10.
 */
public class TriggerTable {
    // rows are poses 0 (still), 1 (moving) and 2 (ending); columns face up, right and down
    private static final int[][] MISSILE = { { 156, 157, 155 }, { 156, 157, 155 }, { 445, 445, 445 } };
    private static final int[][] BLAST = { { 445, 445, 445 }, { 445, 445, 445 }, { 445, 445, 445 } };

    public static Trigger[] triggers = {
        null,
        new Trigger(1, 0, 1, 1, 500, 0, 10, null),
        new Trigger(2, 19, 0, 0, 1000, 1, 50, null),
        new Trigger(3, 0, 3, 1, 500, 0, 10, null),
        new Trigger(4, 31, 1, 6, 500, 0, 10, MISSILE),
        new Trigger(5, 0, 1, 1, 500, 0, 10, null),
        new Trigger(6, 0, 3, 1, 500, 0, 10, null),
        null,
        new Trigger(8, 22, 1, 5, 250, 0, 10, MISSILE),
        new Trigger(9, 24, 1, 0, 1000, 0, 10, MISSILE),
        new Trigger(10, 0, 0, 0, 1000, 1, 10, null),
        new Trigger(4, 31, 1, 5, 250, 0, 40, MISSILE),
        new Trigger(4, 0, 1, 1, 250, 0, 20, null),
        new Trigger(7, 41, 5, 5, 250, 1, 60, BLAST),
        new Trigger(4, 0, 3, 1, 250, 0, 20, null),
    };
}
