/**
 * Holds the state of one unit on a tile map: its position, facing, pose, sprite views, per-slot
 * triggers and stat counters, and links to a leader and a follower. The unitType number drives
 * most behaviour: loadSprites builds the sprites[pose][direction] grid of views and, for some
 * types, the trigger slot arrays, while getBlockMask, isPlayerUnit, setCommand and applyStatChange
 * all branch on it too. setCommand turns a command number into a pose, and getCurrentSprite then
 * picks a view from pose and facing, so sprites must be loaded before either result can be drawn.
 * applyStatChange fills trigger slots, caps or overwrites stat counters, shows a dialog, and may
 * make the changed slot the active one that command 3 reads. reset sets most fields back to the
 * constructor's values so the instance can be set up again with a new type.
 */
public class BattleUnit {
    /**
     * Selects the unit's kind. loadSprites, getBlockMask, isPlayerUnit, applyStatChange,
     * setCommand and tickAnimations all branch on it. Changing it after loadSprites leaves the old
     * type's sprite grid and slot arrays in place until loadSprites runs again.
     */
    public int unitType;
    public int ticks;
    /**
     * Only the bit with value 2 is read in this class, by getBlockMask, where it turns the default
     * mask 33 into 49.
     */
    public int flags;
    /**
     * Last value passed to setCommand. It is stored even on the early path that leaves pose
     * unchanged.
     */
    public int command;
    /**
     * Row index into sprites. getCurrentSprite returns null when it is not below sprites.length.
     */
    public int pose;
    /**
     * Indexed [pose][direction column]. Columns are 0 for up, 1 for right and left, and 2 for
     * down. Rows or cells that loadSprites does not fill stay null.
     */
    public CellCursor[][] sprites;
    /**
     * Trigger slots. Types 0 to 2 get four entries, of which applyStatChange only fills 1 to 3.
     * Types set up through setTarget get a single entry. For other types it stays null unless
     * something else sets it.
     */
    public Trigger[] targets;
    /**
     * Parallel to targets and the same length. This class only allocates it with zero entries.
     */
    public int[] targetTimers;
    /**
     * Per-slot counters parallel to targets. applyStatChange adds capped gains here or stores a
     * negative value outright. setTarget seeds its single slot with -1.
     */
    public byte[] statModifiers;
    /**
     * Index into targets. For command 3 on types 1 and 2, setCommand reads
     * targets[activeTarget].kind, so that entry must hold a trigger at that point.
     */
    public int activeTarget;
    public int extraPoints;
    public int[][] tileData;
    /**
     * Zero after construction and after reset. No method in this class advances it.
     */
    public int animTime;
    public boolean active;
    /**
     * Tile coordinates. pixelX and pixelY scale them by 16 and add offsetX and offsetY.
     */
    public int tileX;
    public int tileY;
    /**
     * setPosition writes the same tile here as into tileX/tileY. Within this class, only
     * setPosition and reset change it.
     */
    public int originX;
    public int originY;
    public int startX;
    public int startY;
    /**
     * Pixel offset inside the current tile, used by pixelX and pixelY. setPosition sets it to 8.
     */
    public int offsetX;
    public int offsetY;
    public int homeX;
    public int homeY;
    public int attack;
    public int stamina;
    public int level;
    public int rank;
    public int priority;
    public int speed;
    public int hurtTimer;
    public int damage;
    public int patrolMode;
    public int moveCount;
    public int portrait;
    public int shadowId;
    /**
     * loadSprites sets this to 1000 for types 0, 1 and 2. Other types keep whatever value it had.
     */
    public int hp;
    public int mode;
    public int team;
    public int effectCount;
    public IntTriple[] effects;
    public BattleUnit leader;
    /**
     * Read by applyStatChange in place of ObjectPool.pendingActor when that actor is not of type
     * 0, 1 or 2.
     */
    public BattleUnit follower;
    public int[][] spriteIds;
    public int spriteSet;
    /**
     * Read by getCurrentSprite to choose the column. Value 3 shares column 1.
     */
    public byte facing;
    public byte homeFacing;

    /**
     * Sets animTime and active to the same values reset writes. Every other field starts at Java's
     * zero, false or null default.
     */
    public BattleUnit() {
        animTime = 0;
        active = true;
    }

    /**
     * Zeroes or nulls positions, stats, links, arrays and the sprite grid, and sets active back to
     * true. After this, loadSprites or loadSpriteTable must run again before getCurrentSprite,
     * before setCommand with command 3, and before applyStatChange, because sprites and the slot
     * arrays are null.
     */
    public void reset() {
        tileX = tileY = hp = 0;
        // The chained assignment also zeroes the origin, home and start pairs, so the unit sits at
        // tile 0,0 with no pixel offset until setPosition runs.
        attack = stamina = damage = hurtTimer = startX = startY = offsetX = offsetY = level = originX = originY = homeX = homeY = 0;
        speed = 0;
        patrolMode = moveCount = 0;
        priority = rank = 0;
        team = 0;
        effectCount = 0;
        effects = null;
        // Only this unit's references are dropped. A unit on the other end that points back here
        // keeps its reference.
        leader = follower = null;
        spriteSet = 0;
        unitType = 0;
        ticks = 0;
        flags = 0;
        command = 0;
        pose = 0;
        // The sprite grid and all three slot arrays are cleared together. The unit has no views
        // and no trigger slots until loadSprites runs for its type.
        sprites = null;
        targets = null;
        targetTimers = null;
        statModifiers = null;
        activeTarget = 0;
        spriteIds = null;
        mode = 0;
        extraPoints = 0;
        tileData = null;
        animTime = 0;
        active = true;
        facing = 0;
        homeFacing = 0;
        shadowId = 0;
    }

    /**
     * Puts the unit on a tile and makes the current, origin, home and start positions all match,
     * so no movement is pending. When the guard fires, nothing changes.
     */
    public void setPosition(int x_, int y_) {
        if (GameCanvas.checkGuard0()) {
            return;
        }
        tileX = x_;
        tileY = y_;
        originX = x_;
        originY = y_;
        homeX = x_;
        homeY = y_;
        startX = x_;
        startY = y_;
        // centre of the 16-pixel tile
        offsetX = 8;
        offsetY = 8;
    }

