/**
 * Moves units across the tile map one cell at a time and keeps pairs of units linked, each side
 * storing the other's slot index in spriteSet. handleEvent either asks tryMove to accept a target
 * cell, which sets startX/startY and a command, or places a unit on a cell outright. updateObject
 * then slides the unit's sub-cell offset (0–15, centre 8) toward the target, hands it to the new
 * cell on wrap-around, and eases it back to centre. onStateReached fires as the centre is passed
 * and may attach, raise the flag or trigger area effects. The map is static and set by the
 * constructor, so detachFromParent needs a handler built first.
 */
public class EventHandler {
	/**
	 * Static, so every instance and the static detachFromParent share the map from the most recent
	 * constructor call.
	 */
	private static TileMap map;
	/**
	 * Set true when a type-2 unit reaches a cell centre next to a type-26 unit, and cleared when
	 * it reaches one without; construction also clears it.
	 */
	public static boolean suppressInput;
	/**
	 * Target cell of the last kind-1 event; tryMove and checkSpecialTile read it, so it must be
	 * set before either runs.
	 */
	private int cursorX;
	private int cursorY;

	static {
		EventHandler.suppressInput = false;
	}

	public EventHandler(final TileMap map) {
		EventHandler.map = map;
		EventHandler.suppressInput = false;
	}

	public void handleEvent(final PackedValue packedValue) {
		BattleUnit pool;
		// Events are dropped entirely while GameCanvas.checkGuard0() is true.
		if (GameCanvas.checkGuard0()) {
			return;
		}
		// Kind 1 asks to move the unit in slot tag to cell (index, count); kind 2 puts it there at
		// once.
		switch (packedValue.getOffset()) {
		case 1: {
			this.cursorX = packedValue.index;
			this.cursorY = packedValue.count;
			pool = ObjectPool.getSlot(packedValue.tag);
			if (pool == null || pool.command == 2) {
				break;
			}
			// A true result means the target was accepted or already set; a linked partner is then
			// updated so the pair keeps moving together.
			if (this.tryMove(pool)) {
				if (pool.unitType == 0) {
					// For type 0, damage counts refused moves made while centred (incremented
					// below), so an accepted move resets the count.
					pool.damage = 0;
				}
				if (pool.spriteSet != 0) {
					final BattleUnit slot = ObjectPool.getSlot(pool.spriteSet);
					if (pool.unitType == 22) {
						slot.startX = pool.startX;
						slot.startY = pool.startY;
						slot.setCommand(1);
					}
					else if (pool.unitType == 4 || pool.unitType == 5) {
						if (slot.startX != pool.startX || slot.startY != pool.startY) {
							map.restoreObjectTile(slot);
							slot.startX = pool.startX;
							slot.startY = pool.startY;
						}
						if (slot.command != 4) {
							slot.setCommand(4);
							slot.level = pool.level;
						}
					}
					else if ((pool.unitType == 1 && (slot.unitType == 6 || slot.unitType == 55 || slot.unitType == 56))
							|| ((pool.unitType == 6 || pool.unitType == 55 || pool.unitType == 56)
									&& slot.unitType == 1)) {
						// In a type 1 and 6/55/56 pair, the partner is aimed at this unit's
						// current tile rather than the new target, so it trails one cell behind.
						if (slot.startX != pool.tileX || slot.startY != pool.tileY) {
							map.restoreObjectTile(slot);
							slot.startX = pool.tileX;
							slot.startY = pool.tileY;
							if (slot.unitType == 6 || slot.unitType == 55 || slot.unitType == 56) {
								slot.setCommand(1);
							}
							else {
								slot.setCommand(6);
							}
						}
					}
				}
				break;
			}
			// A refused move has effects only when the unit sits exactly at its cell centre.
			if (pool.offsetX == 8 && pool.offsetY == 8) {
				if (pool.unitType == 4 || pool.unitType == 5) {
					pool.setCommand(0);
					if (pool.spriteSet != 0) {
						ObjectPool.getSlot(pool.spriteSet).setCommand(0);
					}
				}
				else if (pool.unitType == 0 && pool.command != 4 && ++pool.damage >= 15) {
					this.checkSpecialTile(pool);
				}
			}
			break;
		}
		case 2: {
			pool = ObjectPool.getSlot(packedValue.tag);
			if (pool == null || pool.command == 2) {
				break;
			}
			// The old tile is restored before moveObject, then the unit is centred and its link
			// dropped with command 0.
			map.restoreObjectTile(pool);
			map.moveObject(pool, packedValue.index, packedValue.count);
			pool.offsetX = 8;
			pool.offsetY = 8;
			detachFromParent(pool, 0);
			break;
		}
		}
	}

