/**
 * Owns one TileMap and the mover, combat and AI helpers built on it, and advances each unit found
 * in the map's cell chains at most once per tick. loadMap must run first to reset the object pool
 * and fill the map. updateWorld then walks each occupied cell's slot chain, updates each unit
 * through updateUnit, clears the per-tick mark in a second pass, and calls ObjectPool.tick.
 * updateUnit dispatches by unit type and command to the helpers, the render queue and the sound
 * queue. Player input in moveUnit and handleUnit resets the shared static idleTicks counter, which
 * drives idle poses.
 */
public class GameWorld {
   /**
    * This field is declared first because field initialisers run in order and each of the three
    * helpers below is handed this map. TileMap receives the dimensions as 192 then 256.
    */
   public TileMap map = new TileMap(192, 256);
   public EventHandler unitMover = new EventHandler(this.map);
   public Combat combat = new Combat(this.map);
   public GameCanvas monsterAi = new GameCanvas(this.map);
   /**
    * Counts ticks since the last player input. It is static, so every GameWorld shares it, and
    * updateUnit starts idle poses only once it passes 100.
    */
   public static int idleTicks;

   public GameWorld() {
      idleTicks = 0;
   }

   /**
    * CommandChecker and ObjectPool are reset before the map loads, and idleTicks is cleared
    * afterwards. For example, map id 3 reads the resource /3_0.map.
    */
   public void loadMap(int mapId) {
      CommandChecker.init(this.map);
      ObjectPool.reset();
      this.map.loadMap(new StringBuffer().append("/").append(mapId).append("_0.map").toString());
      idleTicks = 0;
      System.gc();
   }

   /**
    * Each call is one tick: the first pass over the map updates units, the second clears their
    * per-tick marks, and ObjectPool.tick runs last.
    */
   public void updateWorld() {
      ++idleTicks;

      int row;
      int col;
      // Cells are scanned from the last row and column back to the first. Only cells whose
      // objectCounts entry is positive have their slot chain walked, and slot 0 ends a chain.
      for(row = this.map.objectCounts.length - 1; row >= 0; --row) {
         for(col = this.map.objectCounts[row].length - 1; col >= 0; --col) {
            if (this.map.objectCounts[row][col] > 0) {
               int slot = this.map.getCellHead(col, row);

               while(slot != 0) {
                  BattleUnit unit = ObjectPool.getSlot(slot);
                  // The next slot is read before updateUnit runs, because the update can take the
                  // unit off the map through removeObject.
                  slot = this.map.getChainNext(slot);
                  // A unit reached a second time in the same pass is skipped inside updateUnit
                  // because its 0x80 bit is already set.
                  this.updateUnit(unit);
               }
            }
         }
      }

      // clear the "already updated this tick" bit (0x80) set by updateUnit
      for(row = this.map.objectCounts.length - 1; row >= 0; --row) {
         for(col = this.map.objectCounts[row].length - 1; col >= 0; --col) {
            if (this.map.objectCounts[row][col] > 0) {
               for(int slot = this.map.getCellHead(col, row); slot != 0; slot = this.map.getChainNext(slot)) {
                  BattleUnit unit = ObjectPool.getSlot(slot);
                  if (unit != null) {
                     unit.flags &= ~0x80;
                  }
               }
            }
         }
      }

      ObjectPool.tick();
   }