    /**
     * True only for unit types 0, 1 and 2, the types for which loadSprites allocates four-slot
     * trigger arrays. When the guard returns true, it returns false without looking at the type.
     */
    public boolean isPlayerUnit() {
        if (GameCanvas.checkGuard1()) {
            return false;
        }
        return unitType == 0 || unitType == 1 || unitType == 2;
    }

    /**
     * For example, tileX 3 with offsetX 8 gives 3 * 16 + 8 = 56.
     */
    public int pixelX() {
        return tileX * 16 + offsetX;
    }

    /**
     * Same scaling on the y axis. For example, tileY 2 with offsetY 8 gives 40.
     */
    public int pixelY() {
        return tileY * 16 + offsetY;
    }

    /**
     * Types that have their own case ignore flags, and only the default branch consults it. 33 is
     * bits 32 and 1. Flag bit 2 adds bit 16 to make 49, so callers that test bit 1 or bit 32 get
     * the same answer either way.
     */
    public int getBlockMask() {
        switch (unitType) {
            case 4:
                return 2;
            case 17:
            case 18:
            case 20:
                return 0;
            case 22:
            case 24:
            case 31:
            case 37:
                return 8;
            default:
                if ((flags & 2) != 0) {
                    return 49;
                }
                return 33;
        }
    }

    // 0 = up, 1 = right, 2 = down, 3 = left; unchanged when the target is the current tile
    public byte getFacing(int newX, int newY) {
        byte facing = this.facing;
        if (newX > tileX) {
            facing = 1;
        } else if (newX < tileX) {
            facing = 3;
        } else if (newY > tileY) {
            facing = 2;
        } else if (newY < tileY) {
            facing = 0;
        }
        return facing;
    }

    /**
     * Returns sprites[pose][column] for the current facing. It returns null when pose is past the
     * grid, and also when loadSprites left that cell empty, such as column 0 of type 12.
     */
    public CellCursor getCurrentSprite() {
        byte dir = facing;
        // Left (3) reuses the right column (1), because every grid has at most three columns.
        if (dir == 3) {
            dir = 1;
        }
        if (pose < sprites.length) {
            // Rows narrower than the direction fall back to column 0. A one-column row gives
            // column 0 for every facing, and a two-column row sends down (2) to column 0.
            if (dir > sprites[pose].length - 1) {
                dir = 0;
            }
            return sprites[pose][dir];
        }
        return null;
    }

    /**
     * Applies a change for the trigger with id skillId to this unit's stat slots. The unit type
     * and the trigger's kind pick a slot from 1 to 3 and its cap, and the trigger is stored in
     * that slot only if the slot is empty. A negative delta overwrites the counter, while a
     * positive one is capped at maxStat; either way a dialog shows the slot's text. It needs the
     * targets and statModifiers arrays that loadSprites creates for types 0 to 2.
     */
    public void applyStatChange(int skillId, byte delta) {
        // The shared table is indexed directly. A null entry takes the no-trigger branch below.
        Trigger trigger = TriggerTable.triggers[skillId];
        // Slot 0 and cap 0 remain whenever no case matches, for example with an unknown kind or a
        // unit type other than 0, 1 and 2.
        int statSlot = 0;
        int maxStat = 0;

        // Sampled before the change, so the activeTarget step at the end can tell whether slots 1
        // to 3 were all zero beforehand. Slot 0 is not part of this test.
        boolean hasExistingStats = false;
        for (int i = 1; i < 4; i++) {
            if (statModifiers[i] != 0) {
                hasExistingStats = true;
                break;
            }
        }

        // When a trigger exists, the unit type and its kind select both slot and cap. Types
        // outside 0 to 2 match no case here, so slot and cap stay 0.
        if (trigger != null) {
            switch (unitType) {
                case 0:
                    switch (trigger.kind) {
                        case 1: statSlot = 1; break;
                        case 2: statSlot = 2; maxStat = 3; break;
                        case 3: statSlot = 3; maxStat = 2; break;
                    }
                    // Keeps the first trigger assigned to a slot. A later trigger of a matching
                    // kind changes only the counter.
                    if (statSlot > 0 && targets[statSlot] == null) {
                        targets[statSlot] = TriggerTable.triggers[skillId];
                    }
                    break;
                case 1:
                    switch (trigger.kind) {
                        case 4: statSlot = 3; maxStat = 10; break;
                        case 8: statSlot = 2; break;
                        case 10: statSlot = 1; break;
                    }
                    if (statSlot > 0 && targets[statSlot] == null) {
                        targets[statSlot] = TriggerTable.triggers[skillId];
                    }
                    break;
                case 2:
                    switch (trigger.kind) {
                        case 5: statSlot = 2; maxStat = 3; break;
                        case 6: statSlot = 1; maxStat = 3; break;
                        case 9: statSlot = 3; maxStat = 3; break;
                    }
                    if (statSlot > 0 && targets[statSlot] == null) {
                        targets[statSlot] = TriggerTable.triggers[skillId];
                    }
                    break;
            }
        } else {
            // With no trigger, the slot stays 0 and only the cap is chosen: 3 for type 0, 20 for
            // type 2, and 0 for every other type.
            switch (unitType) {
                case 0: maxStat = 3; break;
                case 2: maxStat = 20; break;
            }
        }

        // A negative delta is stored as it is, replacing the previous count rather than
        // subtracting from it, and no cap applies.
        if (delta < 0) {
            statModifiers[statSlot] = delta;
            // Text index 9 + unitType * 4 + statSlot gives each of types 0 to 2 a block of four
            // entries. For example, type 1 slot 3 reads entry 16.
            GameCanvas2.openDialog(0, null, GameCanvas2.getText(9 + (unitType * 4 + statSlot)), -1, -1);
        } else {
            // Clamping example: with cap 3, current count 2 and delta 5, 2 + 5 > 3, so delta
            // becomes 1 and the slot ends at 3. Where a case leaves maxStat at 0, a gain can at
            // most bring the count up to 0.
            if (statModifiers[statSlot] + delta > maxStat) {
                delta = (byte) (maxStat - statModifiers[statSlot]);
            }
            // If nothing is left to add (the slot is already at its cap, or delta was 0), the call
            // ends before the dialog and before activeTarget can change.
            if (delta == 0) return;
            statModifiers[statSlot] += delta;
            // The dialog shows the slot's text followed by " X" and the amount actually added
            // after clamping.
            GameCanvas2.openDialog(0, null, GameCanvas2.getText(9 + (unitType * 4 + statSlot)) + " X" + delta, -1, -1);
        }

        // A nonzero slot becomes active only if slots 1 to 3 were all zero beforehand; later
        // changes leave activeTarget alone. A call with no trigger uses slot 0 and so never
        // changes it.
        if (statSlot != 0 && !hasExistingStats) {
            activeTarget = statSlot;
            // ObjectPool.pendingActor must be non-null when a gain first sets activeTarget.
            BattleUnit pending = ObjectPool.pendingActor;
            // When the pending actor is not of type 0, 1 or 2, its follower is compared instead. A
            // null follower simply fails the comparison below.
            if (!pending.isPlayerUnit()) {
                pending = pending.follower;
            }
            // Only when this unit is the one resolved above does it clear the slot cache and
            // restart the highlight countdown from highlightFrames.
            if (pending == this) {
                GameCanvas2.resetSlotCache();
                GameCanvas2.highlightTimer = GameCanvas2.highlightFrames;
            }
        }
    }