	/**
	 * While moveTowardTarget still reports movement, no centring happens. Once centred, a unit
	 * without a partner gets command 0. With a partner, types 6/55/56 get 0; a 6/55/56 partner
	 * then sets 5, and a 4/5 partner sets 0 unless the command is 4.
	 */
	public void updateObject(final BattleUnit battleUnit) {
		if (this.moveTowardTarget(battleUnit)) {
			return;
		}
		this.stepToCenter(battleUnit);
		if (battleUnit.offsetX == 8 && battleUnit.offsetY == 8) {
			if (battleUnit.spriteSet == 0) {
				battleUnit.setCommand(0);
			}
			else {
				if (battleUnit.unitType == 6 || battleUnit.unitType == 55 || battleUnit.unitType == 56) {
					battleUnit.setCommand(0);
				}
				final BattleUnit slot = ObjectPool.getSlot(battleUnit.spriteSet);
				if (slot.unitType == 6 || slot.unitType == 55 || slot.unitType == 56) {
					battleUnit.setCommand(5);
				}
				else if ((slot.unitType == 4 || slot.unitType == 5) && battleUnit.command != 4) {
					battleUnit.setCommand(0);
				}
			}
		}
	}

	/**
	 * Acts only when the cursor tile has both bits of mask 5. Facing 0 or 2 scans left and right;
	 * otherwise it scans up and down. Horizontally, command 9 is set when the left run ends first
	 * or both ends stop together, and 8 when the right run ends first. For example, with matching
	 * cells at x 4–6 around cursor x 5, step 2 fails on the left and gives 9. Vertically, 9 is set
	 * when the lower run ends while the upper continues, and otherwise 8. Either way one event is
	 * queued and true is returned.
	 */
	private boolean checkSpecialTile(final BattleUnit battleUnit) {
		final int mask = 5;
		if ((map.getTileTag(this.cursorX, this.cursorY) & mask) == mask) {
			int i = this.cursorX;
			int j = this.cursorY;
			int step = 1;
			if (battleUnit.facing != 0 && battleUnit.facing != 2) {
				for (; j - step >= 0 && (map.getTileTag(i, j - step) & mask) == mask; ++step) {
					if (j + step >= map.mapHeight || (map.getTileTag(i, j + step) & mask) != mask) {
						battleUnit.setCommand(9);
						RenderQueue.add(16777248, battleUnit.facing, 0, 0);
						return true;
					}
				}
				battleUnit.setCommand(8);
			}
			else {
				while (true) {
					if (i - step >= 0 && (map.getTileTag(i - step, j) & mask) == mask) {
						if (i + step < map.mapWidth && (map.getTileTag(i + step, j) & mask) == mask) {
							++step;
							continue;
						}
						battleUnit.setCommand(8);
						break;
					}
					battleUnit.setCommand(9);
					break;
				}
			}
			RenderQueue.add(16777248, battleUnit.facing, 0, 0);
			return true;
		}
		return false;
	}

