/**
 * The attack rules on the map's units. handleEvent takes the action events (group 0x40000000)
 * that units queue, applyAction carries an action out, and strike takes health off a unit.
 */
public class Combat {
    private TileMap map;

    public Combat(TileMap map) {
        this.map = map;
    }

    /**
     * tag is the acting unit, index its trigger slot and count a target tile packed as x << 16 | y.
     * A unit without triggers acts on its own tile. Using a slot starts its delay and uses up one
     * of a positive count. Types 1 and 2 first play the pose that setCommand(3) picks, and
     * GameWorld applies the action when it ends; other units act at once.
     */
    public void handleEvent(PackedValue event) {
        BattleUnit unit = ObjectPool.getSlot(event.tag);
        if (unit == null || unit.command == 2) {
            return;
        }
        if (unit.targets == null) {
            applyAction(unit, null, unit.tileX, unit.tileY);
            return;
        }
        Trigger trigger = unit.targets[event.index];
        if (trigger == null || unit.targetTimers[event.index] > 0) {
            return;
        }
        unit.targetTimers[event.index] = trigger.delay;
        if (unit.statModifiers[event.index] > 0) {
            --unit.statModifiers[event.index];
        }
        unit.activeTarget = event.index;
        if (unit.unitType == 1 || unit.unitType == 2) {
            unit.setCommand(3);
        } else {
            applyAction(unit, trigger, event.count >> 16, event.count & 0xFFFF);
        }
    }

    /**
     * Without a trigger, unit hits the opposing units within shadowId tiles of x, y with its
     * portrait, and types 24, 31 and 37 end at their first hit, as they end when blocked. A trigger
     * without a spawnType hits the opposing units in its area in front of unit. One with a spawnType sends
     * out a unit of that type at x, y, or in front of unit when both are 0, and returns true.
     */
    public boolean applyAction(BattleUnit unit, Trigger trigger, int x, int y) {
        if (trigger == null) {
            if (hitArea(unit, x - unit.shadowId, y - unit.shadowId, 2 * unit.shadowId + 1, 2 * unit.shadowId + 1, unit.portrait)) {
                switch (unit.unitType) {
                    case 24:
                    case 31:
                    case 37:
                        unit.setCommand(2);
                }
            }
            return false;
        }
        if (trigger.spawnType == 0) {
            int[] area = ObjectPool.computeBounds(unit, trigger.areaWidth, trigger.range);
            hitArea(unit, area[0], area[1], area[2], area[3], trigger.portrait);
            return false;
        }
        if (x == 0 && y == 0) {
            int[] front = ObjectPool.computeBounds(unit, 1, 1);
            x = front[0];
            y = front[1];
        }
        if (map.cellXOf(x) < 0 || map.cellYOf(y) < 0 || map.objectCounts[map.cellYOf(y)][map.cellXOf(x)] <= 0) {
            return false;
        }
        BattleUnit sent = ObjectPool.acquire();
        if (sent == null) {
            return false;
        }
        sent.unitType = trigger.spawnType;
        sent.setPosition(x, y);
        sent.facing = unit.facing;
        sent.team = unit.team;
        sent.follower = unit;
        sent.moveCount = trigger.range;
        sent.portrait = trigger.portrait;
        sent.shadowId = trigger.shadowId;
        sent.speed = trigger.delay;
        sent.hp = 1000;
        sent.attack = Battle.projectileSpeed;
        sent.level = sent.attack;
        if (trigger.spriteIds == null) {
            sent.loadSprites();
        } else {
            sent.loadSpriteTable(trigger.spriteIds);
        }
        map.insertObject(sent);
        // A hook (22) draws its line back to its sender. The player steers a type 19 or 24 unit
        // until GameWorld hands control back.
        if (sent.unitType == 22) {
            ObjectPool.activeHook = sent;
        } else if (sent.unitType == 19 || sent.unitType == 24) {
            ObjectPool.pendingActor = sent;
        }
        return true;
    }

    /**
     * A unit that is dying, or still blinking from its last hit (hurtTimer), takes nothing. Health
     * is hp, full at 1000. A unit brought to 0 starts dying; any other blinks for 20 ticks. A
     * source is reported to the target (GameCanvas.resolveInteraction), which then turns on it.
     */
    public void strike(BattleUnit source, BattleUnit target, int amount) {
        if (target.command == 2 || target.hurtTimer > 0) {
            return;
        }
        if (source != null) {
            RenderQueue.add(0x20000002, source.ticks, target.ticks, 0);
        }
        target.hp -= amount;
        if (target.hp <= 0) {
            target.hp = 0;
            target.setCommand(2);
        } else {
            target.hurtTimer = 20;
        }
    }

    /**
     * Strikes every unit of another team on the tiles left..left+width-1, top..top+height-1, except
     * unit and its sender. A hook (type 22) strikes nothing but reports every unit it meets, which
     * it may then carry. Returns true when anything was struck.
     */
    private boolean hitArea(BattleUnit unit, int left, int top, int width, int height, int amount) {
        boolean hit = false;
        for (int tx = left; tx < left + width; ++tx) {
            for (int ty = top; ty < top + height; ++ty) {
                for (BattleUnit other = ObjectPool.getSlot(map.getTileOverlay(tx, ty)); other != null; other = ObjectPool.getSlot(map.getNextObject(other.ticks))) {
                    if (other == unit || other == unit.follower) {
                        continue;
                    }
                    if (unit.unitType == 22) {
                        RenderQueue.add(0x20000002, unit.ticks, other.ticks, 0);
                    } else if (Battle.isEnemy(unit.team, other.team)) {
                        strike(unit, other, amount);
                        hit = true;
                    }
                }
            }
        }
        return hit;
    }
}