    /**
     * Records newCommand and, for most units, maps it to a pose row in sprites. Unit type 6, and
     * type 0 while in pose 6, keep their pose and only record the command. Commands 0 and 4 share
     * pose 0. Command 3 depends on the active trigger's kind for types 1 and 2. Values with no
     * case leave pose as it was.
     */
    public void setCommand(int newCommand) {
        // Checked first, so a type 0 unit in pose 6 stays in pose 6 whatever command arrives,
        // until pose is changed some other way.
        if (unitType == 6 || (unitType == 0 && pose == 6)) {
            command = newCommand;
            return;
        }

        switch (newCommand) {
            case 0:
            case 4:
                pose = 0;
                break;
            case 1:
                pose = 1;
                break;
            case 2:
                pose = 2;
                break;
            case 3:
                if (unitType == 1) {
                    // Needs a trigger in targets[activeTarget]. A kind other than the three listed
                    // keeps the current pose. For example, kind 8 gives pose 7, a row that type
                    // 1's grid fills.
                    switch (targets[activeTarget].kind) {
                        case 4: pose = 4; break;
                        case 8: pose = 7; break;
                        case 10: pose = 8; break;
                    }
                } else if (unitType == 2) {
                    // Type 2 uses poses 4 to 6 for kinds 5, 6 and 9, matching the seven rows
                    // loadSprites builds for it.
                    switch (targets[activeTarget].kind) {
                        case 5: pose = 4; break;
                        case 6: pose = 5; break;
                        case 9: pose = 6; break;
                    }
                } else {
                    // Every other type, including type 0, uses row 3 for this command.
                    pose = 3;
                }
                break;
            case 5:
                // The result depends on the pose before the call: pose 5 becomes 9, and any other
                // pose becomes 10. Of the grids loadSprites builds, only type 1's, with 11 rows,
                // has both rows 9 and 10. For shorter grids, getCurrentSprite returns null.
                if (pose == 5) {
                    pose = 9;
                } else {
                    pose = 10;
                }
                break;
            case 6:
                pose = 6;
                break;
            case 7:
                pose = 5;
                break;
            case 8:
                pose = 5;
                break;
            case 9:
                pose = 4;
                break;
        }
        // Stored after the pose switch on every path except the early return above, which stores
        // it itself.
        command = newCommand;
    }