	/**
	 * Each axis moves toward 8 by level per call and is clamped at 8, so it cannot overshoot and
	 * oscillate. Each axis that lands on 8 fires onStateReached, so an approach on both axes can
	 * fire it twice in one call. For example, offsetX 5 with level 4 becomes 9, is clamped to 8
	 * and fires.
	 */
	private void stepToCenter(final BattleUnit battleUnit) {
		final int centerX = 8;
		final int centerY = 8;
		if (battleUnit.offsetX < centerX) {
			battleUnit.offsetX += battleUnit.level;
			if (battleUnit.offsetX > centerX) {
				battleUnit.offsetX = centerX;
			}
			if (battleUnit.offsetX == centerX) {
				this.onStateReached(battleUnit);
			}
		}
		else if (battleUnit.offsetX > centerX) {
			battleUnit.offsetX -= battleUnit.level;
			if (battleUnit.offsetX < centerX) {
				battleUnit.offsetX = centerX;
			}
			if (battleUnit.offsetX == centerX) {
				this.onStateReached(battleUnit);
			}
		}
		if (battleUnit.offsetY < centerY) {
			battleUnit.offsetY += battleUnit.level;
			if (battleUnit.offsetY > centerY) {
				battleUnit.offsetY = centerY;
			}
			if (battleUnit.offsetY == centerY) {
				this.onStateReached(battleUnit);
			}
		}
		else if (battleUnit.offsetY > centerY) {
			battleUnit.offsetY -= battleUnit.level;
			if (battleUnit.offsetY < centerY) {
				battleUnit.offsetY = centerY;
			}
			if (battleUnit.offsetY == centerY) {
				this.onStateReached(battleUnit);
			}
		}
	}

	/**
	 * Only one axis moves per call, X before Y, and the method returns true while the tile still
	 * differs from the target. When the offset wraps past 16 or below 0, sendAnimEvent runs before
	 * moveObject, so the event carries the tile as it was before the move.
	 */
	private boolean moveTowardTarget(final BattleUnit battleUnit) {
		final int centerX = 8;
		final int centerY = 8;
		if (battleUnit.tileX < battleUnit.startX) {
			battleUnit.offsetX += battleUnit.level;
			if (battleUnit.offsetX >= 16) {
				battleUnit.offsetX -= 16;
				this.sendAnimEvent(battleUnit);
				map.moveObject(battleUnit, battleUnit.startX, battleUnit.startY);
			}
			else if (battleUnit.offsetX >= centerX && battleUnit.offsetX - battleUnit.level < centerX) {
				this.onStateReached(battleUnit);
			}
			return true;
		}
		if (battleUnit.tileX > battleUnit.startX) {
			battleUnit.offsetX -= battleUnit.level;
			if (battleUnit.offsetX < 0) {
				battleUnit.offsetX += 16;
				this.sendAnimEvent(battleUnit);
				map.moveObject(battleUnit, battleUnit.startX, battleUnit.startY);
			}
			else if (battleUnit.offsetX <= centerX && battleUnit.offsetX + battleUnit.level > centerX) {
				this.onStateReached(battleUnit);
			}
			return true;
		}
		if (battleUnit.tileY < battleUnit.startY) {
			battleUnit.offsetY += battleUnit.level;
			if (battleUnit.offsetY >= 16) {
				battleUnit.offsetY -= 16;
				this.sendAnimEvent(battleUnit);
				map.moveObject(battleUnit, battleUnit.startX, battleUnit.startY);
			}
			else if (battleUnit.offsetY >= centerY && battleUnit.offsetY - battleUnit.level < centerY) {
				this.onStateReached(battleUnit);
			}
			return true;
		}
		if (battleUnit.tileY > battleUnit.startY) {
			battleUnit.offsetY -= battleUnit.level;
			if (battleUnit.offsetY < 0) {
				battleUnit.offsetY += 16;
				this.sendAnimEvent(battleUnit);
				map.moveObject(battleUnit, battleUnit.startX, battleUnit.startY);
			}
			else if (battleUnit.offsetY <= centerY && battleUnit.offsetY + battleUnit.level > centerY) {
				this.onStateReached(battleUnit);
			}
			return true;
		}
		return false;
	}

	/**
	 * Does nothing when the unit has no link. Otherwise both sides of the link are cleared and
	 * both speeds are reset from attack; the partner's tile is restored and it gets command 0,
	 * while this unit gets the given command. A nonzero spriteSet must name an existing slot.
	 */
	public static void detachFromParent(final BattleUnit battleUnit, final int command) {
		if (battleUnit.spriteSet == 0) {
			return;
		}
		final BattleUnit slot = ObjectPool.getSlot(battleUnit.spriteSet);
		slot.spriteSet = 0;
		slot.level = slot.attack;
		map.restoreObjectTile(slot);
		slot.setCommand(0);
		battleUnit.spriteSet = 0;
		battleUnit.level = battleUnit.attack;
		battleUnit.setCommand(command);
	}