   /**
    * Turns a direction from 0 to 3 into a target tile next to the unit, or two tiles away for
    * commands 5, 6 and 7 when the direction matches facing. It then queues a RenderQueue entry
    * according to the unit's command. A null unit or command 2 is ignored.
    */
   public static void moveUnit(BattleUnit unit, byte direction) {
      if (unit == null || unit.command == 2) {
         return;
      }

      // A player unit moving in any direction other than Rotation.rotate(facing) resets idleTicks.
      // It is refused while its offset from 8 on either axis exceeds level: offsetX 11 with level
      // 2 gives |11 - 8| = 3 > 2, so nothing happens.
      if (unit.isPlayerUnit() && direction != Rotation.rotate(unit.facing)) {
         idleTicks = 0;
         if (Math.abs(unit.offsetY - 8) > unit.level || Math.abs(unit.offsetX - 8) > unit.level) {
            return;
         }
      }

      // Unit type 24 takes the new facing at once, so the double-step test below always sees a
      // match for it.
      if (unit.unitType == 24) {
         unit.facing = direction;
      }

      int x = unit.tileX;
      int y = unit.tileY;
      // Direction 0 decreases y, 1 increases x, 2 increases y and 3 decreases x; any other value
      // keeps the unit's own tile. For example, tile (4,4) with direction 1, command 5 and facing
      // 1 gives x = 6.
      switch(direction) {
      case 0:
         --y;
         if ((unit.command == 5 || unit.command == 7 || unit.command == 6) && direction == unit.facing) {
            --y;
         }
         break;
      case 1:
         ++x;
         if ((unit.command == 5 || unit.command == 7 || unit.command == 6) && direction == unit.facing) {
            ++x;
         }
         break;
      case 2:
         ++y;
         if ((unit.command == 5 || unit.command == 7 || unit.command == 6) && direction == unit.facing) {
            ++y;
         }
         break;
      case 3:
         --x;
         if ((unit.command == 5 || unit.command == 7 || unit.command == 6) && direction == unit.facing) {
            --x;
         }
      }

      // Command 0 always turns and queues. Command 1 does so only for the facing direction or
      // Rotation.rotate(facing) and drops every other direction.
      switch(unit.command) {
      case 0:
         unit.facing = direction;
         RenderQueue.add(-2147483647, unit.ticks, x, y);
         break;
      case 1:
         if (direction == unit.facing || direction == Rotation.rotate(unit.facing)) {
            unit.facing = direction;
            RenderQueue.add(-2147483647, unit.ticks, x, y);
         }
         break;
      // For the facing direction, command 5 queues spriteSet; for Rotation.rotate(facing) it
      // queues ticks; both play sound 5 and keep facing. Any other direction detaches the unit
      // first, then turns it and queues ticks.
      case 5:
         if (direction == unit.facing) {
            RenderQueue.add(-2147483647, unit.spriteSet, x, y);
            GameCanvas2.queueSound((byte)5, (byte)1);
         } else if (direction == Rotation.rotate(unit.facing)) {
            RenderQueue.add(-2147483647, unit.ticks, x, y);
            GameCanvas2.queueSound((byte)5, (byte)1);
         } else {
            EventHandler.detachFromParent(unit, 0);
            unit.facing = direction;
            RenderQueue.add(-2147483647, unit.ticks, x, y);
         }
         break;
      // Commands 6 and 7 never change facing here and ignore any direction other than facing and
      // Rotation.rotate(facing).
      case 6:
         if (direction == unit.facing) {
            RenderQueue.add(-2147483647, unit.spriteSet, x, y);
         } else if (direction == Rotation.rotate(unit.facing)) {
            RenderQueue.add(-2147483647, unit.ticks, x, y);
         }
         break;
      case 7:
         if (direction == unit.facing) {
            RenderQueue.add(-2147483647, unit.spriteSet, x, y);
         } else if (direction == Rotation.rotate(unit.facing)) {
            RenderQueue.add(-2147483647, unit.ticks, x, y);
         }
         break;
      // Commands 8 and 9 react only to a new direction: the unit drops to command 0, turns, and
      // two entries are queued.
      case 8:
      case 9:
         if (direction != unit.facing) {
            unit.setCommand(0);
            unit.facing = direction;
            RenderQueue.add(-2147483647, unit.ticks, x, y);
            RenderQueue.add(16777248, 0, 1, 0);
         }
      }

   }

   /**
    * Raises the follower's statModifiers[2] by one, capped at 3, so a value of 3 stays 3. It then
    * takes this unit off the map and makes the follower the pool's pendingActor. Nothing happens
    * without a follower or when the follower has command 2.
    */
   public void boostOwner(BattleUnit unit) {
      if (unit.follower != null && unit.follower.command != 2) {
         unit.follower.statModifiers[2]++;
         if (3 < unit.follower.statModifiers[2]) {
            unit.follower.statModifiers[2] = 3;
         }

         this.map.restoreObjectTile(unit);
         this.map.removeObject(unit);
         ObjectPool.pendingActor = unit.follower;
      }

   }