    /**
     * Builds the sprites grid for the current unitType: one row per pose and up to three direction
     * columns, each cell a view made by GameCanvas2.resources from an id. Some rows pass false as
     * a second argument, as loadSpriteTable does for its row 2. Types 0 to 2 also get four-slot
     * trigger arrays and hp 1000. Types 29, 36, 38 and 40 get a single trigger through setTarget.
     * Types 26, 28, 55 and 56 copy portrait and shadowId from trigger 8 or 10. A type with no case
     * leaves sprites unchanged.
     */
    public void loadSprites() {
        switch (unitType) {
            case 0: {
                // Rows 0 to 7 are filled in every column, so for type 0 getCurrentSprite returns a
                // view whenever pose is below 8.
                sprites = new CellCursor[8][3];
                sprites[0][0] = GameCanvas2.resources.createView(13);
                sprites[0][1] = GameCanvas2.resources.createView(14);
                sprites[0][2] = GameCanvas2.resources.createView(12);
                sprites[3][0] = GameCanvas2.resources.createView(21, false);
                sprites[3][1] = GameCanvas2.resources.createView(21, false);
                sprites[3][2] = GameCanvas2.resources.createView(21, false);
                sprites[1][0] = GameCanvas2.resources.createView(17);
                sprites[1][1] = GameCanvas2.resources.createView(18);
                sprites[1][2] = GameCanvas2.resources.createView(16);
                sprites[2][0] = GameCanvas2.resources.createView(22);
                sprites[2][1] = GameCanvas2.resources.createView(22);
                sprites[2][2] = GameCanvas2.resources.createView(22);
                sprites[4][0] = GameCanvas2.resources.createView(0);
                sprites[4][1] = GameCanvas2.resources.createView(4);
                sprites[4][2] = GameCanvas2.resources.createView(13);
                sprites[5][0] = GameCanvas2.resources.createView(1);
                sprites[5][1] = GameCanvas2.resources.createView(5);
                sprites[5][2] = GameCanvas2.resources.createView(13);
                sprites[6][0] = GameCanvas2.resources.createView(20);
                sprites[6][1] = GameCanvas2.resources.createView(20);
                sprites[6][2] = GameCanvas2.resources.createView(20);
                sprites[7][0] = GameCanvas2.resources.createView(7, false);
                sprites[7][1] = GameCanvas2.resources.createView(8, false);
                sprites[7][2] = GameCanvas2.resources.createView(6, false);
                // Four entries, so the slot indexes 1 to 3 used by applyStatChange fit, and slot 0
                // takes the no-trigger case.
                targets = new Trigger[4];
                targetTimers = new int[4];
                statModifiers = new byte[4];
                hp = 1000;
                break;
            }
            case 1: {
                // Eleven rows, because setCommand can send type 1 to poses 7 and 8 for command 3
                // and to 9 or 10 for command 5.
                sprites = new CellCursor[11][3];
                sprites[0][0] = GameCanvas2.resources.createView(24);
                sprites[0][1] = GameCanvas2.resources.createView(25);
                sprites[0][2] = GameCanvas2.resources.createView(23);
                sprites[3][0] = GameCanvas2.resources.createView(59, false);
                sprites[3][1] = GameCanvas2.resources.createView(59, false);
                sprites[3][2] = GameCanvas2.resources.createView(59, false);
                sprites[1][0] = GameCanvas2.resources.createView(28);
                sprites[1][1] = GameCanvas2.resources.createView(29);
                sprites[1][2] = GameCanvas2.resources.createView(27);
                sprites[2][0] = GameCanvas2.resources.createView(60);
                sprites[2][1] = GameCanvas2.resources.createView(60);
                sprites[2][2] = GameCanvas2.resources.createView(60);
                sprites[6][0] = GameCanvas2.resources.createView(34);
                sprites[6][1] = GameCanvas2.resources.createView(32);
                sprites[6][2] = GameCanvas2.resources.createView(31);
                sprites[10][0] = GameCanvas2.resources.createView(54);
                sprites[10][1] = GameCanvas2.resources.createView(52);
                sprites[10][2] = GameCanvas2.resources.createView(51);
                sprites[5][0] = GameCanvas2.resources.createView(38);
                sprites[5][1] = GameCanvas2.resources.createView(36);
                sprites[5][2] = GameCanvas2.resources.createView(35);
                sprites[9][0] = GameCanvas2.resources.createView(58);
                sprites[9][1] = GameCanvas2.resources.createView(56);
                sprites[9][2] = GameCanvas2.resources.createView(55);
                sprites[4][0] = GameCanvas2.resources.createView(42, false);
                sprites[4][1] = GameCanvas2.resources.createView(40, false);
                sprites[4][2] = GameCanvas2.resources.createView(39, false);
                sprites[7][0] = GameCanvas2.resources.createView(50, false);
                sprites[7][1] = GameCanvas2.resources.createView(49, false);
                sprites[7][2] = GameCanvas2.resources.createView(47, false);
                sprites[8][0] = GameCanvas2.resources.createView(46, false);
                sprites[8][1] = GameCanvas2.resources.createView(45, false);
                sprites[8][2] = GameCanvas2.resources.createView(43, false);
                targets = new Trigger[4];
                targetTimers = new int[4];
                statModifiers = new byte[4];
                hp = 1000;
                break;
            }
            case 2: {
                // Seven rows: 0 to 3 for the common commands and 4 to 6 for the three trigger
                // kinds that setCommand maps for type 2.
                sprites = new CellCursor[7][3];
                sprites[0][0] = GameCanvas2.resources.createView(62);
                sprites[0][1] = GameCanvas2.resources.createView(63);
                sprites[0][2] = GameCanvas2.resources.createView(61);
                sprites[3][0] = GameCanvas2.resources.createView(93, false);
                sprites[3][1] = GameCanvas2.resources.createView(93, false);
                sprites[3][2] = GameCanvas2.resources.createView(93, false);
                sprites[1][0] = GameCanvas2.resources.createView(66);
                sprites[1][1] = GameCanvas2.resources.createView(67);
                sprites[1][2] = GameCanvas2.resources.createView(65);
                sprites[2][0] = GameCanvas2.resources.createView(94);
                sprites[2][1] = GameCanvas2.resources.createView(94);
                sprites[2][2] = GameCanvas2.resources.createView(94);
                sprites[4][0] = GameCanvas2.resources.createView(72, false);
                sprites[4][1] = GameCanvas2.resources.createView(70, false);
                sprites[4][2] = GameCanvas2.resources.createView(69, false);
                sprites[5][0] = GameCanvas2.resources.createView(76, false);
                sprites[5][1] = GameCanvas2.resources.createView(74, false);
                sprites[5][2] = GameCanvas2.resources.createView(73, false);
                sprites[6][0] = GameCanvas2.resources.createView(80, false);
                sprites[6][1] = GameCanvas2.resources.createView(78, false);
                sprites[6][2] = GameCanvas2.resources.createView(77, false);
                targets = new Trigger[4];
                targetTimers = new int[4];
                statModifiers = new byte[4];
                hp = 1000;
                break;
            }
            case 4: {
                sprites = new CellCursor[2][3];
                sprites[0][0] = GameCanvas2.resources.createView(396);
                sprites[0][1] = GameCanvas2.resources.createView(396);
                sprites[0][2] = GameCanvas2.resources.createView(396);
                sprites[1][0] = GameCanvas2.resources.createView(392);
                sprites[1][1] = GameCanvas2.resources.createView(394);
                sprites[1][2] = GameCanvas2.resources.createView(391);
                break;
            }
            case 6: {
                sprites = new CellCursor[4][3];
                sprites[0][0] = GameCanvas2.resources.createView(276);
                sprites[0][1] = GameCanvas2.resources.createView(278);
                sprites[0][2] = GameCanvas2.resources.createView(275);
                sprites[1][0] = GameCanvas2.resources.createView(272, false);
                sprites[1][1] = GameCanvas2.resources.createView(273, false);
                sprites[1][2] = GameCanvas2.resources.createView(271, false);
                sprites[2][0] = GameCanvas2.resources.createView(268);
                sprites[2][1] = GameCanvas2.resources.createView(269);
                sprites[2][2] = GameCanvas2.resources.createView(267);
                sprites[3][0] = GameCanvas2.resources.createView(272, false);
                sprites[3][1] = GameCanvas2.resources.createView(273, false);
                sprites[3][2] = GameCanvas2.resources.createView(271, false);
                break;
            }
            case 7: {
                // A single column, so getCurrentSprite shows column 0 for every facing.
                sprites = new CellCursor[4][1];
                sprites[0][0] = GameCanvas2.resources.createView(420);
                sprites[1][0] = GameCanvas2.resources.createView(421, false);
                sprites[2][0] = GameCanvas2.resources.createView(419);
                sprites[3][0] = GameCanvas2.resources.createView(422, false);
                break;
            }
            case 8: {
                sprites = new CellCursor[3][1];
                sprites[0][0] = GameCanvas2.resources.createView(420);
                sprites[1][0] = GameCanvas2.resources.createView(421, false);
                sprites[2][0] = GameCanvas2.resources.createView(419);
                break;
            }
            case 9: {
                sprites = new CellCursor[5][3];
                // Rows here are filled out of order. Rows 2 and 3 hold the same ids, and row 3 is
                // the row tickAnimations reverses for this type.
                sprites[4][0] = GameCanvas2.resources.createView(298);
                sprites[4][1] = GameCanvas2.resources.createView(301);
                sprites[4][2] = GameCanvas2.resources.createView(298);
                sprites[0][0] = GameCanvas2.resources.createView(307);
                sprites[0][1] = GameCanvas2.resources.createView(308);
                sprites[0][2] = GameCanvas2.resources.createView(307);
                sprites[1][0] = GameCanvas2.resources.createView(300);
                sprites[1][1] = GameCanvas2.resources.createView(303);
                sprites[1][2] = GameCanvas2.resources.createView(300);
                sprites[2][0] = GameCanvas2.resources.createView(299, false);
                sprites[2][1] = GameCanvas2.resources.createView(302, false);
                sprites[2][2] = GameCanvas2.resources.createView(299, false);
                sprites[3][0] = GameCanvas2.resources.createView(299, false);
                sprites[3][1] = GameCanvas2.resources.createView(302, false);
                sprites[3][2] = GameCanvas2.resources.createView(299, false);
                break;
            }
            case 10: {
                sprites = new CellCursor[4][3];
                sprites[0][0] = GameCanvas2.resources.createView(309);
                sprites[0][1] = GameCanvas2.resources.createView(311);
                sprites[0][2] = GameCanvas2.resources.createView(309);
                sprites[1][0] = GameCanvas2.resources.createView(314);
                sprites[1][1] = GameCanvas2.resources.createView(313);
                sprites[1][2] = GameCanvas2.resources.createView(314);
                sprites[2][0] = GameCanvas2.resources.createView(310, false);
                sprites[2][1] = GameCanvas2.resources.createView(312, false);
                sprites[2][2] = GameCanvas2.resources.createView(310, false);
                sprites[3][0] = GameCanvas2.resources.createView(310, false);
                sprites[3][1] = GameCanvas2.resources.createView(312, false);
                sprites[3][2] = GameCanvas2.resources.createView(310, false);
                break;
            }
            case 11: {
                sprites = new CellCursor[2][1];
                sprites[0][0] = GameCanvas2.resources.createView(405);
                sprites[1][0] = GameCanvas2.resources.createView(406);
                break;
            }
            case 12: {
                sprites = new CellCursor[2][3];
                // Column 0 is left null in both rows, so for this type getCurrentSprite returns
                // null when facing up. Right, left and down have views.
                sprites[0][1] = GameCanvas2.resources.createView(341);
                sprites[0][2] = GameCanvas2.resources.createView(338);
                sprites[1][1] = GameCanvas2.resources.createView(343);
                sprites[1][2] = GameCanvas2.resources.createView(339);
                break;
            }
            case 13: {
                // Two columns, so down (2) falls back to column 0 in getCurrentSprite.
                sprites = new CellCursor[2][2];
                sprites[0][0] = GameCanvas2.resources.createView(304);
                sprites[0][1] = GameCanvas2.resources.createView(305);
                sprites[1][0] = GameCanvas2.resources.createView(315);
                sprites[1][1] = GameCanvas2.resources.createView(316);
                break;
            }
            case 14: {
                sprites = new CellCursor[3][1];
                sprites[0][0] = GameCanvas2.resources.createView(286);
                sprites[1][0] = GameCanvas2.resources.createView(287, false);
                sprites[2][0] = GameCanvas2.resources.createView(288);
                break;
            }
            case 15: {
                sprites = new CellCursor[2][3];
                sprites[0][0] = GameCanvas2.resources.createView(407);
                sprites[0][1] = GameCanvas2.resources.createView(407);
                sprites[0][2] = GameCanvas2.resources.createView(407);
                sprites[1][0] = GameCanvas2.resources.createView(408);
                sprites[1][1] = GameCanvas2.resources.createView(408);
                sprites[1][2] = GameCanvas2.resources.createView(408);
                break;
            }
            case 16: {
                sprites = new CellCursor[3][3];
                sprites[0][1] = GameCanvas2.resources.createView(320);
                sprites[0][2] = GameCanvas2.resources.createView(321);
                sprites[1][1] = GameCanvas2.resources.createView(324);
                sprites[1][2] = GameCanvas2.resources.createView(322);
                sprites[2][1] = GameCanvas2.resources.createView(266, false);
                sprites[2][2] = GameCanvas2.resources.createView(266, false);
                break;
            }
            case 17: {
                sprites = new CellCursor[2][3];
                sprites[0][0] = GameCanvas2.resources.createView(359);
                sprites[0][1] = GameCanvas2.resources.createView(361);
                sprites[0][2] = GameCanvas2.resources.createView(359);
                sprites[1][0] = GameCanvas2.resources.createView(359);
                sprites[1][1] = GameCanvas2.resources.createView(361);
                sprites[1][2] = GameCanvas2.resources.createView(359);
                break;
            }
            case 18: {
                sprites = new CellCursor[2][3];
                sprites[0][0] = GameCanvas2.resources.createView(360);
                sprites[0][1] = GameCanvas2.resources.createView(362);
                sprites[0][2] = GameCanvas2.resources.createView(360);
                sprites[1][0] = GameCanvas2.resources.createView(360);
                sprites[1][1] = GameCanvas2.resources.createView(362);
                sprites[1][2] = GameCanvas2.resources.createView(360);
                break;
            }
            case 19: {
                sprites = new CellCursor[5][3];
                sprites[0][0] = GameCanvas2.resources.createView(254);
                sprites[0][1] = GameCanvas2.resources.createView(254);
                sprites[0][2] = GameCanvas2.resources.createView(254);
                sprites[1][0] = GameCanvas2.resources.createView(254);
                sprites[1][1] = GameCanvas2.resources.createView(254);
                sprites[1][2] = GameCanvas2.resources.createView(254);
                sprites[3][0] = GameCanvas2.resources.createView(250, false);
                sprites[3][1] = GameCanvas2.resources.createView(250, false);
                sprites[3][2] = GameCanvas2.resources.createView(250, false);
                sprites[4][0] = GameCanvas2.resources.createView(251);
                sprites[4][1] = GameCanvas2.resources.createView(251);
                sprites[4][2] = GameCanvas2.resources.createView(251);
                sprites[2][0] = GameCanvas2.resources.createView(265, false);
                sprites[2][1] = GameCanvas2.resources.createView(265, false);
                sprites[2][2] = GameCanvas2.resources.createView(265, false);
                break;
            }
            case 20: {
                sprites = new CellCursor[2][3];
                sprites[0][0] = GameCanvas2.resources.createView(510);
                sprites[0][1] = GameCanvas2.resources.createView(510);
                sprites[0][2] = GameCanvas2.resources.createView(510);
                sprites[1][0] = GameCanvas2.resources.createView(510);
                sprites[1][1] = GameCanvas2.resources.createView(510);
                sprites[1][2] = GameCanvas2.resources.createView(510);
                break;
            }
            case 21: {
                sprites = new CellCursor[7][3];
                sprites[0][0] = GameCanvas2.resources.createView(96);
                sprites[0][1] = GameCanvas2.resources.createView(97);
                sprites[0][2] = GameCanvas2.resources.createView(95);
                sprites[1][0] = GameCanvas2.resources.createView(100);
                sprites[1][1] = GameCanvas2.resources.createView(101);
                sprites[1][2] = GameCanvas2.resources.createView(99);
                sprites[3][0] = GameCanvas2.resources.createView(104);
                sprites[3][1] = GameCanvas2.resources.createView(105);
                sprites[3][2] = GameCanvas2.resources.createView(103);
                sprites[2][0] = GameCanvas2.resources.createView(445, false);
                sprites[2][1] = GameCanvas2.resources.createView(445, false);
                sprites[2][2] = GameCanvas2.resources.createView(445, false);
                sprites[4][0] = GameCanvas2.resources.createView(110);
                sprites[4][1] = GameCanvas2.resources.createView(109);
                sprites[4][2] = GameCanvas2.resources.createView(107);
                sprites[5][0] = GameCanvas2.resources.createView(114, false);
                sprites[5][1] = GameCanvas2.resources.createView(112, false);
                sprites[5][2] = GameCanvas2.resources.createView(111, false);
                sprites[6][0] = GameCanvas2.resources.createView(118, false);
                sprites[6][1] = GameCanvas2.resources.createView(116, false);
                sprites[6][2] = GameCanvas2.resources.createView(115, false);
                break;
            }
            case 23: {
                sprites = new CellCursor[2][1];
                sprites[0][0] = GameCanvas2.resources.createView(233);
                sprites[1][0] = GameCanvas2.resources.createView(233);
                break;
            }
            case 26: {
                sprites = new CellCursor[3][1];
                sprites[0][0] = GameCanvas2.resources.createView(249);
                sprites[2][0] = GameCanvas2.resources.createView(266, false);
                // Only display values are taken from trigger 8. setTarget is not called, so
                // targets keeps whatever it held.
                portrait = TriggerTable.triggers[8].portrait;
                shadowId = TriggerTable.triggers[8].shadowId;
                break;
            }
            case 28: {
                sprites = new CellCursor[3][1];
                sprites[0][0] = GameCanvas2.resources.createView(255);
                sprites[2][0] = GameCanvas2.resources.createView(266, false);
                portrait = TriggerTable.triggers[10].portrait;
                shadowId = TriggerTable.triggers[10].shadowId;
                break;
            }
            case 29: {
                sprites = new CellCursor[7][3];
                sprites[0][0] = GameCanvas2.resources.createView(162);
                sprites[0][1] = GameCanvas2.resources.createView(163);
                sprites[0][2] = GameCanvas2.resources.createView(161);
                sprites[1][0] = GameCanvas2.resources.createView(166);
                sprites[1][1] = GameCanvas2.resources.createView(167);
                sprites[1][2] = GameCanvas2.resources.createView(165);
                sprites[3][0] = GameCanvas2.resources.createView(170, false);
                sprites[3][1] = GameCanvas2.resources.createView(171, false);
                sprites[3][2] = GameCanvas2.resources.createView(169, false);
                sprites[2][0] = GameCanvas2.resources.createView(445, false);
                sprites[2][1] = GameCanvas2.resources.createView(445, false);
                sprites[2][2] = GameCanvas2.resources.createView(445, false);
                sprites[4][0] = GameCanvas2.resources.createView(174);
                sprites[4][1] = GameCanvas2.resources.createView(175);
                sprites[4][2] = GameCanvas2.resources.createView(173);
                sprites[5][0] = GameCanvas2.resources.createView(178, false);
                sprites[5][1] = GameCanvas2.resources.createView(179, false);
                sprites[5][2] = GameCanvas2.resources.createView(177, false);
                sprites[6][0] = GameCanvas2.resources.createView(182, false);
                sprites[6][1] = GameCanvas2.resources.createView(183, false);
                sprites[6][2] = GameCanvas2.resources.createView(181, false);
                // Gives this unit a single trigger slot at index 0. activeTarget already points at
                // it while activeTarget is 0.
                setTarget(12);
                break;
            }
            case 30: {
                sprites = new CellCursor[2][1];
                sprites[0][0] = GameCanvas2.resources.createView(236);
                sprites[1][0] = GameCanvas2.resources.createView(236);
                break;
            }
            case 32: {
                sprites = new CellCursor[2][1];
                sprites[0][0] = GameCanvas2.resources.createView(230);
                sprites[1][0] = GameCanvas2.resources.createView(230);
                break;
            }
            case 33: {
                sprites = new CellCursor[2][1];
                sprites[0][0] = GameCanvas2.resources.createView(237);
                sprites[1][0] = GameCanvas2.resources.createView(237);
                break;
            }
            case 34: {
                sprites = new CellCursor[2][1];
                sprites[0][0] = GameCanvas2.resources.createView(238);
                sprites[1][0] = GameCanvas2.resources.createView(238);
                break;
            }
            case 35: {
                sprites = new CellCursor[3][3];
                sprites[0][0] = GameCanvas2.resources.createView(225);
                sprites[0][1] = GameCanvas2.resources.createView(226);
                sprites[0][2] = GameCanvas2.resources.createView(225);
                sprites[1][0] = GameCanvas2.resources.createView(222);
                sprites[1][1] = GameCanvas2.resources.createView(224);
                sprites[1][2] = GameCanvas2.resources.createView(222);
                sprites[2][0] = GameCanvas2.resources.createView(445, false);
                sprites[2][1] = GameCanvas2.resources.createView(445, false);
                sprites[2][2] = GameCanvas2.resources.createView(445, false);
                break;
            }
            case 36: {
                sprites = new CellCursor[10][3];
                sprites[0][0] = GameCanvas2.resources.createView(135);
                sprites[0][1] = GameCanvas2.resources.createView(141);
                sprites[0][2] = GameCanvas2.resources.createView(134);
                sprites[3][0] = GameCanvas2.resources.createView(139, false);
                sprites[3][1] = GameCanvas2.resources.createView(138, false);
                sprites[3][2] = GameCanvas2.resources.createView(137, false);
                sprites[2][0] = GameCanvas2.resources.createView(445, false);
                sprites[2][1] = GameCanvas2.resources.createView(445, false);
                sprites[2][2] = GameCanvas2.resources.createView(445, false);
                sprites[4][0] = GameCanvas2.resources.createView(143);
                sprites[4][1] = GameCanvas2.resources.createView(145);
                sprites[4][2] = GameCanvas2.resources.createView(131);
                sprites[5][0] = GameCanvas2.resources.createView(148, false);
                sprites[5][1] = GameCanvas2.resources.createView(150, false);
                sprites[5][2] = GameCanvas2.resources.createView(132, false);
                sprites[6][0] = GameCanvas2.resources.createView(148, false);
                sprites[6][1] = GameCanvas2.resources.createView(150, false);
                sprites[6][2] = GameCanvas2.resources.createView(132, false);
                sprites[7][0] = GameCanvas2.resources.createView(147, false);
                sprites[7][1] = GameCanvas2.resources.createView(146, false);
                sprites[7][2] = GameCanvas2.resources.createView(133, false);
                sprites[8][0] = GameCanvas2.resources.createView(122);
                sprites[8][1] = GameCanvas2.resources.createView(128);
                sprites[8][2] = GameCanvas2.resources.createView(119);
                sprites[9][0] = GameCanvas2.resources.createView(126, false);
                sprites[9][1] = GameCanvas2.resources.createView(125, false);
                sprites[9][2] = GameCanvas2.resources.createView(123, false);
                setTarget(13);
                break;
            }
            case 37: {
                sprites = new CellCursor[3][3];
                sprites[0][0] = GameCanvas2.resources.createView(156);
                sprites[0][1] = GameCanvas2.resources.createView(157);
                sprites[0][2] = GameCanvas2.resources.createView(155);
                sprites[1][0] = GameCanvas2.resources.createView(156);
                sprites[1][1] = GameCanvas2.resources.createView(157);
                sprites[1][2] = GameCanvas2.resources.createView(155);
                sprites[2][0] = GameCanvas2.resources.createView(445, false);
                sprites[2][1] = GameCanvas2.resources.createView(445, false);
                sprites[2][2] = GameCanvas2.resources.createView(445, false);
                break;
            }
            case 38: {
                sprites = new CellCursor[2][3];
                sprites[0][0] = GameCanvas2.resources.createView(192);
                sprites[0][1] = GameCanvas2.resources.createView(191);
                sprites[0][2] = GameCanvas2.resources.createView(189);
                sprites[1][0] = GameCanvas2.resources.createView(196, false);
                sprites[1][1] = GameCanvas2.resources.createView(195, false);
                sprites[1][2] = GameCanvas2.resources.createView(193, false);
                setTarget(11);
                break;
            }
            case 39: {
                // Row 0 is left null, so getCurrentSprite returns null for this type in pose 0.
                sprites = new CellCursor[4][1];
                sprites[1][0] = GameCanvas2.resources.createView(207);
                sprites[3][0] = GameCanvas2.resources.createView(206, false);
                sprites[2][0] = GameCanvas2.resources.createView(208, false);
                break;
            }
            case 40: {
                sprites = new CellCursor[4][3];
                sprites[0][0] = GameCanvas2.resources.createView(210);
                sprites[0][1] = GameCanvas2.resources.createView(211);
                sprites[0][2] = GameCanvas2.resources.createView(209);
                sprites[3][0] = GameCanvas2.resources.createView(214, false);
                sprites[3][1] = GameCanvas2.resources.createView(215, false);
                sprites[3][2] = GameCanvas2.resources.createView(213, false);
                setTarget(14);
                break;
            }
            case 42: {
                sprites = new CellCursor[2][1];
                sprites[0][0] = GameCanvas2.resources.createView(235);
                sprites[1][0] = GameCanvas2.resources.createView(235);
                break;
            }
            case 43: {
                sprites = new CellCursor[2][1];
                sprites[0][0] = GameCanvas2.resources.createView(234);
                sprites[1][0] = GameCanvas2.resources.createView(234);
                break;
            }
            case 44: {
                sprites = new CellCursor[3][3];
                sprites[0][0] = GameCanvas2.resources.createView(90);
                sprites[0][1] = GameCanvas2.resources.createView(91);
                sprites[0][2] = GameCanvas2.resources.createView(89);
                sprites[1][0] = GameCanvas2.resources.createView(87);
                sprites[1][1] = GameCanvas2.resources.createView(83);
                sprites[1][2] = GameCanvas2.resources.createView(81);
                sprites[2][0] = GameCanvas2.resources.createView(88, false);
                sprites[2][1] = GameCanvas2.resources.createView(84, false);
                sprites[2][2] = GameCanvas2.resources.createView(82, false);
                break;
            }
            case 45: {
                sprites = new CellCursor[4][1];
                sprites[0][0] = GameCanvas2.resources.createView(397);
                sprites[1][0] = GameCanvas2.resources.createView(399, false);
                sprites[2][0] = GameCanvas2.resources.createView(398);
                sprites[3][0] = GameCanvas2.resources.createView(400, false);
                break;
            }
            case 46: {
                sprites = new CellCursor[4][1];
                sprites[0][0] = GameCanvas2.resources.createView(286);
                sprites[1][0] = GameCanvas2.resources.createView(287, false);
                sprites[2][0] = GameCanvas2.resources.createView(288);
                sprites[3][0] = GameCanvas2.resources.createView(289, false);
                break;
            }
            case 47: {
                sprites = new CellCursor[2][3];
                sprites[0][0] = GameCanvas2.resources.createView(162);
                sprites[0][1] = GameCanvas2.resources.createView(163);
                sprites[0][2] = GameCanvas2.resources.createView(161);
                sprites[1][0] = GameCanvas2.resources.createView(162);
                sprites[1][1] = GameCanvas2.resources.createView(163);
                sprites[1][2] = GameCanvas2.resources.createView(161);
                break;
            }
            case 48: {
                sprites = new CellCursor[2][3];
                // Only column 1 is filled, so only right and left facings get a view; up and down
                // read null cells.
                sprites[0][1] = GameCanvas2.resources.createView(600);
                sprites[1][1] = GameCanvas2.resources.createView(600);
                break;
            }
            case 49: {
                sprites = new CellCursor[2][3];
                sprites[0][1] = GameCanvas2.resources.createView(597);
                sprites[1][1] = GameCanvas2.resources.createView(597);
                break;
            }
            case 50: {
                sprites = new CellCursor[2][3];
                // Only column 0 is filled. Because the row is three wide, right, left and down
                // read null cells and only up gets a view.
                sprites[0][0] = GameCanvas2.resources.createView(228);
                sprites[1][0] = GameCanvas2.resources.createView(228);
                break;
            }
            case 51: {
                sprites = new CellCursor[2][3];
                sprites[0][1] = GameCanvas2.resources.createView(427);
                sprites[0][2] = GameCanvas2.resources.createView(425);
                sprites[1][1] = GameCanvas2.resources.createView(429);
                sprites[1][2] = GameCanvas2.resources.createView(426);
                break;
            }
            case 52: {
                sprites = new CellCursor[2][3];
                sprites[0][1] = GameCanvas2.resources.createView(439);
                sprites[0][2] = GameCanvas2.resources.createView(437);
                sprites[1][1] = GameCanvas2.resources.createView(441);
                sprites[1][2] = GameCanvas2.resources.createView(438);
                break;
            }
            case 53: {
                sprites = new CellCursor[2][3];
                sprites[0][1] = GameCanvas2.resources.createView(433);
                sprites[0][2] = GameCanvas2.resources.createView(431);
                sprites[1][1] = GameCanvas2.resources.createView(435);
                sprites[1][2] = GameCanvas2.resources.createView(432);
                break;
            }
            case 54: {
                sprites = new CellCursor[2][3];
                sprites[0][1] = GameCanvas2.resources.createView(601);
                sprites[1][1] = GameCanvas2.resources.createView(601);
                break;
            }
            case 55: {
                sprites = new CellCursor[3][3];
                sprites[0][0] = GameCanvas2.resources.createView(617);
                sprites[0][1] = GameCanvas2.resources.createView(617);
                sprites[0][2] = GameCanvas2.resources.createView(617);
                sprites[1][0] = GameCanvas2.resources.createView(617);
                sprites[1][1] = GameCanvas2.resources.createView(617);
                sprites[1][2] = GameCanvas2.resources.createView(617);
                sprites[2][0] = GameCanvas2.resources.createView(266, false);
                sprites[2][1] = GameCanvas2.resources.createView(266, false);
                sprites[2][2] = GameCanvas2.resources.createView(266, false);
                portrait = TriggerTable.triggers[10].portrait;
                shadowId = TriggerTable.triggers[10].shadowId;
                break;
            }
            case 56: {
                sprites = new CellCursor[3][3];
                sprites[0][0] = GameCanvas2.resources.createView(618);
                sprites[0][1] = GameCanvas2.resources.createView(618);
                sprites[0][2] = GameCanvas2.resources.createView(618);
                sprites[1][0] = GameCanvas2.resources.createView(618);
                sprites[1][1] = GameCanvas2.resources.createView(618);
                sprites[1][2] = GameCanvas2.resources.createView(618);
                sprites[2][0] = GameCanvas2.resources.createView(266, false);
                sprites[2][1] = GameCanvas2.resources.createView(266, false);
                sprites[2][2] = GameCanvas2.resources.createView(266, false);
                portrait = TriggerTable.triggers[10].portrait;
                shadowId = TriggerTable.triggers[10].shadowId;
                break;
            }
        }
    }