	/**
	 * Queues a type-specific event with the unit's slot index (ticks) and its tile packed as tileX
	 * << 16 | tileY, so tile (3, 5) packs to 196613; other types queue nothing.
	 */
	private void sendAnimEvent(final BattleUnit battleUnit) {
		switch (battleUnit.unitType) {
		case 0: {
			RenderQueue.add(268435584, battleUnit.ticks, battleUnit.tileX << 16 | battleUnit.tileY, 0);
			break;
		}
		case 6:
		case 55:
		case 56: {
			RenderQueue.add(268437504, battleUnit.ticks, battleUnit.tileX << 16 | battleUnit.tileY, 0);
			break;
		}
		case 1: {
			RenderQueue.add(268435712, battleUnit.ticks, battleUnit.tileX << 16 | battleUnit.tileY, 0);
			break;
		}
		case 2: {
			RenderQueue.add(268435968, battleUnit.ticks, battleUnit.tileX << 16 | battleUnit.tileY, 0);
			break;
		}
		}
	}

	/**
	 * Types 0, 1 and 2 first try to link to a carrying type 4/5 unit on their cell, and type 35
	 * triggers the area action; other types do nothing here.
	 */
	private void onStateReached(final BattleUnit battleUnit) {
		switch (battleUnit.unitType) {
		case 0: {
			this.attachToNearby(battleUnit);
			RenderQueue.add(268435457, battleUnit.ticks, battleUnit.tileX << 16 | battleUnit.tileY, 0);
			break;
		}
		case 6:
		case 55:
		case 56: {
			RenderQueue.add(268435472, battleUnit.ticks, battleUnit.tileX << 16 | battleUnit.tileY, 0);
			break;
		}
		case 1: {
			this.attachToNearby(battleUnit);
			RenderQueue.add(268435458, battleUnit.ticks, battleUnit.tileX << 16 | battleUnit.tileY, 0);
			break;
		}
		case 2: {
			this.attachToNearby(battleUnit);
			if (this.hasNearbyFlag(battleUnit)) {
				EventHandler.suppressInput = true;
				GameCanvas2.blinkCounter = 0;
			}
			else {
				EventHandler.suppressInput = false;
			}
			RenderQueue.add(268435460, battleUnit.ticks, battleUnit.tileX << 16 | battleUnit.tileY, 0);
			break;
		}
		case 35: {
			this.triggerAreaAction(battleUnit);
			break;
		}
		}
	}

	/**
	 * Skips a unit already linked to a 4/5 unit. Otherwise it walks the cell's object chain, where
	 * 0 ends it, and takes the first 4/5 unit found. A link to a different unit is broken before
	 * the new two-way link is made and this unit's tile is restored.
	 */
	private void attachToNearby(final BattleUnit battleUnit) {
		final BattleUnit slot = ObjectPool.getSlot(battleUnit.spriteSet);
		if (slot != null && (slot.unitType == 4 || slot.unitType == 5)) {
			return;
		}
		int cellHead;
		for (cellHead = EventHandler.map.getTileOverlay(battleUnit.tileX, battleUnit.tileY); cellHead != 0; cellHead = EventHandler.map
				.getNextObject(cellHead)) {
			final BattleUnit slot2 = ObjectPool.getSlot(cellHead);
			if (slot2.unitType == 4 || slot2.unitType == 5) {
				if (battleUnit.spriteSet != slot2.ticks) {
					detachFromParent(battleUnit, 0);
				}
				// ticks serves as the unit's own slot index; it is what partners store and what
				// getNextObject steps from.
				slot2.spriteSet = battleUnit.ticks;
				battleUnit.spriteSet = cellHead;
				EventHandler.map.restoreObjectTile(battleUnit);
				return;
			}
		}
	}