   /**
    * Acts on a unit's input. Type 19 restores its tile, moves to command 3, plays sound 10 and
    * passes control to its follower. Other units are handled by their current command below.
    */
   public void handleUnit(BattleUnit unit) {
      if (unit.unitType == 19) {
         this.map.restoreObjectTile(unit);
         unit.setCommand(3);
         GameCanvas2.queueSound((byte)10, (byte)1);
         ObjectPool.pendingActor = unit.follower;
         return;
      }

      // Player input clears idleTicks and ends idle pose 3.
      if (unit.isPlayerUnit()) {
         idleTicks = 0;
         if (unit.pose == 3) {
            unit.pose = 0;
         }
      }

      switch(unit.command) {
      // Only unit types 0, 1 and 2 act on command 0, with effect masks 2, 4 and 8; any other type
      // returns at once.
      case 0: {
         int effectMask;
         switch(unit.unitType) {
         case 0:
            effectMask = 2;
            break;
         case 1:
            effectMask = 4;
            break;
         case 2:
            effectMask = 8;
            break;
         default:
            return;
         }

         // bounds holds the x, y, width and height of the tile rectangle to search. Every tile in
         // it is scanned, along with each object chained from that tile's overlay.
         int[] bounds = ObjectPool.computeBounds(unit, 3, 1);

         for(int tx = bounds[0]; tx < bounds[0] + bounds[2]; ++tx) {
            for(int ty = bounds[1]; ty < bounds[1] + bounds[3]; ++ty) {

               for(BattleUnit other = ObjectPool.getSlot(this.map.getTileOverlay(tx, ty)); other != null; other = ObjectPool.getSlot(this.map.getNextObject(other.ticks))) {
                  if ((other.flags & 32) == 0 && other.effects != null) {
                     for(int k = 0; k < other.effects.length; ++k) {
                        // The first effect with bit 67108864 and this unit's mask bit, on an
                        // object without flag 32, queues an entry with both units' ticks and ends
                        // the call. A unit in pose 6 first has its stamina zeroed, moves to pose 7
                        // and reapplies its command.
                        if ((other.effects[k].second & 67108864) != 0 && (other.effects[k].second & effectMask) != 0) {
                           if (unit.pose == 6) {
                              unit.stamina = 0;
                              ++unit.pose;
                              unit.setCommand(unit.command);
                           }

                           RenderQueue.add(67108864 | effectMask, other.ticks, unit.ticks, 0);
                           return;
                        }
                     }
                  }
               }
            }
         }

         // Without such a hit, the unit's targets are tried. activeTarget 0 returns with nothing
         // queued. A kind 5 target with a follower is queued for the follower. Otherwise an entry
         // is queued only when the target's modifier is non-zero and its timer is 0 or below.
         if (unit.targets != null) {
            if (unit.activeTarget == 0) {
               return;
            }

            if (unit.targets[unit.activeTarget].kind == 5 && unit.follower != null) {
               RenderQueue.add(1073741824, unit.follower.ticks, unit.activeTarget, 0);
               break;
            }

            if (unit.statModifiers[unit.activeTarget] != 0 && unit.targetTimers[unit.activeTarget] <= 0) {
               RenderQueue.add(1073741824, unit.ticks, unit.activeTarget, 0);
            }
         }
         break;
      }
      case 5:
         EventHandler.detachFromParent(unit, 0);
         break;
      case 11:
         // Command 11 fills hp by 100 per call until it reaches 1000, then clamps it, switches
         // to command 10 and moves the leader to command 2.
         unit.hp += 100;
         if (unit.hp >= 1000) {
            unit.command = 10;
            unit.hp = 1000;
            unit.leader.setCommand(2);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Per-tick update of one unit, skipped when bit 0x80 shows it already ran this tick.
    * Type-specific steps come first. Types 7, 8, 9, 10, 14, 44, 45 and 46 return after their own
    * step, and 44 does nothing at all. Other types go on to the shared timers, player or AI logic,
    * and the command step.
    */
   private void updateUnit(BattleUnit unit) {
      if ((unit.flags & 128) != 0) {
         return;
      }

      unit.flags |= 128;
      switch(unit.unitType) {
      case 0:
         // speed counts down only while positive. When it reaches 0, level takes the value of
         // attack and sound 16 plays, so speed 1 triggers this in the current call and speed 0
         // never does.
         if (unit.speed > 0 && --unit.speed <= 0) {
            unit.level = unit.attack;
            GameCanvas2.queueSound((byte)16, (byte)1);
         }

         // In the same way, stamina running out advances pose by one and reapplies the current
         // command through setCommand, with sound 24.
         if (unit.stamina > 0 && --unit.stamina <= 0) {
            ++unit.pose;
            unit.setCommand(unit.command);
            GameCanvas2.queueSound((byte)24, (byte)1);
         }
         break;
      case 6:
         this.monsterAi.updateWait(unit);
         break;
      case 7:
      case 8:
         this.monsterAi.updateTimer(unit);
         return;
      case 9:
      case 10:
         this.monsterAi.updateState(unit);
         return;
      case 14:
      case 46:
         this.monsterAi.updateSwitch(unit);
         return;
      case 44:
         return;
      case 45:
         this.monsterAi.updateIdle(unit);
         return;
      default:
         break;
      }

      // Each target timer and hurtTimer drop by one per tick and stop at 0.
      if (unit.targetTimers != null) {
         for(int i = 0; i < unit.targetTimers.length; ++i) {
            if (unit.targetTimers[i] > 0) {
               --unit.targetTimers[i];
            }
         }
      }

      if (unit.hurtTimer > 0) {
         --unit.hurtTimer;
      }

      // Player units regain 1 hp per tick up to 1000 and can take idle poses; all other units are
      // driven by monsterAi.updateActor.
      if (unit.isPlayerUnit()) {
         if (unit.hp < 1000) {
            ++unit.hp;
         }

         // Idle poses need command 0, a Settings.state other than 1, and more than 100 ticks
         // without input. Pose 0 switches to pose 3, with its sprite rewound, when randomRange(1,
         // 1000) returns less than 10. Pose 3 returns to 0 once its sprite reaches the end.
         if (unit.command == 0 && Settings.state != 1 && idleTicks > 100) {
            switch(unit.pose) {
            case 0:
               if (GameCanvas2.randomRange(1, 1000) < 10) {
                  unit.pose = 3;
                  unit.getCurrentSprite().seek(0);
               }
               break;
            case 3:
               if (unit.getCurrentSprite().isAtEnd()) {
                  unit.pose = 0;
               }
               break;
            default:
               break;
            }
         }
      } else {
         this.monsterAi.updateActor(unit);
      }

      switch(unit.command) {
      case 1:
         // A type 19 unit at command 1 whose follower is 15 or more tiles from the unit's start on
         // either axis restores its tile and stops. Every other command 1 unit falls through to
         // the mover, as commands 4, 6 and 7 do.
         if (unit.unitType == 19 && (Math.abs(unit.startX - unit.follower.tileX) >= 15 || Math.abs(unit.startY - unit.follower.tileY) >= 15)) {
            this.map.restoreObjectTile(unit);
            break;
         }
      case 4:
      case 6:
      case 7:
         this.unitMover.updateObject(unit);
         break;
      // Command 2 detaches the unit, then waits while it has a sprite that has not reached its
      // end; player units are never removed here. Type 24 makes a follower in command 10 or 2 the
      // pendingActor and resets a command 10 follower to 0. Type 22 only resets a command 10
      // follower to 0. Other types queue two entries. The unit then leaves the map.
      case 2: {
         EventHandler.detachFromParent(unit, 2);
         CellCursor sprite = unit.getCurrentSprite();
         if (sprite != null && !sprite.isAtEnd() || unit.isPlayerUnit()) {
            break;
         }

         if (unit.unitType == 24) {
            if (unit.follower.command == 10) {
               ObjectPool.pendingActor = unit.follower;
               ObjectPool.pendingActor.setCommand(0);
            } else if (unit.follower.command == 2) {
               ObjectPool.pendingActor = unit.follower;
            }
         } else if (unit.unitType == 22) {
            if (unit.follower.command == 10) {
               unit.follower.setCommand(0);
            }
         } else {
            RenderQueue.add(67108928, unit.ticks, 0, 0);
            RenderQueue.add(536870928, unit.ticks, 0, 0);
         }

         this.map.removeObject(unit);
         break;
      }
      // In command 3, a type 19 unit in pose 3 waits for its sprite to finish and then switches to
      // pose 4. In any other pose it counts speed down and moves to command 2 when speed reaches
      // 0.
      case 3:
         if (unit.unitType == 19) {
            if (unit.pose == 3) {
               if (unit.getCurrentSprite().isAtEnd()) {
                  unit.pose = 4;
               }
               break;
            }

            if (--unit.speed <= 0) {
               unit.setCommand(2);
            }
            break;
         }

         // Other units act only when the current sprite reaches its end: type 39 switches to pose
         // 1, and every other type resolves its active target.
         if (unit.getCurrentSprite().isAtEnd()) {
            if (unit.unitType == 39) {
               unit.pose = 1;
               break;
            }

            // Kind 4 plays sound 17 for type 1 units, then falls into kinds 5 and 6, which reset
            // to command 0 and apply the action. Kind 8 plays sound 20, then falls into kind 9,
            // which moves to command 10 when applyAction returns true and to command 0 otherwise.
            switch(unit.targets[unit.activeTarget].kind) {
            case 4:
               if (unit.unitType == 1) {
                  GameCanvas2.queueSound((byte)17, (byte)1);
               }
            case 5:
            case 6:
               unit.setCommand(0);
               this.combat.applyAction(unit, unit.targets[unit.activeTarget], 0, 0);
               break;
            case 8:
               GameCanvas2.queueSound((byte)20, (byte)1);
            case 9:
               if (this.combat.applyAction(unit, unit.targets[unit.activeTarget], 0, 0)) {
                  unit.setCommand(10);
                  break;
               }
               unit.setCommand(0);
               break;
            case 10:
               GameCanvas2.startSlide(unit);
               unit.setCommand(0);
               GameCanvas2.queueSound((byte)19, (byte)1);
               break;
            default:
               unit.setCommand(0);
               break;
            }

            // After a target whose modifier is 0, the next slot is selected; if selectNextSlot
            // succeeds, the slot cache is reset and the highlight timer restarted.
            if (unit.statModifiers[unit.activeTarget] == 0 && GameCanvas2.selectNextSlot(true)) {
               GameCanvas2.resetSlotCache();
               GameCanvas2.highlightTimer = GameCanvas2.highlightFrames;
            }
         }
         break;
      default:
         break;
      }
   }
}