    /**
     * For types 6, 9 and 10, sets each row-3 view to reversed and moves it to its last frame
     * index. Other types are untouched. It needs the row-3 views that loadSprites creates in all
     * three columns for these types.
     */
    public void tickAnimations() {
        switch (unitType) {
            case 6:
                for (int i = 0; i < 3; i++) {
                    sprites[3][i].setReversed();
                    // length() - 1 is the last valid index, for example 5 for a six-frame view.
                    sprites[3][i].seek(sprites[3][i].length() - 1);
                }
                break;
            case 9:
                for (int i = 0; i < 3; i++) {
                    sprites[3][i].setReversed();
                    sprites[3][i].seek(sprites[3][i].length() - 1);
                }
                break;
            case 10:
                for (int i = 0; i < 3; i++) {
                    sprites[3][i].setReversed();
                    sprites[3][i].seek(sprites[3][i].length() - 1);
                }
                break;
        }
    }

    /**
     * Replaces any slot arrays with one-entry arrays holding the given trigger, a zero timer and a
     * -1 counter. These arrays have no slots 1 to 3, which applyStatChange indexes.
     */
    private void setTarget(int triggerId) {
        targets = new Trigger[1];
        targets[0] = TriggerTable.triggers[triggerId];
        targetTimers = new int[1];
        targetTimers[0] = 0;
        statModifiers = new byte[1];
        // The counter starts at -1 here, whereas the four-slot arrays from loadSprites start at 0.
        statModifiers[0] = -1;
    }

    // a -1 entry leaves that cell empty; row 2 is loaded with the flag off
    public void loadSpriteTable(int[][] spriteIds) {
        sprites = new CellCursor[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (spriteIds[i][j] != -1) {
                    sprites[i][j] = GameCanvas2.resources.createView(spriteIds[i][j], i != 2);
                }
            }
        }
    }
}