	/**
	 * Looks in a plus shape: the three cells of the unit's row, then the three of its column, so
	 * the unit's own cell is checked twice. It returns true on the first type-26 unit found; each
	 * chain walk ends when getSlot returns null.
	 */
	private boolean hasNearbyFlag(final BattleUnit battleUnit) {
		int i = -1;
		while (i < 2) {
			BattleUnit other;
			for (other = ObjectPool.getSlot(EventHandler.map.getTileOverlay(battleUnit.tileX + i,
					battleUnit.tileY)); other != null; other = ObjectPool
						.getSlot(EventHandler.map.getNextObject(other.ticks))) {
				if (other.unitType == 26) {
					return true;
				}
			}
			++i;
		}
		int j = -1;
		while (j < 2) {
			BattleUnit other;
			for (other = ObjectPool.getSlot(EventHandler.map.getTileOverlay(battleUnit.tileX,
					battleUnit.tileY + j)); other != null; other = ObjectPool
						.getSlot(EventHandler.map.getNextObject(other.ticks))) {
				if (other.unitType == 26) {
					return true;
				}
			}
			++j;
		}
		return false;
	}

	/**
	 * Square of radius shadowId; matching units in pose 4 with the same team move to pose 5
	 * from frame 0.
	 */
	private void triggerAreaAction(final BattleUnit battleUnit) {
		// A radius of 0 covers only the unit's own cell, and a radius of 2 covers a 5×5 square.
		final int left = battleUnit.tileX - battleUnit.shadowId;
		final int top = battleUnit.tileY - battleUnit.shadowId;
		final int right = battleUnit.tileX + battleUnit.shadowId;
		final int bottom = battleUnit.tileY + battleUnit.shadowId;
		for (int i = left; i <= right; ++i) {
			for (int j = top; j <= bottom; ++j) {
				BattleUnit other;
				for (other = ObjectPool.getSlot(EventHandler.map.getTileOverlay(i, j)); other != null; other = ObjectPool
						.getSlot(EventHandler.map.getNextObject(other.ticks))) {
					// Only units with flag bit 0x20 set and of type 21, 36 or 29 qualify.
					if ((other.flags & 0x20) != 0x0 && other.pose == 4
							&& other.team == battleUnit.team && (other.unitType == 21
									|| other.unitType == 36 || other.unitType == 29)) {
						other.pose = 5;
						other.getCurrentSprite().seek(0);
					}
				}
			}
		}
	}

