/*
 * Runs the per-tick behaviour of tile-based battle units, and separately a timed splash screen
 * that unpacks an encrypted resource before the game starts. updateActor applies a per-type rule,
 * and otherwise runs a state machine keyed by effectCount: 0 patrol, 1 chase, 2 walk home, 3
 * countdown wander, 4 pursue and 5 wait or follow. onEvent routes queued packets to handlers that
 * move units between those states; both paths read and change tile bits and per-tile object chains
 * through the shared TileMap and ObjectPool. The splash path reads raw bytes in a static
 * initializer, decrypts them in the MIDlet constructor, shows a logo in run() for a fixed budget
 * and then bumps the static started counter, which the time, resource and display helpers check
 * first. SHA-1 and RC4 state live in instance fields, so each digest needs sha1Reset, then
 * sha1Update calls, then sha1Digest, in that order.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Tile grid queried for tile tags and per-tile object chains, and changed through
	 * restoreObjectTile, orTileBits, clearTileBits and insertObject.
	 */
	private TileMap level;
	/**
	 * Built from level in the game constructor; its findPath results are stored in spriteIds as
	 * [x, y] waypoints that followPath consumes.
	 */
	private PathFinder pathFinder;

	/**
	 * Game-side constructor; it leaves the splash timing fields at zero.
	 */
	public GameCanvas(TileMap tileMap) {
		level = tileMap;
		pathFinder = new PathFinder(level);
	}

	/**
	 * Called per unit per tick. Units with command 2, and type 6, are skipped. Flag 0x20 freezes a
	 * unit except for finishing its pose animation. Types with a returning case never reach the
	 * effectCount dispatch at the bottom; type 37 breaks into it.
	 */
	public void updateActor(BattleUnit unit) {
		if ((unit.command == 2) || (unit.unitType == 6))
			return;

		if ((unit.flags & 0x20) != 0) {
			switch (unit.unitType) {
			case 21:
			case 29:
			case 36:
				// When the animation ends, pose 5 unfreezes the unit by clearing 0x20 and
				// returning to pose 0. Pose 6, set by handleDeath, moves to pose 4 with the flag
				// still set, so the unit stays frozen.
				if (unit.getCurrentSprite().isAtEnd()) {
					switch (unit.pose) {
					case 5:
						unit.flags &= ~0x20;
						unit.pose = 0;
						break;
					case 6:
						unit.pose = 4;
						break;
					}
				}
			}
			return;
		}

		switch (unit.unitType) {
		case 4:
		case 5:
			steerByCrowd(unit);
			return;
		case 19:
			if (unit.pose == 4) {
				RenderQueue.add(0x40000000, unit.ticks, 0, 0);
			}
			return;
		// Type 22 moves along its facing until isOutOfRange, then switches to effectCount 2.
		// During that phase spriteSet holds the slot id of a carried object, or 0 when there is
		// none, and the phase ends when the carried object, or the unit itself, stands on the
		// follower's tile.
		case 22:
			if (unit.effectCount == 2) {
				if (unit.spriteSet != 0) {
					BattleUnit carried = ObjectPool.getSlot(unit.spriteSet);
					if ((carried.tileX == unit.follower.tileX)
							&& (carried.tileY == unit.follower.tileY)) {
						// The drop event packs the follower's tile as x in the high 16 bits and y
						// in the low 16; for example (3, 7) becomes 0x00030007.
						level.restoreObjectTile(carried);
						RenderQueue.add(0x10000002, unit.follower.ticks,
								(unit.follower.tileX << 16) | unit.follower.tileY, 0);
						// Both finishing branches mark the unit command 2 and clear the static
						// ObjectPool.activeHook before restoring the unit's tile.
						unit.setCommand(2);
						ObjectPool.activeHook = null;
						level.restoreObjectTile(unit);
						return;
					}
				} else if ((unit.tileX == unit.follower.tileX)
						&& (unit.tileY == unit.follower.tileY)) {
					unit.setCommand(2);
					ObjectPool.activeHook = null;
					level.restoreObjectTile(unit);
					return;
				}
				// Otherwise the event targets the tile one step along the rotated facing (0 up, 1
				// right, 2 down, 3 left). For example, if Rotation.rotate returns 1 for a unit at
				// (4, 6), the tile is (5, 6); any carried object gets the same event.
				byte rotation = Rotation.rotate(unit.facing);
				int tileX = unit.tileX;
				int tileY = unit.tileY;
				switch (rotation) {
				case 0:
					tileY--;
					break;
				case 1:
					tileX++;
					break;
				case 2:
					tileY++;
					break;
				case 3:
					tileX--;
					break;
				}
				RenderQueue.add(0x80000001, unit.ticks, tileX, tileY);
				if (unit.spriteSet != 0) {
					RenderQueue.add(0x80000001, unit.spriteSet, tileX, tileY);
				}
			} else if (isOutOfRange(unit)) {
				unit.effectCount = 2;
				level.restoreObjectTile(unit);
			} else {
				GameWorld.moveUnit(unit, unit.facing);
				RenderQueue.add(0x40000000, unit.ticks, 0, 0);
			}
			return;
		case 24:
			GameWorld.moveUnit(unit, unit.facing);
			RenderQueue.add(0x40000000, unit.ticks, 0, 0);
			return;
		case 25:
		case 26:
			if (hasEnemyOnTile(unit)) {
				RenderQueue.add(0x40000000, unit.ticks, 0, 0);
			}
			return;
		case 31:
			if (isOutOfRange(unit)) {
				unit.setCommand(2);
				level.restoreObjectTile(unit);
			} else {
				GameWorld.moveUnit(unit, unit.facing);
				RenderQueue.add(0x40000000, unit.ticks, 0, 0);
			}
			return;
		// Type 38 first drains stamina, which resolveInteraction sets to 100, and reverses its
		// sprite when it reaches zero. It then waits for any non-zero pose animation to finish
		// before falling through to the targeting shared with 40 and 36.
		case 38:
			if (unit.stamina > 0) {
				if (--unit.stamina <= 0)
					unit.getCurrentSprite().setReversed();
				return;
			}
			if (unit.pose != 0) {
				if (unit.getCurrentSprite().isAtEnd())
					unit.pose = 0;
				return;
			}
			// falls through
		case 40:
			// In state 4 the previous leader is kept while no new target is found; only once that
			// leader has command 2 does the unit restore its home facing and go back to state 0.
			if (unit.effectCount == 4) {
				BattleUnit found = findTarget(unit, unit.rank, false);
				if (found != null) {
					unit.leader = found;
					tryAttack(unit);
				} else if (unit.leader.command == 2) {
					unit.facing = unit.homeFacing;
					unit.effectCount = 0;
				}
				return;
			}
			// falls through
		case 36:
			// leader is cleared first so that findTarget skips its keep-the-old-leader test and
			// scans afresh for the nearest enemy.
			unit.leader = null;
			unit.leader = findTarget(unit, unit.rank, false);
			if (unit.leader != null) {
				tryAttack(unit);
			}
			return;
		// Once no spawns remain, a flagged type 37 drops its leader, then continues into the state
		// machine.
		case 37:
			if ((unit.leader != null) && (Settings.spawnCount == 0)
					&& ((unit.flags & 0x100) != 0)) {
				unit.leader = null;
			}
			break;
		case 39:
			RenderQueue.add(0x40000000, unit.ticks, 0, 0);
			return;
		// Type 41 queues its event on the first sprite frame and removes itself on the last.
		case 41:
			if (unit.getCurrentSprite().getIndex() == 0) {
				RenderQueue.add(0x40000000, unit.ticks, 0, 0);
			}
			if (unit.getCurrentSprite().getIndex() == unit.getCurrentSprite().length() - 1) {
				unit.setCommand(2);
			}
			return;
		}

		// effectCount values outside 0 to 5 do nothing this tick.
		switch (unit.effectCount) {
		case 0:
			patrol(unit);
			break;
		case 1:
			chase(unit);
			break;
		case 2:
			walkHome(unit);
			break;
		case 3:
			countdown(unit);
			break;
		case 4:
			pursue(unit);
			break;
		case 5:
			waitOrFollow(unit);
		}
	}

	/**
	 * Matches the offset exactly, so a packet carrying two of these values at once is ignored. The
	 * tag usually holds the subject's slot id.
	 */
	public void onEvent(PackedValue c) {
		switch (c.getOffset()) {
		case 1:
			handleStop(c);
			break;
		case 2:
			resolveInteraction(c);
			break;
		case 4:
			handleCollision(c);
			break;
		case 8:
			handleRelease(c);
			break;
		case 16:
			handleDeath(c);
			break;
		case 32:
			// Offset 32 packs four bytes into the tag: source slot in bits 24 to 31, genus in 16
			// to 23, cell x in 8 to 15 and cell y in 0 to 7; index is the target slot. For
			// example, tag 0x05251003 spawns genus 37 at (16, 3) from slot 5.
			spawnEffect(ObjectPool.getSlot(c.tag >> 24 & 0xFF),
					ObjectPool.getSlot(c.index),
					c.tag >> 16 & 0xFF, c.tag >> 8 & 0xFF, c.tag & 0xFF);
			break;
		}
	}

	/**
	 * The source is the slot in index and the target is the slot in tag.
	 */
	private void resolveInteraction(PackedValue c) {
		BattleUnit targetUnit = ObjectPool.getSlot(c.tag);
		BattleUnit sourceUnit = ObjectPool.getSlot(c.index);
		// Only non-player AI units react; types 7, 8 and 37 and removed or frozen sources are
		// ignored.
		if ((sourceUnit.unitType == 8) || (sourceUnit.unitType == 7)
				|| (sourceUnit.command == 2)
				|| (sourceUnit.unitType == 37)
				|| ((sourceUnit.flags & 0x20) != 0)
				|| sourceUnit.isPlayerUnit())
			return;
		// Touching a type 22 unit starts its return phase. Types 21 and 29 start wandering, and
		// the listed carriable types attach by storing their slot id in spriteSet and copying the
		// carrier's level.
		if (targetUnit.unitType == 22) {
			switch (sourceUnit.unitType) {
			case 21:
			case 29:
				if ((sourceUnit.flags & 0x20) == 0)
					startIdle(sourceUnit);
				break;
			case 23:
			case 30:
			case 32:
			case 33:
			case 34:
			case 42:
			case 43:
			case 50:
				targetUnit.spriteSet = sourceUnit.ticks;
				sourceUnit.level = targetUnit.level;
				break;
			}
			level.restoreObjectTile(targetUnit);
			targetUnit.effectCount = 2;
		} else if ((sourceUnit.unitType == 38)
				&& (sourceUnit.pose != 1)) {
			// A type 38 source restarts pose 1 from frame 0 and gets 100 ticks of stamina, which
			// updateActor counts down.
			sourceUnit.pose = 1;
			sourceUnit.getCurrentSprite().seek(0);
			sourceUnit.getCurrentSprite().clearReversed();
			sourceUnit.stamina = 100;
		} else if (targetUnit.unitType == 31 || targetUnit.unitType == 27 || targetUnit.unitType == 25) {
			startIdle(sourceUnit);
		} else {
			// Any other target is chased, unless it is already removed, in which case the source
			// heads home.
			if (targetUnit.command == 2)
				returnHome(sourceUnit);
			else
				setTarget(sourceUnit, targetUnit);
		}
	}

	/**
	 * Handles a blocked move. The packet's index and count hold the blocked tile, which
	 * advanceFacing compares with the tile ahead.
	 */
	private void handleStop(PackedValue c) {
		BattleUnit unit = ObjectPool.getSlot(c.tag);
		if (unit.command == 2)
			return;
		// The listed types ignore stops; type 22 starts its return phase, and types 24, 31 and 37
		// remove themselves.
		switch (unit.unitType) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 55:
		case 56:
			return;
		case 22:
			unit.effectCount = 2;
			return;
		case 24:
		case 31:
		case 37:
			unit.setCommand(2);
			return;
		// Otherwise the reaction depends on state: a patroller turns, a chaser recomputes its path
		// to the same leader, and a homeward unit recomputes its path home.
		default:
			switch (unit.effectCount) {
			case 0:
				advanceFacing(unit, c.index, c.count);
				break;
			case 1:
				setTarget(unit, unit.leader);
				break;
			case 2:
				returnHome(unit);
			}
		}
	}

	private void handleDeath(PackedValue c) {
		BattleUnit unit = ObjectPool.getSlot(c.tag);
		switch (unit.unitType) {
		// Type 35 freezes every same-team type 21, 29 or 36 unit within shadowId tiles on both
		// axes by setting pose 6 and flag 0x20. For example, shadowId 2 at (10, 10) covers the
		// square from (8, 8) to (12, 12).
		case 35:
			int	fromX = unit.tileX - unit.shadowId;
			int	fromY = unit.tileY - unit.shadowId;
			int		toX = unit.tileX + unit.shadowId;
			int		toY = unit.tileY + unit.shadowId;
			for (int x = fromX; x <= toX; ++x) {
				for (int y = fromY; y <= toY; ++y) {
					BattleUnit t = ObjectPool.getSlot(
							level.getTileOverlay(x, y));
					while (t != null) {
						if (((t.flags & 0x20) == 0)
								&& (t.team == unit.team)) {
							switch (t.unitType) {
							case 21:
							case 36:
							case 29:
								t.pose = 6;
								t.getCurrentSprite().seek(0);
								t.flags |= 0x20;
							}
						}
						t = ObjectPool.getSlot(
								level.getNextObject(t.ticks));
					}
				}
			}
			break;
		// Type 39 returns control to its leader: command 0, level reloaded from attack, and no
		// leader of its own.
		case 39:
			BattleUnit summoner = unit.leader;
			summoner.setCommand(0);
			summoner.level = summoner.attack;
			summoner.leader = null;
		}
		// Flag 0x100 units spawn a follow-up effect at their origin cell, but only while spawns
		// remain.
		if ((unit.flags & 0x100) != 0) {
			if ((Settings.spawnCount > 0)) {
				Settings.spawnCount--;
				spawnEffect(unit, null, unit.unitType, unit.originX,
						unit.originY);
			}
		}
	}

	/**
	 * State 0. A found enemy alerts allies; otherwise the unit walks its route, heads home when
	 * out of range, or keeps walking its facing unless patrolMode is 0.
	 */
	private void patrol(BattleUnit unit) {
		unit.leader = findTarget(unit, unit.rank, false);
		if (unit.leader != null) {
			notifyNearby(unit);
		} else if (unit.patrolMode == 4) {
			// Route coordinates are bytes, so & 0xFF reads them as 0 to 255. On reaching the
			// current waypoint, the index moves forward when active is true and backward
			// otherwise, wrapping at both ends, and the unit heads for the new waypoint.
			if ((unit.tileX == (unit.tileData[unit.animTime][0] & 0xFF))
					&& (unit.tileY == (unit.tileData[unit.animTime][1] & 0xFF))) {
				level.restoreObjectTile(
						unit);
				// Only a unit with command 0 moves on to the next waypoint.
				if (unit.command == 0) {
					if (unit.active) {
						unit.animTime++;
						if (unit.animTime == unit.tileData.length)
							unit.animTime = 0;
					} else {
						unit.animTime--;
						if (unit.animTime < 0)
							unit.animTime = (unit.tileData.length - 1);
					}
					GameWorld.moveUnit(
							unit,
							unit.getFacing(unit.tileData[unit.animTime][0] & 0xFF,
									unit.tileData[unit.animTime][1] & 0xFF));
				}
			} else {
				GameWorld.moveUnit(unit, unit.facing);
			}
		} else if (isOutOfRange(unit)) {
			returnHome(unit);
		} else if (unit.patrolMode != 0) {
			GameWorld.moveUnit(unit, unit.facing);
		}
	}

	/**
	 * Sends allies near subjectUnit after its leader. The scan covers every tile within shadowId
	 * on both axes and walks each tile's object chain.
	 */
	private void notifyNearby(BattleUnit subjectUnit) {
		if ((subjectUnit.unitType == 37) || (subjectUnit.unitType == 17)
				|| (subjectUnit.unitType == 18))
			return;
		int fromX = subjectUnit.tileX - subjectUnit.shadowId;
		int fromY = subjectUnit.tileY - subjectUnit.shadowId;
		int   toX = subjectUnit.tileX + subjectUnit.shadowId;
		int   toY = subjectUnit.tileY + subjectUnit.shadowId;
		for (int x = fromX; x <= toX; ++x) {
			for (int y = fromY; y <= toY; ++y) {
				BattleUnit t = ObjectPool.getSlot(
						level.getTileOverlay(x, y));
				while (t != null) {
					// Skipped are other teams, removed or frozen units, units already chasing
					// (effectCount 1) and the listed types.
					if ((t.team != subjectUnit.team)
							|| (t.command == 2)
							|| (t.unitType == 28)
							|| (t.unitType == 55)
							|| (t.unitType == 56)
							|| (t.unitType == 26)
							|| (t.unitType == 31)
							|| (t.unitType == 17)
							|| (t.unitType == 18)
							|| (t.unitType == 36)
							|| (t.unitType == 38)
							|| (t.unitType == 40)
							|| (t.effectCount == 1)
							|| ((t.flags & 0x20) != 0)) {
						t = ObjectPool.getSlot(
								level.getNextObject(t.ticks));
						continue;
					}
					// A type 21 unit in state 5 keeps its current behaviour.
					if (t.unitType == 21) {
						if (t.effectCount != 5)
							setTarget(t, subjectUnit.leader);
					} else {
						setTarget(t, subjectUnit.leader);
					}
					t = ObjectPool.getSlot(
							level.getNextObject(t.ticks));
				}
			}
		}
	}

	/**
	 * State 1. Losing the leader, the leader being removed or in pose 6, or straying out of range
	 * sends the unit home; type 37 instead queues its event and keeps moving straight.
	 */
	private void chase(BattleUnit unit) {
		if (isOutOfRange(unit) || (unit.leader == null)) {
			if (unit.unitType == 37) {
				RenderQueue.add(0x40000000, unit.ticks, 0, 0);
				GameWorld.moveUnit(unit, unit.facing);
			} else
				returnHome(unit);
			return;
		}
		if ((unit.leader.command == 2)
				|| (unit.leader.pose == 6)) {
			unit.leader = null;
			if (unit.unitType == 37) {
				RenderQueue.add(0x40000000, unit.ticks, 0, 0);
				GameWorld.moveUnit(unit, unit.facing);
			} else
				returnHome(unit);
			return;
		}
		notifyNearby(unit);
		// The result is discarded; the call matters for findTarget's side effect of starting a
		// type 21 flee.
		if (unit.unitType == 21)
			findTarget(unit, unit.extraPoints, false);
		// Short-circuit order matters: a successful attack means no move this tick, and the greedy
		// step is tried only when the stored path is missing or used up.
		if ((!tryAttack(unit)) && (!followPath(unit))
				&& (!stepToward(unit, unit.leader.tileX, unit.leader.tileY))) {
			// Only when all three fail is a fresh path computed from index 0. With no path, type
			// 37 moves straight and other types start wandering.
			unit.spriteIds = pathFinder.findPath(unit.tileX, unit.tileY,
					unit.leader.tileX, unit.leader.tileY, unit.getBlockMask());
			unit.mode = 0;
			if (unit.spriteIds == null)
				if (unit.unitType == 37)
					GameWorld.moveUnit(unit, unit.facing);
				else
					startIdle(unit);
		}
	}

	/**
	 * State 3. damage serves as a tick counter seeded with 20 to 40 by startIdle. Starting from
	 * 30, the unit re-picks a direction at 20 and 10 and heads home when the counter reaches 0.
	 */
	private void countdown(BattleUnit unit) {
		if (--unit.damage <= 0) {
			returnHome(unit);
			return;
		}
		// every tenth tick pick a new random free direction
		if (unit.damage % 10 == 0) {
			// A neighbour counts as free when its tile tag has mask 4 clear; each flag is 0 or 1,
			// so pickDirection can weight by them.
			int upFree = 0;
			int downFree = 0;
			int leftFree = 0;
			int rightFree = 0;
			if (((level.getTileTag(unit.tileX, unit.tileY - 1)) & 4) == 0)
				upFree = 1;
			if (((level.getTileTag(unit.tileX, unit.tileY + 1)) & 4) == 0)
				downFree = 1;
			if (((level.getTileTag(unit.tileX - 1, unit.tileY)) & 4) == 0)
				leftFree = 1;
			if (((level.getTileTag(unit.tileX + 1, unit.tileY)) & 4) == 0)
				rightFree = 1;
			unit.facing = pickDirection(upFree, downFree,
					leftFree, rightFree);
		}
		// This state searches with extraPoints as the range, while patrol and pursue use rank.
		unit.leader = findTarget(unit, unit.extraPoints, false);
		if (unit.leader != null)
			notifyNearby(unit);
	}

	/**
	 * State 4. A fresh target alerts allies; otherwise the old leader is kept until it is removed,
	 * after which type 37 drops it and other types head home.
	 */
	private void pursue(BattleUnit unit) {
		BattleUnit targetUnit = findTarget(unit, unit.rank, false);
		if (targetUnit != null) {
			unit.leader = targetUnit;
			notifyNearby(unit);
		} else if (unit.leader.command == 2) {
			if (unit.unitType == 37)
				setTarget(unit, null);
			else
				returnHome(unit);
		}
	}

	/**
	 * State 5, entered through startFlee. speed counts down from 200; at 0 the unit returns to
	 * pose 0 and state 0, and until then it refreshes its leader and keeps alerting allies.
	 */
	private void waitOrFollow(BattleUnit unit) {
		unit.speed--;
		if (unit.speed <= 0) {
			unit.pose = 0;
			clearState(unit);
		} else {
			BattleUnit targetUnit = findTarget(unit, unit.extraPoints, false);
			if (targetUnit != null) {
				unit.leader = targetUnit;
			}
			notifyNearby(unit);
		}
	}

	/**
	 * moveCount is a leash on each axis. With moveCount 5 and home (10, 10), the tile (14, 12) is
	 * in range and (15, 10) is out of range.
	 */
	private boolean isOutOfRange(BattleUnit unit) {
		if (unit.moveCount <= 0)
			return false;
		// A unit is out of range once either axis is at least moveCount tiles from its home
		// (homeX/homeY). A moveCount of 0 or less means unlimited range.
		if ((Math.abs(unit.tileX - unit.homeX) < unit.moveCount)
				&& (Math.abs(unit.tileY - unit.homeY) < unit.moveCount))
			return false;
		return true;
	}

	/**
	 * Returns true when the first attack slot's timer is at or below 0, the leader lies inside the
	 * slot's computeBounds area and the line to it is clear. Type 37 only queues its event, and a
	 * null targets array means no attack.
	 */
	private boolean tryAttack(BattleUnit unit) {
		if (unit.unitType == 37) {
			RenderQueue.add(0x40000000, unit.ticks, 0, 0);
			return false;
		}
		if (unit.targets == null)
			return false;
		if ((unit.targetTimers[0] <= 0) && (unit.targets[0] != null)) {
			Trigger slot = unit.targets[0];
			int[] area = ObjectPool.computeBounds(unit, slot.areaWidth, slot.range);
			// The area is half-open: x runs from area[0] inclusive to area[0] + area[2] exclusive,
			// and y likewise.
			if ((unit.leader.tileX < area[0])
					|| (unit.leader.tileX >= (area[0] + area[2]))
					|| (unit.leader.tileY < area[1])
					|| (unit.leader.tileY >= (area[1] + area[3]))
					|| (!hasClearPath(unit, unit.leader)))
				return false;
			// Only kinds 4 and 7 queue an event, and kind 7 also packs the leader's tile as x <<
			// 16 | y; any other kind still returns true.
			switch (slot.kind) {
			case 4:
				RenderQueue.add(0x40000000, unit.ticks, 0, 0);
				break;
			case 7:
				RenderQueue.add(0x40000000, unit.ticks, 0, (unit.leader.tileX << 16)
						| unit.leader.tileY);
			}
			return true;
		}
		return false;
	}

	/**
	 * State 2. Targets are searched only while in range. With no target the unit follows its path
	 * or steps greedily; when both fail, it either adopts its current tile as home or, if already
	 * home, restores its home facing and goes to state 0.
	 */
	private void walkHome(BattleUnit unit) {
		if (!isOutOfRange(unit))
			unit.leader = findTarget(unit, unit.rank, false);
		if (unit.leader != null)
			notifyNearby(unit);
		else if ((!followPath(unit))
				&& (!stepToward(unit, unit.homeX, unit.homeY))) {
			if ((unit.tileX != unit.homeX) || (unit.tileY != unit.homeY)) {
				rememberPosition(unit);
			} else {
				unit.facing = unit.homeFacing;
				clearState(unit);
				unit.animTime = 0;
			}
		}
	}

	/**
	 * Enters state 3, the wander timed by damage.
	 */
	private void startIdle(BattleUnit unit) {
		level.restoreObjectTile(
				unit);
		unit.effectCount = 3;
		unit.leader = null;
		unit.damage = GameCanvas2.randomRange(
				20, 40);
	}

	/**
	 * Enters state 5 with 200 ticks in speed, pose 3 and command 0, keeping target as the leader.
	 */
	private void startFlee(BattleUnit unit, BattleUnit target) {
		level.restoreObjectTile(
				unit);
		unit.effectCount = 5;
		unit.pose = 3;
		unit.command = 0;
		unit.leader = target;
		unit.speed = 200;
	}

	/**
	 * Enters state 2 with a new path home; a null path leaves walkHome to greedy steps.
	 */
	private void returnHome(BattleUnit unit) {
		level.restoreObjectTile(
				unit);
		unit.effectCount = 2;
		unit.leader = null;
		unit.spriteIds = pathFinder.findPath(unit.tileX, unit.tileY,
				unit.homeX, unit.homeY, unit.getBlockMask());
		unit.mode = 0;
	}

	/**
	 * Enters state 1 with a fresh path to targetUnit. A null target changes nothing, except that
	 * type 37 enters state 1 without a leader and then moves straight in chase.
	 */
	private void setTarget(BattleUnit unit, BattleUnit targetUnit) {
		if (unit == null)
			return;
		if (targetUnit == null) {
			if (unit.unitType == 37) {
				unit.leader = null;
				unit.effectCount = 1;
			}
			return;
		}
		unit.spriteIds = pathFinder.findPath(unit.tileX, unit.tileY,
				targetUnit.tileX, targetUnit.tileY, unit.getBlockMask());
		unit.effectCount = 1;
		unit.leader = targetUnit;
		unit.mode = 0;
	}

	/**
	 * Back to state 0, with no leader and no path.
	 */
	private void clearState(BattleUnit unit) {
		unit.effectCount = 0;
		unit.leader = null;
		unit.spriteIds = null;
		unit.mode = 0;
	}

	/**
	 * Uses mode as the index into the waypoints. Standing on the current waypoint only advances
	 * the index, with no move that tick; otherwise the unit moves toward it. Returns false when
	 * the path is missing or used up.
	 */
	private boolean followPath(BattleUnit unit) {
		if ((unit.spriteIds == null) || (unit.mode >= unit.spriteIds.length))
			return false;
		if ((unit.tileX == unit.spriteIds[unit.mode][0])
				&& (unit.tileY == unit.spriteIds[unit.mode][1]))
			unit.mode++;
		else
			GameWorld.moveUnit(
					unit,
					unit.getFacing(unit.spriteIds[unit.mode][0],
							unit.spriteIds[unit.mode][1]));
		return true;
	}

	/**
	 * Moves right (facing 1) or left (facing 3) toward targetX when the next tile's tag shares no
	 * bit with the unit's block mask; returns false when already aligned or blocked.
	 */
	private boolean stepHorizontal(BattleUnit unit, int targetX) {
		if ((unit.tileX < targetX)
				&& ((unit.getBlockMask())
						& level.getTileTag(unit.tileX + 1,
								unit.tileY)) == 0) {
			GameWorld.moveUnit(unit,
					(byte) 1);
			return true;
		}
		if ((unit.tileX > targetX)
				&& ((unit.getBlockMask())
						& level.getTileTag(unit.tileX - 1,
								unit.tileY)) == 0) {
			GameWorld.moveUnit(unit,
					(byte) 3);
			return true;
		}
		return false;
	}

	/**
	 * The vertical counterpart: facing 2 moves to y + 1 and facing 0 to y - 1.
	 */
	private boolean stepVertical(BattleUnit unit, int targetY) {
		if ((unit.tileY < targetY)
				&& ((unit.getBlockMask())
						& level.getTileTag(unit.tileX,
								unit.tileY + 1)) == 0) {
			GameWorld.moveUnit(unit,
					(byte) 2);
			return true;
		}
		if ((unit.tileY > targetY)
				&& ((unit.getBlockMask())
						& level.getTileTag(unit.tileX,
								unit.tileY - 1)) == 0) {
			GameWorld.moveUnit(unit,
					(byte) 0);
			return true;
		}
		return false;
	}

	/**
	 * The axis tried first depends on whether randomRange(1, 10) returns at most 5. If neither
	 * axis moves, the unit only turns toward the target, and callers then fall back to path
	 * finding.
	 */
	private boolean stepToward(BattleUnit unit, int targetX, int targetY) {
		boolean moved;
		if (GameCanvas2.randomRange(1, 10) <= 5) {
			moved = stepHorizontal(unit, targetX);
			if (!moved)
				moved = stepVertical(unit, targetY);
		} else {
			moved = stepVertical(unit, targetY);
			if (!moved)
				moved = stepHorizontal(unit, targetX);
		}
		if (!moved)
			unit.facing = unit.getFacing(targetX, targetY);
		return moved;
	}

	/**
	 * Types 17 and 18 scan only a strip across their facing. Priority 3 gives halfWidth 1, so for
	 * facings 0 and 2 the tiles from tileX - 1 to tileX + 1 are scanned. needTrace also scans the
	 * startX or startY line while the sub-tile offset shows the unit still overlapping its
	 * previous tile.
	 */
	private BattleUnit findNearbyTarget(BattleUnit unit) {
		int halfWidth = (unit.priority - 1) >> 1;
		BattleUnit subUnit = null;
		boolean needTrace = false;
		if ((unit.facing != 3)
				&& (unit.facing != 1)) {
			if (unit.startY > unit.tileY) {
				if (unit.offsetY > 8)
					needTrace = true;
			} else if (unit.startY < unit.tileY) {
				if (unit.offsetY < 8)
					needTrace = true;
			}
			int maxX = unit.tileX + halfWidth;
			for (int x = unit.tileX - halfWidth; x <= maxX; ++x) {
				subUnit = findActorAt(unit, x, unit.tileY);
				if (subUnit != null)
					return subUnit;
				if (needTrace) {
					subUnit = findActorAt(unit, x, unit.startY);
					if (subUnit != null)
						return subUnit;
				}
			}
		} else {
			if (unit.startX > unit.tileX) {
				if (unit.offsetX > 8)
					needTrace = true;
			} else if (unit.startX < unit.tileX) {
				if (unit.offsetX < 8)
					needTrace = true;
			}
			int maxY = unit.tileY + halfWidth;
			for (int y = unit.tileY - halfWidth; y <= maxY; ++y) {
				subUnit = findActorAt(unit, unit.tileX, y);
				if (subUnit != null)
					return subUnit;
				if (needTrace) {
					subUnit = findActorAt(unit, unit.startX, y);
					if (subUnit != null)
						return subUnit;
				}
			}
		}
		return null;
	}

	private BattleUnit findActorAt(BattleUnit unit, int tileX, int tileY) {
		int actorId = level.getTileOverlay(tileX, tileY);
		while (actorId != 0) {
			// The unit's own id is skipped. Only player units count, and those in pose 6 are
			// passed over.
			if (actorId != unit.ticks) {
				BattleUnit subUnit = ObjectPool.getSlot(actorId);
				if (subUnit.isPlayerUnit()) {
					if (subUnit.pose == 6) {
						actorId = level.getNextObject(actorId);
						continue;
					}
					// Catching a player removes this unit and queues two events; the second is
					// skipped when the player is ObjectPool.pendingActor.
					RenderQueue.add(0x4000001, unit.ticks, 0, 0);
					unit.setCommand(2);
					if (subUnit.ticks != ObjectPool.pendingActor.ticks)
						RenderQueue.add(0x1000040, subUnit.ticks, 0, 0);
					return subUnit;
				}
			}

			actorId = level.getNextObject(actorId);
		}
		return null;
	}

	/**
	 * Returns the current leader while it stays valid, otherwise the nearest enemy by Manhattan
	 * distance. With useRect the box reaches range tiles each way; otherwise computeBounds derives
	 * it from priority and range.
	 */
	private BattleUnit findTarget(BattleUnit unit, int range, boolean useRect) {
		if ((unit.unitType == 17)
				|| (unit.unitType == 18))
			return findNearbyTarget(unit);
		int startY = 0;
		int endY = 0;
		int startX = 0;
		int endX = 0;
		if (useRect) {
			startY = unit.tileY - range;
			endY = unit.tileY + range;
			startX = unit.tileX - range;
			endX = unit.tileX + range;
		} else {
			int[] bounds = ObjectPool.computeBounds(
					unit, unit.priority, range);
			startX = bounds[0];
			startY = bounds[1];
			endX = bounds[0] + bounds[2];
			endY = bounds[1] + bounds[3];
		}
		// The leader is kept only if it is not type 19, not removed, not in pose 6, inside the box
		// and in clear line.
		BattleUnit victimUnit = unit.leader;
		if ((victimUnit == null) || (victimUnit.unitType == 19)
				|| (victimUnit.command == 2)
				|| (victimUnit.pose == 6)
				|| (victimUnit.tileX < startX) || (victimUnit.tileX > endX)
				|| (victimUnit.tileY < startY) || (victimUnit.tileY > endY)
				|| (!hasClearPath(unit, victimUnit))) {
			BattleUnit nearest = null;
			int minimalDistance = 65535;

			// The scan visits x from startX up to endX - 1, and y from startY up to endY - 1.
			for (int x = startX; x < endX; ++x) {
				for (int y = startY; y < endY; ++y) {
					BattleUnit targetUnit = ObjectPool.getSlot(
							level.getTileOverlay(x, y));
					while (targetUnit != null) {
						if (Battle.isEnemy(targetUnit.team, unit.team)) {
							// Candidates must be enemies per Battle.isEnemy, lack flag 0x40, be
							// neither removed nor in pose 6, not be of types 24 to 27 or 31, and
							// be in clear line.
							if (((targetUnit.flags & 0x40) == 0)
									&& (targetUnit.command != 2)
									&& (targetUnit.unitType != 31)
									&& (targetUnit.unitType != 25)
									&& (targetUnit.unitType != 26)
									&& (targetUnit.unitType != 27)
									&& (targetUnit.unitType != 24)
									&& (targetUnit.pose != 6)
									&& (hasClearPath(unit, targetUnit))) {
								int actualDistance = Math
										.abs(unit.tileX - targetUnit.tileX)
										+ Math.abs(unit.tileY - targetUnit.tileY);
								// Strict less-than keeps the first candidate found on ties. From
								// (5, 5), a target at (7, 5) with distance 2 beats one at (6, 7)
								// with distance 3.
								if (actualDistance < minimalDistance) {
									minimalDistance = actualDistance;
									nearest = targetUnit;
								}
							}
						}

						targetUnit = ObjectPool
								.getSlot(level.getNextObject(targetUnit.ticks));
					}
				}
			}

			victimUnit = nearest;
		}
		// Any target makes a type 21 unit flee into state 5, unless it is already fleeing, and
		// queues the same events as findActorAt.
		if ((victimUnit != null) && (unit.unitType == 21)
				&& (unit.effectCount != 5)) {
			startFlee(unit, victimUnit);
			RenderQueue.add(0x4000001, unit.ticks, 0, 0);
			if ((victimUnit.isPlayerUnit())
					&& (victimUnit.ticks != ObjectPool.pendingActor.ticks))
				RenderQueue.add(0x1000040, victimUnit.ticks, 0, 0);
		}
		return victimUnit;
	}

	// walks the tiles on the line between both units and fails on a tile with bit 4 set
	private boolean hasClearPath(BattleUnit unit, BattleUnit targetUnit) {
		// Straight horizontal and vertical lines test only the tiles strictly between the units.
		// In the diagonal branch, row holds x and col holds y. It walks x from the left unit to
		// the right one, computes the line's y by integer division, and steps y one tile at a time
		// toward it so no tile is skipped.
		int dy = targetUnit.tileY - unit.tileY;
		int dx = targetUnit.tileX - unit.tileX;
		int col = 0;
		int row = 0;
		if (dy == 0) {
			int y = unit.tileY;
			int fromX = dx > 0 ? unit.tileX + 1 : targetUnit.tileX + 1;
			int toX = dx > 0 ? targetUnit.tileX : unit.tileX;
			for (col = fromX; col < toX; ++col) {
				if ((level.getTileTag(col, y) & 4) != 0)
					return false;
			}
		} else {
			int startY = 0;
			int endY = 0;
			if (dx == 0) {
				if (dy > 0) {
					startY = unit.tileY + 1;
					endY = targetUnit.tileY;
				} else {
					startY = targetUnit.tileY + 1;
					endY = unit.tileY;
				}
				col = unit.tileX;
				for (row = startY; row < endY; ++row) {
					if ((level.getTileTag(col, row) & 4) != 0)
						return false;
				}
			} else {
				// From (0, 0) to (2, 1), dx is 2 and dy is 1, so y comes out 0 at x 0, 0 at x 1
				// (1/2 truncates) and 1 at x 2; the tiles (0, 0), (1, 0) and (2, 1) are tested,
				// both endpoints included.
				row = 0;
				col = 0;
				int endX = 0;
				int sign = 0;
				// The walk starts at the left endpoint, and sign is the direction y moves as x
				// grows.
				if (dx > 0) {
					row = unit.tileX;
					endX = targetUnit.tileX;
					col = unit.tileY;
					sign = dy > 0 ? 1 : -1;
				} else {
					row = targetUnit.tileX;
					endX = unit.tileX;
					col = targetUnit.tileY;
					sign = dy > 0 ? -1 : 1;
				}
				while (row <= endX) {
					startY = (dy * (row - targetUnit.tileX) + dx
							* targetUnit.tileY)
							/ dx;
					while (col != startY) {
						col += sign;
						if ((level.getTileTag(row, col) & 4) != 0)
							return false;
					}
					if ((level.getTileTag(row, startY) & 4) != 0)
						return false;

					++row;
				}
			}
		}
		return true;
	}

	/**
	 * Turns only when the blocked tile is the one straight ahead. patrolMode 1 turns
	 * counter-clockwise, 2 turns clockwise (facing 3 wraps to 0), 3 uses Rotation.rotate, and 4
	 * reverses along the route.
	 */
	private void advanceFacing(BattleUnit unit, int tileX, int tileY) {
		int nextX = unit.tileX;
		int nextY = unit.tileY;
		switch (unit.facing) {
		case 0:
			nextY--;
			break;
		case 1:
			nextX++;
			break;
		case 2:
			nextY++;
			break;
		case 3:
			nextX--;
		}
		if ((nextX == tileX) && (nextY == tileY))
			switch (unit.patrolMode) {
			case 1:
				unit.facing--;
				if (unit.facing < 0)
					unit.facing = 3;
				break;
			case 2:
				unit.facing++;
				if (unit.facing > 3)
					unit.facing = 0;
				break;
			case 3:
				unit.facing = Rotation.rotate(unit.facing);
				break;
			case 4:
				flipPatrol(unit);
			}
	}

	/**
	 * Steps the waypoint index opposite to active, with wrapping, faces that waypoint, then flips
	 * active so patrol continues in that direction.
	 */
	private void flipPatrol(BattleUnit unit) {
		if (unit.active) {
			unit.animTime--;
			if (unit.animTime < 0)
				unit.animTime = (unit.tileData.length - 1);
		} else {
			unit.animTime++;
			if (unit.animTime == unit.tileData.length)
				unit.animTime = 0;
		}
		unit.facing = unit.getFacing(
				(unit.tileData[unit.animTime][0]) & 0xFF,
				(unit.tileData[unit.animTime][1]) & 0xFF);

		unit.active = !unit.active;
	}

	/**
	 * For a stuck homeward unit, its current tile becomes home, so isOutOfRange now measures from
	 * here; a route patroller drops to patrolMode 3.
	 */
	private void rememberPosition(BattleUnit unit) {
		unit.homeX = unit.tileX;
		unit.homeY = unit.tileY;
		clearState(unit);
		unit.animTime = 0;
		if (unit.patrolMode == 4)
			unit.patrolMode = 3;
	}

	/**
	 * Each free direction owns one roll value. With up 1, down 0, left 1 and right 1 the total is
	 * 3, so a roll of 1 gives up, 2 gives left and 3 gives right. With no free side it returns 1.
	 */
	private byte pickDirection(int up, int down, int left, int right) {
		int total = up + down + left + right;
		if (total == 0)
			return 1;
		int roll = GameCanvas2.randomRange(1, total);
		if (roll <= up)
			return 0;
		if (roll <= up + down)
			return 2;
		if (roll <= up + down + left)
			return 3;
		return 1;
	}

	/**
	 * Counts type 6 units in pose 2 to the left on this row that face right and reach this tile,
	 * that is, sit closer than their moveCount. Only the first object id on each tile is checked.
	 */
	private int countFromLeft(int tileX, int tileY) {
		int n = 0;
		for (int x = 0; x < tileX; ++x) {
			int actorId = level.getTileOverlay(x, tileY);
			if (actorId != 0) {
				BattleUnit uSlot = ObjectPool.getSlot(actorId);
				if ((uSlot.unitType == 6)
						&& (uSlot.pose == 2)
						&& (uSlot.facing == 1)
						&& ((tileX - x) < uSlot.moveCount))
					++n;
			}
		}
		return n;
	}

	/**
	 * Mirror for units on the right facing left, scanning up to mapWidth.
	 */
	private int countFromRight(int tileX, int tileY) {
		int n = 0;
		for (int x = tileX + 1; x < level.mapWidth; ++x) {
			int actorId = level.getTileOverlay(x, tileY);
			if (actorId != 0) {
				BattleUnit uSlot = ObjectPool.getSlot(actorId);
				if ((uSlot.unitType == 6)
						&& (uSlot.pose == 2)
						&& (uSlot.facing == 3)
						&& ((x - tileX) < uSlot.moveCount))
					++n;
			}
		}
		return n;
	}

	/**
	 * Mirror for units above that face down.
	 */
	private int countFromTop(int tileX, int tileY) {
		int n = 0;
		for (int y = 0; y < tileY; ++y) {
			int actorId = level.getTileOverlay(tileX, y);
			if (actorId != 0) {
				BattleUnit uSlot = ObjectPool.getSlot(actorId);
				if ((uSlot.unitType == 6)
						&& (uSlot.pose == 2)
						&& (uSlot.facing == 2)
						&& ((tileY - y) < uSlot.moveCount))
					++n;
			}
		}
		return n;
	}

	/**
	 * Mirror for units below that face up, scanning up to mapHeight.
	 */
	private int countFromBottom(int tileX, int tileY) {
		int n = 0;
		for (int y = tileY + 1; y < level.mapHeight; ++y) {
			int actorId = level.getTileOverlay(tileX, y);
			if (actorId != 0) {
				BattleUnit uSlot = ObjectPool.getSlot(actorId);
				if ((uSlot.unitType == 6)
						&& (uSlot.pose == 2)
						&& (uSlot.facing == 0)
						&& ((y - tileY) < uSlot.moveCount))
					++n;
			}
		}
		return n;
	}

	/**
	 * Moves types 4 and 5 away from pushing type 6 units using the net count on each axis;
	 * spriteSet 0 disables this. While command is 0 the stronger axis wins: two pushers from the
	 * left and one from above give n 2 and m 1, so the unit faces right.
	 */
	private void steerByCrowd(BattleUnit subjectUnit) {
		if (subjectUnit.spriteSet == 0)
			return;
		int d = 0;
		int m = 0;
		if (subjectUnit.command == 0) {
			int n;
			n = countFromLeft(subjectUnit.tileX, subjectUnit.tileY)
					- countFromRight(subjectUnit.tileX, subjectUnit.tileY);
			m = countFromTop(subjectUnit.tileX, subjectUnit.tileY)
					- countFromBottom(subjectUnit.tileX, subjectUnit.tileY);
			if ((n == 0) && (m == 0))
				return;
			// Ties go to the vertical axis.
			if (Math.abs(n) > Math.abs(m)) {
				subjectUnit.facing = n > 0 ? (byte) 1 : (byte) 3;
			} else
				subjectUnit.facing = m > 0 ? (byte) 2 : (byte) 0;
			GameWorld.moveUnit(subjectUnit,
					subjectUnit.facing);
		} else {
			// While moving, only a push across the current axis turns the unit, and only when the
			// offset is within level of 8; the offset then snaps to 8. Farther out, the unit does
			// not move this tick.
			if ((subjectUnit.facing == 3)
					|| (subjectUnit.facing == 1)) {
				m = countFromTop(subjectUnit.tileX, subjectUnit.tileY)
						- countFromBottom(subjectUnit.tileX, subjectUnit.tileY);

				if (m != 0) {
					if (Math.abs(subjectUnit.offsetX - 8) > subjectUnit.level)
						return;
					subjectUnit.offsetX = 8;
					subjectUnit.facing = m > 0 ? (byte) 2 : (byte) 0;
				}
			} else {
				d = countFromLeft(subjectUnit.tileX, subjectUnit.tileY)
						- countFromRight(subjectUnit.tileX, subjectUnit.tileY);

				if (d != 0) {
					if (Math.abs(subjectUnit.offsetY - 8) > subjectUnit.level)
						return;
					subjectUnit.offsetY = 8;
					subjectUnit.facing = d > 0 ? (byte) 1 : (byte) 3;
				}
			}
			GameWorld.moveUnit(subjectUnit,
					subjectUnit.facing);
		}
	}

	/**
	 * Checks the three-tile footprint that blockCells and updateState share: x to x + 2 on the row
	 * for facings 0 and 2, and y + 1 to y + 3 in the column for facings 1 and 3. The unit's own id
	 * is skipped once.
	 */
	private boolean isPathBlocked(BattleUnit subjectUnit) {
		int actorId = 0;
		if ((subjectUnit.facing != 3)
				&& (subjectUnit.facing != 1)) {
			for (int x = subjectUnit.tileX + 2; x >= subjectUnit.tileX; --x) {
				actorId = level.getTileOverlay(x, subjectUnit.tileY);
				if (actorId == subjectUnit.ticks)
					actorId = level.getNextObject(actorId);

				if (actorId != 0)
					return true;
			}
		} else {
			for (int y = subjectUnit.tileY + 3; y > subjectUnit.tileY; --y) {
				actorId = level.getTileOverlay(subjectUnit.tileX, y);
				if (actorId == subjectUnit.ticks)
					actorId = level.getNextObject(actorId);

				if (actorId != 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * ORs bits 13 for type 9, or 1 for other types, into the same footprint. updateState clears 13
	 * on those tiles, so the three loops must stay in step.
	 */
	private void blockCells(BattleUnit subjectUnit) {
		byte tileBits = 0;
		if (subjectUnit.unitType == 9) {
			tileBits = 13;
		} else {
			tileBits = 1;
		}
		if ((subjectUnit.facing != 3)
				&& (subjectUnit.facing != 1)) {
			for (int x = subjectUnit.tileX + 2; x >= subjectUnit.tileX; --x) {
				level.orTileBits(x, subjectUnit.tileY, tileBits);
			}
		} else {
			for (int y = subjectUnit.tileY + 3; y > subjectUnit.tileY; --y) {
				level.orTileBits(subjectUnit.tileX, y, tileBits);
			}
		}
	}

	/**
	 * If the footprint is occupied, the packet is queued again unchanged and retried on a later
	 * tick.
	 */
	private void handleCollision(PackedValue packet) {
		BattleUnit subjectUnit = ObjectPool.getSlot(packet
				.tag);
		switch (subjectUnit.unitType) {
		case 9:
			if (subjectUnit.pose == 4)
				return;
			if (!isPathBlocked(subjectUnit)) {
				blockCells(subjectUnit);
				subjectUnit.pose = 4;
				break;
			}
			RenderQueue.add(packet.packed, packet.tag, packet.index,
					packet.count);
			break;
		// Type 10 reacts only in poses 1 and 2, and jumps to the last frame of pose 3.
		case 10:
			if ((subjectUnit.pose == 0)
					|| (subjectUnit.pose == 3))
				return;
			if (!isPathBlocked(subjectUnit)) {
				blockCells(subjectUnit);
				subjectUnit.pose = 3;
				CellCursor cursor = subjectUnit.getCurrentSprite();
				cursor.seek(cursor.length() - 1);
			} else {
				RenderQueue.add(packet.packed, packet.tag, packet.index,
						packet.count);
			}
		}
	}

	/**
	 * Type 9 leaves pose 4 for pose 0, and type 10 enters pose 2. Coming from pose 3, type 10
	 * keeps the frame index, so its animation continues rather than restarting.
	 */
	private void handleRelease(PackedValue packet) {
		BattleUnit actor = ObjectPool.getSlot(packet.tag);
		switch (actor.unitType) {
		case 9:
			if (actor.pose == 4) {
				actor.pose = 0;
				GameCanvas2.queueSound((byte) 3, (byte) 1);
			}
			break;
		case 10:
			if (actor.pose == 0) {
				actor.pose = 2;
				GameCanvas2.queueSound((byte) 27, (byte) 1);
				actor.getCurrentSprite().seek(0);
			} else if (actor.pose == 3) {
				int frame = actor.getCurrentSprite().getIndex();
				actor.pose = 2;
				GameCanvas2.queueSound((byte) 27, (byte) 1);
				actor.getCurrentSprite().seek(frame);
			}
		}
	}

	/**
	 * True when any object other than types 9 and 10 sits in a 3 by 3 block. For facings 1 and 3
	 * the block spans x - 1 to x + 1 and y + 1 to y + 3; otherwise it spans x to x + 2 and y - 1
	 * to y + 1.
	 */
	private boolean hasNearbyObstacle(BattleUnit subjectUnit) {
		int leftX = subjectUnit.tileX;
		int topY = subjectUnit.tileY;
		if ((subjectUnit.facing == 3)
				|| (subjectUnit.facing == 1)) {
			leftX--;
			topY++;
		} else
			topY--;
		int actorId = 0;
		for (int y = topY + 2; y >= topY; --y) {
			for (int x = leftX + 2; x >= leftX; --x) {
				actorId = level.getTileOverlay(x, y);
				while (actorId != 0) {
					BattleUnit localActor = ObjectPool.getSlot(actorId);
					if ((localActor.unitType == 9)
							|| (localActor.unitType == 10)) {
						actorId = level.getNextObject(actorId);
						continue;
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * When pose 2 ends it becomes pose 1 and clears bits 13 from the footprint; when pose 3 ends
	 * it becomes pose 0.
	 */
	public void updateState(BattleUnit subjectUnit) {
		switch (subjectUnit.pose) {
		case 2:
			if (subjectUnit.getCurrentSprite().isAtEnd()) {
				subjectUnit.pose = 1;
				if ((subjectUnit.facing != 3)
						&& (subjectUnit.facing != 1)) {
					for (int x = subjectUnit.tileX + 2; x >= subjectUnit.tileX; --x) {
						level
								.clearTileBits(x,
										subjectUnit.tileY, (byte) 13);
					}
				} else {
					for (int y = subjectUnit.tileY + 3; y > subjectUnit.tileY; --y) {
						level
								.clearTileBits(
										subjectUnit.tileX,
										y, (byte) 13);
					}
				}
			}
			break;
		case 3:
			if (subjectUnit.getCurrentSprite().isAtEnd())
				subjectUnit.pose = 0;
		}

		// For type 9, an object near pose 0 starts pose 2; once the area is clear in pose 1, the
		// unit re-blocks and jumps to the end of pose 3; an object seen in pose 3 switches to pose
		// 2 at the same frame.
		if (subjectUnit.unitType == 9)
			switch (subjectUnit.pose) {
			case 0:
				if (hasNearbyObstacle(subjectUnit)) {
					subjectUnit.pose = 2;
					GameCanvas2.queueSound((byte) 23, (byte) 1);
					subjectUnit.getCurrentSprite().seek(0);
				}
				break;
			case 1:
				if (!hasNearbyObstacle(subjectUnit)) {
					blockCells(subjectUnit);
					subjectUnit.pose = 3;
					CellCursor cursor = subjectUnit.getCurrentSprite();
					cursor.seek(cursor.length() - 1);
				}
				break;
			case 3:
				if (hasNearbyObstacle(subjectUnit)) {
					int frame = subjectUnit.getCurrentSprite().getIndex();
					subjectUnit.pose = 2;
					GameCanvas2.queueSound((byte) 23, (byte) 1);
					subjectUnit.getCurrentSprite().seek(frame);
				}
			}
	}

	/**
	 * Walks the chain on the unit's own tile for an enemy that is a player unit or of type 29 or
	 * 35.
	 */
	private boolean hasEnemyOnTile(BattleUnit subjectUnit) {
		BattleUnit p = ObjectPool.getSlot(level
				.getTileOverlay(subjectUnit.tileX, subjectUnit.tileY));
		while (((!p.isPlayerUnit()) && (p.unitType != 29)
				&& (p.unitType != 35))
				|| !Battle.isEnemy(subjectUnit.team, p.team)) {
			p = ObjectPool.getSlot(level.getNextObject(p.ticks));
			if (p == null)
				return false;
		}
		return true;
	}

	/**
	 * True when the tile's chain holds a player unit or one of types 6, 29, 35, 55 or 56.
	 */
	public boolean isOccupied(BattleUnit subjectUnit) {
		BattleUnit p = ObjectPool.getSlot(level
				.getTileOverlay(subjectUnit.tileX, subjectUnit.tileY));
		while ((!p.isPlayerUnit()) && (p.unitType != 6)
				&& (p.unitType != 29)
				&& (p.unitType != 35)
				&& (p.unitType != 55)
				&& (p.unitType != 56)) {
			p = ObjectPool.getSlot(level.getNextObject(p.ticks));
			if (p == null)
				return false;
		}

		return true;
	}

	/**
	 * Cycles 0 until occupied, 1 animating, 2 until vacated, 3 animating back to 0. Type 14 only
	 * finishes pose 1 and then stays in pose 2.
	 */
	public void updateSwitch(BattleUnit subjectUnit) {
		if (subjectUnit.unitType == 14) {
			if ((subjectUnit.pose == 1)
					&& (subjectUnit.getCurrentSprite().isAtEnd()))
				subjectUnit.pose = 2;
		} else
			switch (subjectUnit.pose) {
			case 0:
				if (isOccupied(subjectUnit)) {
					subjectUnit.pose = 1;
					subjectUnit.getCurrentSprite().seek(0);
				}
				break;
			case 1:
				if (subjectUnit.getCurrentSprite().isAtEnd())
					subjectUnit.pose = 2;
				break;
			case 2:
				if (!isOccupied(subjectUnit)) {
					subjectUnit.pose = 3;
					subjectUnit.getCurrentSprite().seek(0);
				}
				break;
			case 3:
				if (subjectUnit.getCurrentSprite().isAtEnd())
					subjectUnit.pose = 0;
			}
	}

	/**
	 * In pose 0, another object on the tile queues an event. In pose 2, only type 7 counts speed
	 * down. The end of pose 3 reloads speed from stamina.
	 */
	public void updateTimer(BattleUnit subjectUnit) {
		switch (subjectUnit.pose) {
		case 0:
			BattleUnit p = ObjectPool.getSlot(level
					.getTileOverlay(subjectUnit.tileX,
							subjectUnit.tileY));
			do {
				if (p.ticks != subjectUnit.ticks) {
					RenderQueue.add(0x4000001, subjectUnit.ticks, 0, 0);
					return;
				}
				p = ObjectPool.getSlot(
						level.getNextObject(subjectUnit.ticks));
			} while (p != null);
			break;
		case 1:
			if (subjectUnit.getCurrentSprite().isAtEnd())
				subjectUnit.pose = 2;
			break;
		case 2:
			if (subjectUnit.unitType == 7) {
				subjectUnit.speed--;
				if (subjectUnit.speed <= 0) {
					subjectUnit.pose = 3;
					subjectUnit.getCurrentSprite().seek(0);
				}
			}
			break;
		case 3:
			if (subjectUnit.getCurrentSprite().isAtEnd()) {
				subjectUnit.pose = 0;
				subjectUnit.speed = subjectUnit.stamina;
			}
		}
	}

	/**
	 * Pose 1 becomes 2 and pose 3 becomes 0 when each animation ends; poses 0 and 2 hold.
	 */
	public void updateWait(BattleUnit subjectUnit) {
		switch (subjectUnit.pose) {
		case 1:
			if (subjectUnit.getCurrentSprite().isAtEnd())
				subjectUnit.pose = 2;
			break;
		case 3:
			if (subjectUnit.getCurrentSprite().isAtEnd())
				subjectUnit.pose = 0;
		}
	}

	/**
	 * Same pose stepping as updateWait.
	 */
	public void updateIdle(BattleUnit subjectUnit) {
		switch (subjectUnit.pose) {
		case 1:
			if (subjectUnit.getCurrentSprite().isAtEnd())
				subjectUnit.pose = 2;
			break;
		case 3:
			if (subjectUnit.getCurrentSprite().isAtEnd())
				subjectUnit.pose = 0;
		}
	}

	/**
	 * Spawns only when the cell's objectCounts entry is positive and the pool has a slot. With a
	 * target, the new unit chases it on Battle.defaultTeam; otherwise it takes the source's leader
	 * and team.
	 */
	private void spawnEffect(BattleUnit source, BattleUnit target, int genus,
			int cellX, int cellY) {
		if (level.objectCounts[level.cellYOf(cellY)][level
				.cellXOf(cellX)] <= 0)
			return;
		if ((source == null) && (target == null))
			return;
		BattleUnit missile = ObjectPool.acquire();
		if (missile == null)
			return;
		if (target != null) {
			missile.leader = target;
			missile.team = Battle.defaultTeam;
		} else {
			missile.leader = source.leader;
			missile.team = source.team;
		}
		// Type and position must be set before setTarget, which paths from the tile and
		// special-cases type 37.
		missile.unitType = genus;
		missile.setPosition(cellX, cellY);
		missile.loadSprites();
		setTarget(missile, missile.leader);
		switch (genus) {
		case 29:
			// 274 is 0x112 and 258 is 0x102, so both genera carry flag 0x100 and spawn a follow-up
			// in handleDeath while Settings.spawnCount lasts.
			missile.flags = 274;
			missile.attack = Battle.projectileSpeed;
			missile.hp = 1000;
			missile.priority = 3;
			missile.rank = 5;
			missile.extraPoints = 7;
			break;
		case 37:
			missile.flags = 258;
			missile.attack = Battle.chaserSpeed;
			missile.hp = 1000;
		}
		missile.level = missile.attack;
		missile.facing = 2;
		missile.homeFacing = 2;
		level.insertObject(missile);
	}

	/**
	 * RC4 permutation and its two indices; rc4Init resets them and rc4Crypt carries them from one
	 * call to the next.
	 */
	private byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;

	// RC4 key schedule
	private void rc4Init(byte[] key) {
		int i, j;

		// Starts from the identity table and swaps 256 times, reusing the key cyclically.
		for (i = 0; i < 256; i++)
			rc4State[i] = (byte) i;

		j = 0;
		for (i = 0; i < 256; i++) {
			// The table bytes are signed, but masking with 0xff makes the sum equal to unsigned
			// arithmetic mod 256; a stored -1 acts as 255.
			j = (j + rc4State[i] + key[i % key.length]) & 0xff;

			byte temp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = temp;
		}

		rc4I = 0;
		rc4J = 0;
	}

	// string hash compared against the guard values
	private static final int hashString(String input) {
		byte[] d;
		int i, hash;

		// Starting at 0x93, multiplies by 0x93 and XORs in each byte from last to first, with
		// signed bytes and wrapping overflow. A null input throws inside the try, and 0x93 is
		// returned.
		hash = 0x93;
		try {
			d = input.getBytes();
			i = d.length;
			while (i > 0) {
				--i;
				hash = hash * 0x93 ^ d[i];
			}
		} catch (Exception e) {
		}
		return hash;
	}

	/**
	 * Returns 0 until run() marks the splash done.
	 */
	public static long getTime() {
		if (started >= 1)
			return System.currentTimeMillis();
		else
			return 0;
	}

	/**
	 * Returns null before the splash ends. Without a class, the name is made absolute, so "a.png"
	 * becomes "/a.png".
	 */
	public static InputStream openResource(Class clazz, String filename) {
		if (started >= 1) {

			if (clazz != null) {
				return clazz.getResourceAsStream(filename);
			} else {
				if (!filename.startsWith("/")) {
					StringBuffer buffer = new StringBuffer();

					buffer.append("/");
					buffer.append(filename);
					filename = buffer.toString();
				}
				return "".getClass().getResourceAsStream(filename);
			}
		} else
			return null;
	}

	/**
	 * Subtracts 1 from each char and XORs it with the char's index.
	 */
	private String decodeString(String input) {
		char[] s = new char[input.length()];
		input.getChars(0, input.length(), s, 0);
		char p = (char) 0;
		for (int i = 0; i < s.length; ++i) {
			s[i] = (char) ((s[i] - 1) ^ p);
			p += 1;
		}
		return new String(s);
	}

	// RC4 stream cipher
	private void rc4Crypt(byte[] input, int inputOffset, byte[] output,
			int outputOffset, int length) {
		// Each output byte advances both indices, swaps two table entries and XORs the selected
		// keystream byte into the input.
		int x = rc4I;
		int y = rc4J;
		for (int k = 0; k < length; ++k) {
			x = (x + 1) & 0xff;
			y = (y + rc4State[x]) & 0xff;
			byte temp = rc4State[x];
			rc4State[x] = rc4State[y];
			rc4State[y] = temp;
			byte b = (byte) (rc4State[(rc4State[x] + rc4State[y]) & 0xff]);
			output[outputOffset + k] = (byte) (input[inputOffset + k] ^ b);
		}
		rc4I = x;
		rc4J = y;
	}

	/**
	 * SHA-1 chaining words, the bit count of hashed blocks, and the fill level of the 64-byte
	 * buffer.
	 */
	private int sha1H0;
	private int sha1H1;
	private int sha1H2;
	private int sha1H3;
	private int sha1H4;
	private long sha1Count;
	private int sha1Pos;

	// SHA-1 state reset
	private final void sha1Reset() {
		// Also allocates the buffer and schedule arrays that sha1Finish frees, so a reset must
		// precede each new hash.
		sha1H0 = 0x67452301;
		sha1H1 = 0xefcdab89;
		sha1H2 = 0x98badcfe;
		sha1H3 = 0x10325476;
		sha1H4 = 0;
		sha1Count = 0L;
		sha1Pos = 0;

		sha1H4 = 0xc3d2e1f0;
		sha1Buffer = new byte[64];
		sha1W = new int[80];
	}

	/**
	 * Writes x big-endian.
	 */
	private static void putInt(byte[] array, int offset, int x) {
		array[offset] = (byte) (x >>> 24);
		array[offset + 1] = (byte) (x >>> 16);
		array[offset + 2] = (byte) (x >>> 8);
		array[offset + 3] = (byte) x;
	}

	// SHA-1 compression of one 64-byte block
	private void sha1Block(byte[] buf, int offset) {
		// Loads 16 big-endian words, expands them to 80 with a one-bit rotate, then runs four
		// rounds of 20 steps. The last two round constants do not fit a signed int, so they are
		// written as subtractions.
		int[] W = sha1W;
		int A, B, C, D, E;
		for (int t = 0; t < 16; offset += 4, ++t)
			W[t] = buf[offset] << 24 | (buf[offset + 1] & 0xFF) << 16
					| (buf[offset + 2] & 0xFF) << 8 | (buf[offset + 3] & 0xFF);
		for (int t = 16; t < 80; ++t) {
			int x = W[t - 3] ^ W[t - 8] ^ W[t - 14] ^ W[t - 16];
			W[t] = x << 1 | x >>> 31;
		}
		A = sha1H0;
		B = sha1H1;
		C = sha1H2;
		D = sha1H3;
		E = sha1H4;
		int t = 0;
		for (; t < 20; ++t) {
			int temp = (A << 5 | A >>> 27) + (B & C | ~B & D) + E + W[t]
					+ 0x5a827999;
			E = D;
			D = C;
			C = B << 30 | B >>> 2;
			B = A;
			A = temp;
		}
		for (; t < 40; ++t) {
			int temp = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + W[t]
					+ 0x6ed9eba1;
			E = D;
			D = C;
			C = B << 30 | B >>> 2;
			B = A;
			A = temp;
		}
		for (; t < 60; ++t) {
			int temp = (A << 5 | A >>> 27) + (B & C | B & D | C & D) + E
					+ W[t] - 0x70e44324;
			E = D;
			D = C;
			C = B << 30 | B >>> 2;
			B = A;
			A = temp;
		}
		for (; t < 80; ++t) {
			int temp = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + W[t]
					- 0x359d3e2a;
			E = D;
			D = C;
			C = B << 30 | B >>> 2;
			B = A;
			A = temp;
		}
		sha1H0 += A;
		sha1H1 += B;
		sha1H2 += C;
		sha1H3 += D;
		sha1H4 += E;
		// Adds 512 bits per block, so sha1Finish only has to add the buffered tail.
		sha1Count += 512;
	}

	/**
	 * Pads with 0x80, zeros and the 64-bit length. With 56 bytes buffered, the 0x80 lands at index
	 * 56 and i becomes 57, so that block is flushed and the length goes into a fresh one. Later
	 * calls only re-emit the digest.
	 */
	private final void sha1Finish(byte[] array, int offset) {
		if (sha1Buffer != null) {
			int i = sha1Pos;
			// i << 3 turns buffered bytes into bits.
			long bits = (sha1Count) + (i << 3);
			sha1Buffer[i++] = (byte) 128;
			if (i > 56) {
				while (i < 64)
					sha1Buffer[i++] = 0;
				sha1Block(sha1Buffer, 0);
				i = 0;
			}
			while (i < 56)
				sha1Buffer[i++] = 0;

			putInt(sha1Buffer, 56, (int) (bits >> 32));

			putInt(sha1Buffer, 60, (int) bits);

			sha1Block(sha1Buffer, 0);

			sha1Buffer = null;
			sha1W = null;
		}

		putInt(array, offset, (sha1H0));

		putInt(array, offset + 4, (sha1H1));

		putInt(array, offset + 8, (sha1H2));

		putInt(array, offset + 12, (sha1H3));

		putInt(array, offset + 16, (sha1H4));
	}

	private byte[] sha1Buffer;

	private int[] sha1W;

	/**
	 * Returns a new 20-byte digest.
	 */
	private final byte[] sha1Digest() {
		byte[] sha1 = new byte[20];
		sha1Finish(sha1, 0);
		return sha1;
	}

	/**
	 * Tops up a partial buffer, hashes whole blocks straight from input, then buffers the rest.
	 * With 10 bytes buffered and 100 new ones, 54 fill a block and 46 stay buffered.
	 */
	private final void sha1Update(byte[] input, int offset, int length) {
		if (sha1Pos > 0) {
			int len = 64 - sha1Pos;
			if (length >= len) {
				System.arraycopy(input, offset, sha1Buffer, sha1Pos, len);
				sha1Block(sha1Buffer, 0);
				sha1Pos = 0;
				offset += len;
				length -= len;
			}
		}
		while (length >= 64) {
			sha1Block(input, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(input, offset, sha1Buffer, sha1Pos, length);
		sha1Pos += length;
	}

	/**
	 * Returns null before the splash ends or when nothing is shown.
	 */
	public static Displayable getCurrentDisplayable() {
		if (Display.getDisplay(midlet).getCurrent() == null)
			return null;

		if (started < 1)
			return null;

		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Switches getTime, openResource, getCurrentDisplayable and paint to their post-splash
	 * behaviour.
	 */
	private void markStarted() {
		started++;
	}

	private static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	// decrypts the packed resource and verifies its SHA-1 checksum
	private byte[] decrypt(byte[] password, byte[] data) {
		// Byte 0 must equal magic, and bytes 1 to 7 are hashed with the password to form the RC4
		// key. The decrypted text holds a 4-byte length, a 0xffffffff marker, the payload, and a
		// SHA-1 over the 8-byte header plus everything before it.
		int length = data.length;

		if ((length < 36) || (data[0] != magic))
			throw new IllegalArgumentException();

		sha1Reset();
		sha1Update(data, 1, 7);
		sha1Update(password, 0, password.length);
		rc4Init(sha1Digest());

		// For 100 input bytes, the plaintext is 92 bytes; bytes 0 to 71 are hashed, the digest
		// sits at 72 to 91, and the payload is bytes 8 to 71, 64 bytes in all.
		byte[] subData = new byte[length - 8];
		rc4Crypt(data, 8, subData, 0, length - 8);

		sha1Reset();
		sha1Update(data, 0, 8);
		sha1Update(subData, 0, length - 28);
		byte[] sha1 = sha1Digest();

		for (int i = 0; i < 20; ++i)
			if (sha1[i] != subData[length - 28 + i])
				throw new IllegalArgumentException();

		int originalLength = readInt(subData, 0);
		int originalChecksum = readInt(subData, 4);

		byte[] originalData = new byte[originalLength];
		// Every mismatch throws, which decryptData turns into null. The copy also needs
		// originalLength to be at least length - 36.
		if (originalChecksum != 0xffffffff)
			throw new IllegalArgumentException();

		System.arraycopy(subData, 8, originalData, 0, length - 36);

		return originalData;
	}

	private byte[] decryptData() {
		try {
			// The 16-byte key joins two decoded 8-character strings, encoded with the platform
			// default charset; any exception yields null.
			byte[] keyBytes = new byte[16];
			System.arraycopy(decodeString("ccda=44?").getBytes(), 0, keyBytes, 0,
					8);
			System.arraycopy(decodeString("f1a4cbdg").getBytes(), 0, keyBytes,
					8, 8);
			return decrypt(keyBytes, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Twenty big-endian ints from bytes 0 to 79 become decimal strings, since 20 times 4 is 80,
	 * and the image starts at byte 80. Any failure, including null from decryptData, destroys the
	 * MIDlet.
	 */
	private void loadResources() {
		try {
			data = decryptData();
			int pos = 0;
			for (int i = 0; i < strings.length; ++i) {
				int offset = ((data[pos] & 0xff) << 24)
						| ((data[pos + 1] & 0xff) << 16)
						| ((data[pos + 2] & 0xff) << 8)
						| (data[pos + 3] & 0xff);
				strings[i] = "" + offset;
				pos += 4;
			}
			logo = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (logo == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws s in black at the four neighbouring offsets, then in white on top, giving a one-pixel
	 * outline.
	 */
	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		g.setColor(0x000000);
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Uses 64 ms frames over 2048 ms, decrypts the resource and makes this canvas current; start2
	 * then runs the loop.
	 */
	public GameCanvas(MIDlet midlet, int i) {
		frameDelay = 0x40;
		runDuration = 0x800;
		elapsedTime = 0L;
		GameCanvas.midlet = midlet;
		loadResources();
		Display.getDisplay(GameCanvas.midlet).setCurrent(this);
	}

	/**
	 * Counts only frames drawn while the canvas is shown, adding frameDelay each time rather than
	 * real time, so 32 shown frames end the splash. It then marks started and hands over, dropping
	 * any exception from launchGame.
	 */
	public void run() {
		long startTime;
		int delay;

		while (elapsedTime < runDuration) {
			if (isShown()) {
				startTime = System.currentTimeMillis();

				onFrame();
				repaint();
				serviceRepaints();

				delay = (int) (System.currentTimeMillis() - startTime);

				if (delay < frameDelay) {
					try {
						Thread.sleep(frameDelay - delay);
					} catch (Exception e) {
					}
					elapsedTime += frameDelay;
				} else {
					elapsedTime += frameDelay;
				}
			}
		}

		markStarted();
		try {
			launchGame();
		} catch (Exception e) {
		}
	}

	public void start2() {
		new Thread(this).start();
	}

	/**
	 * Expected first byte of the packed resource.
	 */
	private byte magic = 2;
	/**
	 * Number of strings paint has decoded so far, up to 20.
	 */
	private int stringsDecoded = 0;

	/**
	 * Filled with decimal text by loadResources, decoded one entry per splash frame, and read by
	 * the guard checks.
	 */
	private static String[] strings = new String[20];

	/**
	 * Holds the raw resource, then the decrypted block, and is null after loading.
	 */
	private static byte[] data = new byte[3213];

	private static int started = 0;

	static {
		// Reads the resource once at class load. On failure the array stays zeroed, and decrypt
		// rejects it through the magic check.
		try {
			InputStream in = "".getClass().getResourceAsStream("/_bb");
			in.read(data);
			in.close();
		} catch (Exception e) {
		}
	}

	private Image logo;

	private int frameDelay;
	private long runDuration;
	/**
	 * Static so the guard checks can read it; it holds 2048 after a full splash.
	 */
	private static long elapsedTime;

	private static MIDlet midlet;
	/**
	 * Compared against hashString of a decoded string minus elapsedTime.
	 */
	private static int guard0 = 408513641;
	private static long guard1 = -779149751L;
	private static int guard2 = 815846602;
	private static long guard3 = 3172688L;
	private static int guard4 = 408513641;
	private static long guard5 = 1402502940L;
	private static int guard6 = 19546;
	private static long guard7 = -746064438L;
	private static int guard8 = 466668252;
	private static long guard9 = 19526L;
	private static int guard10 = 337966546;
	private static long guard11 = -39796443L;
	private static int guard12 = 3172688;
	private static long guard13 = -108681091L;
	private static int guard14 = -664336614;
	private static long guard15 = -1634563036L;
	private static int guard16 = -106482985;
	private static long guard17 = -1620181059L;
	private static int guard18 = -745015639;
	private static long guard19 = -118880052L;

	/**
	 * The subtraction is done in long, and guard8 is widened to long for the comparison.
	 */
	public static boolean checkGuard0() {
		if (guard8 != hashString(strings[8]) - elapsedTime)
			return true;
		return false;
	}

	public static boolean checkGuard1() {
		if (guard7 != hashString(strings[7]) - elapsedTime)
			return true;
		return false;
	}

	public static boolean isSuspended() {
		if (guard16 != hashString(strings[16]) - elapsedTime)
			return true;
		return false;
	}

	/**
	 * Requires the MIDlet to be a PlatformMIDlet; it signals the end of the splash, then starts
	 * the game.
	 */
	public void launchGame() throws Exception {
		((PlatformMIDlet) midlet).onSplashDone();
		((PlatformMIDlet) midlet).startGame();
	}

	private void onFrame() {
	}

	/**
	 * During the splash, each paint decodes the next string, clears the screen to black and
	 * centres the logo; afterwards it draws nothing.
	 */
	public void paint(Graphics gl) {
		if (started < 1) {
			if (stringsDecoded < 20) {
				strings[stringsDecoded] = decodeString(strings[stringsDecoded]);
				stringsDecoded++;
			}
			gl.setColor(0x000000);
			gl.fillRect(0, 0, getWidth(), getHeight());
			gl.setColor(0xffffff);
			if (logo != null)
				gl
						.drawImage(logo, getWidth() / 2, getHeight() / 2,
								Graphics.VCENTER | Graphics.HCENTER);
		}
	}
}