	/**
	 * The checks run in a fixed order: the guard, command 4, and unlinked 4/5 units, which cannot
	 * move alone. An off-map target queues the refusal event, and an unchanged target is accepted
	 * without change. Type 22 with effectCount 2 ignores terrain. A true result means the target
	 * was accepted.
	 */
	private boolean tryMove(final BattleUnit battleUnit) {
		if (GameCanvas.checkGuard0()) {
			return false;
		}
		if (battleUnit.command == 4) {
			return false;
		}
		if ((battleUnit.unitType == 4 || battleUnit.unitType == 5) && battleUnit.spriteSet == 0) {
			return false;
		}
		if (this.cursorX < 0 || this.cursorX >= EventHandler.map.mapWidth || this.cursorY < 0
				|| this.cursorY >= EventHandler.map.mapHeight) {
			RenderQueue.add(536870913, battleUnit.ticks, this.cursorX, this.cursorY);
			return false;
		}
		if (battleUnit.startX == this.cursorX && battleUnit.startY == this.cursorY) {
			return true;
		}
		if (battleUnit.unitType == 22 && battleUnit.effectCount == 2) {
			battleUnit.startX = this.cursorX;
			battleUnit.startY = this.cursorY;
			battleUnit.setCommand(1);
			return true;
		}
		if (battleUnit.unitType == 31 || battleUnit.unitType == 24 || battleUnit.unitType == 37) {
			// These types test tile bits, others the tile tag, against their block mask.
			if ((battleUnit.getBlockMask() & EventHandler.map.getTileBits(this.cursorX, this.cursorY)) == 0x0) {
				battleUnit.startX = this.cursorX;
				battleUnit.startY = this.cursorY;
				battleUnit.setCommand(1);
				return true;
			}
			RenderQueue.add(536870913, battleUnit.ticks, this.cursorX, this.cursorY);
			return false;
		}
		else {
			// The unit's tile is restored before the tag test; once the target is accepted,
			// applyObjectFlags marks the target cell.
			EventHandler.map.restoreObjectTile(battleUnit);
			final byte tileTag = EventHandler.map.getTileTag(this.cursorX, this.cursorY);
			if ((battleUnit.getBlockMask() & tileTag) == 0x0) {
				battleUnit.startX = this.cursorX;
				battleUnit.startY = this.cursorY;
				EventHandler.map.applyObjectFlags(this.cursorX, this.cursorY, battleUnit);
				// An accepted type 1 riding a 6/55/56 unit keeps the link with command 7. A unit
				// on a 4/5 carrier is unlinked with command 1.
				if (battleUnit.spriteSet != 0) {
					final BattleUnit slot = ObjectPool.getSlot(battleUnit.spriteSet);
					if ((slot.unitType == 6 || slot.unitType == 55 || slot.unitType == 56)
							&& battleUnit.unitType == 1) {
						battleUnit.setCommand(7);
					}
					else if (slot.unitType == 4 || slot.unitType == 5) {
						detachFromParent(battleUnit, 1);
					}
					else {
						battleUnit.setCommand(1);
					}
				}
				else {
					battleUnit.setCommand(1);
				}
				return true;
			}
			if (battleUnit.offsetX == 8 && battleUnit.offsetY == 8) {
				// A blocked type 1 boards a 6/55/56 unit on the target cell. It first drops any
				// old link, recentres and faces the target: 1 if the target x is greater, 3 if it
				// is smaller, else 0 or 2 by y. It returns false, so handleEvent takes the refused
				// path, which does nothing for type 1.
				if (battleUnit.unitType == 1) {
					int cellHead = EventHandler.map.getTileOverlay(this.cursorX, this.cursorY);
					while (cellHead != 0) {
						final BattleUnit slot2 = ObjectPool.getSlot(cellHead);
						if (slot2.unitType == 6 || slot2.unitType == 55 || slot2.unitType == 56) {
							if (battleUnit.spriteSet != 0) {
								detachFromParent(battleUnit, 0);
								battleUnit.offsetX = 8;
								battleUnit.offsetY = 8;
								if (this.cursorX > battleUnit.tileX) {
									battleUnit.facing = 1;
								}
								else if (this.cursorX < battleUnit.tileX) {
									battleUnit.facing = 3;
								}
								else if (this.cursorY < battleUnit.tileY) {
									battleUnit.facing = 0;
								}
								else if (this.cursorY > battleUnit.tileY) {
									battleUnit.facing = 2;
								}
							}
							battleUnit.spriteSet = cellHead;
							slot2.spriteSet = battleUnit.ticks;
							battleUnit.setCommand(5);
							slot2.level = battleUnit.level;
							return false;
						}
						cellHead = EventHandler.map.getNextObject(cellHead);
					}
				}
				// A non-carrier unit may enter a blocked cell that holds a free (unlinked) 4/5
				// carrier.
				if (battleUnit.unitType != 4 && battleUnit.unitType != 5) {
					int cellHead = EventHandler.map.getTileOverlay(this.cursorX, this.cursorY);
					while (cellHead != 0) {
						final BattleUnit slot2 = ObjectPool.getSlot(cellHead);
						if ((slot2.unitType == 4 || slot2.unitType == 5) && slot2.spriteSet == 0) {
							battleUnit.startX = this.cursorX;
							battleUnit.startY = this.cursorY;
							EventHandler.map.applyObjectFlags(this.cursorX, this.cursorY, battleUnit);
							battleUnit.setCommand(1);
							return true;
						}
						cellHead = EventHandler.map.getNextObject(cellHead);
					}
				}
			}
			// Refusals queue this event with the target coordinates, the same event as the
			// out-of-bounds case.
			RenderQueue.add(536870913, battleUnit.ticks, this.cursorX, this.cursorY);
			return false;
		}
	}
}
