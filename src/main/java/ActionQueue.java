/**
 * Builds a script of packed int commands through the emit methods and plays it back through
 * repeated calls of run(), acting on ObjectPool units, the scene, the map and RenderQueue. An
 * entry's first word holds its opcode in bits 24 to 29; bit 30 means a data word follows, and bit
 * 31 chains the entry into the previous entry's step. A parallel array holds each entry's delay.
 * Callers must allocate() before emitting, then start(), then call run() repeatedly; run() hands
 * entries to executeOp, which reports whether each is finished. A step advances only when all its
 * entries finish, and after the last step the queue empties and stops.
 */
public class ActionQueue {

	/**
	 * Used by opcodes 2 and 13 without a null check, so setScene must come before either runs.
	 */
	private MapViewport scene;
	/**
	 * Its map is used by opcodes 13, 14, 15, 27 and 42.
	 */
	private GameWorld level;
	/**
	 * Countdown for opcode 3, loaded on that entry's first call.
	 */
	private int waitCounter;
	/**
	 * Only reported through isWaiting; run() never reads it. Opcodes 2 and 11 set it, opcode 4 and
	 * the end of the queue clear it.
	 */
	private boolean waiting;
	private boolean running;
	/**
	 * A finished entry is overwritten with 0, both words for a two-word entry, which is how run()
	 * skips it later.
	 */
	private int[] opcodes;
	/**
	 * One bit per word index, 16 bytes covering all 128 slots. A set bit means the entry has had
	 * its first call, so executeOp then gets exec false.
	 */
	private byte[] executedBits;
	/**
	 * Count of queued words and the next free index. No emit method checks it, so a 129th word
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int length;
	/**
	 * Index of the first word of the step in progress.
	 */
	private int cursor;
	/**
	 * Only an entry's first word has its delay read; data words are passed over.
	 */
	private short[] delays;

	public static ActionQueue INSTANCE = new ActionQueue();

	private ActionQueue() {
	}

	/**
	 * Must run before any emit call. It does not clear length or cursor, so it belongs on an empty
	 * queue.
	 */
	public void allocate() {
		opcodes = new int[128];
		executedBits = new byte[16];
		delays = new short[128];
		running = false;
	}

	/**
	 * Emitting after this throws NullPointerException until allocate() runs again; run() stays
	 * harmless because running is false.
	 */
	public void reset() {
		opcodes = null;
		executedBits = null;
		delays = null;
		waiting = false;
		length = 0;
		cursor = 0;
		running = false;
	}

	public void setScene(MapViewport s) {
		scene = s;
	}

	public void setLevel(GameWorld l) {
		level = l;
	}

	/**
	 * Packs slot a, column b and row c one byte each, unmasked, so each must fit in 0 to 255;
	 * emitWalkTo(2, 10, 7, false, 0) gives 0x01020a07. A true w sets bit 31 so the entry shares
	 * the previous entry's step. The same layout and chain flag recur in the emits below.
	 */
	public void emitWalkTo(int a, int b, int c, boolean w, short delay) {
		if (w) {
			opcodes[length] = 0x81000000 | a << 16 | b << 8 | c;
		} else {
			opcodes[length] = 0x1000000 | a << 16 | b << 8 | c;
		}
		delays[length] = delay;
		length++;
	}

	/**
	 * Opcode 16: pose 0 or 3 becomes pose 1.
	 */
	public void emitEnterPose1(int slot, boolean w, short delay) {
		if (w) {
			opcodes[length] = 0x90000000 | slot;
		} else {
			opcodes[length] = 0x10000000 | slot;
		}
		delays[length] = delay;
		length++;
	}

	/**
	 * Opcode 17: pose 2 or 1 becomes pose 3.
	 */
	public void emitEnterPose3(int slot, boolean w, short delay) {
		if (w) {
			opcodes[length] = 0x91000000 | slot;
		} else {
			opcodes[length] = 0x11000000 | slot;
		}
		delays[length] = delay;
		length++;
	}

	/**
	 * Opcode 2 reads a as the animation argument and b, c as tile coordinates.
	 */
	public void emitPanCamera(int a, int b, int c, boolean w, short delay) {
		if (w) {
			opcodes[length] = 0x82000000 | a << 16 | b << 8 | c;
		} else {
			opcodes[length] = 0x2000000 | a << 16 | b << 8 | c;
		}
		delays[length] = delay;
		length++;
	}

	/**
	 * Opcode 3 finishes on call ticks plus one: with ticks 2 the first call loads 2, then it
	 * counts 1 and 0.
	 */
	public void emitWait(int ticks) {
		opcodes[length] = 0x3000000 | ticks << 16;
		delays[length] = 0;
		length++;
	}

	/**
	 * Opcode 5 writes the low byte of b as the facing of the unit in slot a.
	 */
	public void emitSetFacing(int a, int b, boolean w, short delay) {
		if (w) {
			opcodes[length] = 0x85000000 | a << 16 | b;
		} else {
			opcodes[length] = 0x5000000 | a << 16 | b;
		}
		delays[length] = delay;
		length++;
	}

	public void emitSelectActor(int slot, short delay) {
		opcodes[length] = 0x6000000 | slot << 16;
		delays[length] = delay;
		length++;
	}

	public void emitReleaseCamera() {
		opcodes[length] = 0x4000000;
		delays[length] = 0;
		length++;
	}

	/**
	 * executeOp reads a as op & 0xffff, so a must fit 16 bits and b 8 bits.
	 */
	public void emitDialog(int a, int b) {
		opcodes[length] = 0x7000000 | b << 16 | a;
		delays[length] = 0;
		length++;
	}

	public void emitPlaceUnit(int a, int b, int c, boolean w) {
		if (w) {
			opcodes[length] = 0x88000000 | a << 16 | b << 8 | c;
		} else {
			opcodes[length] = 0x8000000 | a << 16 | b << 8 | c;
		}
		delays[length] = 0;
		length++;
	}

	public void emitLevelDone() {
		opcodes[length] = 0x9000000;
		delays[length] = 0;
		length++;
	}

	public void emitHeroLost(short delay) {
		opcodes[length] = 0x1c000000;
		delays[length] = delay;
		length++;
	}

	/**
	 * Only the low 8 bits of type are kept.
	 */
	public void emitSetSnow(int type, short delay) {
		// executeOp restores the sign with a byte cast, so -2 is packed as 0xfe and read back as
		// -2.
		opcodes[length] = 0x1d000000 | (type & 0xff);
		delays[length] = delay;
		length++;
	}

	/**
	 * The trigger's low byte is read back signed, the slot from bits 8 to 15.
	 */
	public void emitUseTrigger(int slot, int trigger, boolean w, short delay) {
		if (w) {
			opcodes[length] = 0x9e000000 | slot << 8 | (trigger & 0xff);
		} else {
			opcodes[length] = 0x1e000000 | slot << 8 | (trigger & 0xff);
		}
		delays[length] = delay;
		length++;
	}

	/**
	 * 0x5f is bit 30 plus opcode 31, so b becomes a data word passed whole to RenderQueue; only
	 * the first word carries the delay.
	 */
	public void emitTitledDialog(int a, int b, short delay) {
		opcodes[length] = 0x5f000000 | a;
		delays[length] = delay;
		length++;
		opcodes[length] = b;
		delays[length] = 0;
		length++;
	}

	/**
	 * Opcode 32 reads a back as a signed byte and b from bits 8 to 15.
	 */
	public void emitStartAim(int a, int b) {
		opcodes[length] = 0x20000000 | b << 8 | a;
		delays[length] = 0;
		length++;
	}

	public void emitSingleOpBeta(int slot, boolean w, short delay) {
		if (w) {
			opcodes[length] = 0x8a000000 | slot;
		} else {
			opcodes[length] = 0xa000000 | slot;
		}
		delays[length] = delay;
		length++;
	}

	public void emitSingleOpGamma(int slot, boolean w, short delay) {
		if (w) {
			opcodes[length] = 0x95000000 | slot;
		} else {
			opcodes[length] = 0x15000000 | slot;
		}
		delays[length] = delay;
		length++;
	}

	/**
	 * Opcode 22 sets pose 1 directly without rewinding the sprite.
	 */
	public void emitSetPose1(int slot, boolean w, short delay) {
		if (w) {
			opcodes[length] = 0x96000000 | slot;
		} else {
			opcodes[length] = 0x16000000 | slot;
		}
		delays[length] = delay;
		length++;
	}

	public void emitTripleShort(int a, int b, int c, short delay) {
		opcodes[length] = 0x17000000 | a << 16 | b << 8 | c;
		delays[length] = delay;
		length++;
	}

	/**
	 * When GameCanvas.checkGuard0() is true, nothing is queued and length is unchanged.
	 */
	public void emitGuardedPair(int a, int b, short delay) {
		if (GameCanvas.checkGuard0()) {
			return;
		}
		opcodes[length] = 0xb000000 | a << 8 | b;
		delays[length] = delay;
		length++;
	}

	/**
	 * Opcode 33 stays pending until GameCanvas2.fadeLevel reaches 0 for true or 15 for false.
	 */
	public void emitFade(boolean fadeIn) {
		opcodes[length] = 0x21000000 | (fadeIn ? 1 : 0);
		delays[length] = 0;
		length++;
	}

	/**
	 * Two-word opcode 34. executeOp rebuilds the arguments with op << 16, which shifts the opcode
	 * bits out: emitSpawnEffect(1, 2, 3, 4, 5) stores 0x62000103 and 0x00040502, and runs with
	 * 0x01030405 and the byte 2.
	 */
	public void emitSpawnEffect(int a, int b, int c, int d, int e) {
		opcodes[length] = 0x62000000 | a << 8 | c;
		delays[length] = 0;
		length++;
		opcodes[length] = d << 16 | e << 8 | b;
		delays[length] = 0;
		length++;
	}

	/**
	 * Opcode 39 uses the same render code as emitPlaceUnit, taking the position from the tile of
	 * the unit in slot b.
	 */
	public void emitPlaceAtUnit(int a, int b) {
		opcodes[length] = 0x27000000 | a << 8 | b;
		delays[length] = 0;
		length++;
	}

	public void emitSingleWord(int slot) {
		opcodes[length] = 0x23000000 | slot;
		delays[length] = 0;
		length++;
	}

	public void emitBlankD() {
		opcodes[length] = 0x24000000;
		delays[length] = 0;
		length++;
	}

	/**
	 * Two-word opcode 37: the data word passes whole, and f << 8 | e passes as op & 0xffff.
	 */
	public void emitSixWord(int a, int b, int c, int d, int e, int f) {
		opcodes[length] = 0x65000000 | f << 8 | e;
		delays[length] = 0;
		length++;
		opcodes[length] = d << 24 | c << 16 | b << 8 | a;
		delays[length] = 0;
		length++;
	}

	/**
	 * Opcode 38 acts only on a unit with flag 32 set and command other than 2.
	 */
	public void emitEnableUnit(int v, short delay) {
		opcodes[length] = 0x26000000 | v;
		delays[length] = delay;
		length++;
	}

	/**
	 * Opcode 44 acts only on a unit with flag 32 clear and command other than 2.
	 */
	public void emitDisableUnit(int v, short delay) {
		opcodes[length] = 0x2c000000 | v;
		delays[length] = delay;
		length++;
	}

	/**
	 * Opcode 40 clears flag 64; for unit types 17 and 18 it also queues sound 11.
	 */
	public void emitShowUnit(int v, short delay) {
		opcodes[length] = 0x28000000 | v;
		delays[length] = delay;
		length++;
	}

	/**
	 * Opcode 41 sets flag 64 unless the unit's command is 2.
	 */
	public void emitHideUnit(int v, short delay) {
		opcodes[length] = 0x29000000 | v;
		delays[length] = delay;
		length++;
	}

	/**
	 * Opcode 42 removes the unit from the map and clears any ObjectPool slot field that named it.
	 */
	public void emitRemoveUnit(int v, short delay) {
		opcodes[length] = 0x2a000000 | v;
		delays[length] = delay;
		length++;
	}

	/**
	 * Runs as RenderQueue arguments a and b << 16 | c; emitShake(1, 2, 3, 0) gives 1 and 0x20003.
	 */
	public void emitShake(int a, int b, int c, short delay) {
		opcodes[length] = 0xc000000 | a << 16 | b << 8 | c;
		delays[length] = delay;
		length++;
	}

	public void emitVibrate(int duration) {
		opcodes[length] = 0x2b000000 | duration;
		delays[length] = 0;
		length++;
	}

	/**
	 * The loops argument is not a wait. Its low byte is packed into the op, and the entry
	 * runs with no delay.
	 */
	public void emitSound(int a, short loops) {
		opcodes[length] = 0x2d000000 | a << 8 | (loops & 0xff);
		delays[length] = 0;
		length++;
	}

	public void emitStopSounds() {
		opcodes[length] = 0x2e000000;
		delays[length] = 0;
		length++;
	}

	/**
	 * Here flag is the chain bit; opcode 14 ORs the signed byte c into the tile bits at (a, b).
	 */
	public void emitSetTileBits(int a, int b, int c, boolean flag) {
		if (flag) {
			opcodes[length] = 0x8e000000 | a << 16 | b << 8 | c;
		} else {
			opcodes[length] = 0xe000000 | a << 16 | b << 8 | c;
		}
		delays[length] = 0;
		length++;
	}

	/**
	 * Opcode 15 clears the bits given by the signed byte c at tile (a, b); flag chains the entry.
	 */
	public void emitClearTileBits(int a, int b, int c, boolean flag) {
		if (flag) {
			opcodes[length] = 0x8f000000 | a << 16 | b << 8 | c;
		} else {
			opcodes[length] = 0xf000000 | a << 16 | b << 8 | c;
		}
		delays[length] = 0;
		length++;
	}

	/**
	 * Masking keeps a negative c out of the b field; executeOp's byte cast restores it, so -3
	 * packs as 0xfd and is applied as -3.
	 */
	public void emitStatChange(int a, int b, int c) {
		if (GameCanvas.checkGuard0()) {
			return;
		}
		opcodes[length] = 0x14000000 | a << 16 | b << 8 | (c & 0xff);
		delays[length] = 0;
		length++;
	}

	public void emitLetterboxIn() {
		opcodes[length] = 0x12000000;
		delays[length] = 0;
		length++;
	}

	public void emitLetterboxOut() {
		opcodes[length] = 0x13000000;
		delays[length] = 0;
		length++;
	}

	public void emitShowText(int textId) {
		if (GameCanvas.checkGuard0()) {
			return;
		}
		opcodes[length] = 0x19000000 | textId;
		delays[length] = 0;
		length++;
	}

	/**
	 * Opcode 26 gives the unit command 2, queuing sound 12 for unit types 17 and 18; an empty slot
	 * is passed over.
	 */
	public void emitKillUnit(int slot) {
		opcodes[length] = 0x1a000000 | slot;
		delays[length] = 0;
		length++;
	}

	public void emitSingleB(int slot) {
		opcodes[length] = 0x1b000000 | slot;
		delays[length] = 0;
		length++;
	}

	/**
	 * f3 is the chain bit. The data word holds c in bits 16 and up, f1 as 256 and f2 as 1, so c 5
	 * with f1 true gives 0x00050100. That word's delay slot is left unwritten, and run() never
	 * reads it.
	 */
	public void emitSetTileSprite(int a, int b, int c, boolean f1, boolean f2, boolean f3, short delay) {
		if (f3) {
			opcodes[length] = 0xcd000000 | a << 16 | b << 8;
		} else {
			opcodes[length] = 0x4d000000 | a << 16 | b << 8;
		}
		delays[length] = delay;
		length++;
		opcodes[length] = c << 16 | (f1 ? 256 : 0) | (f2 ? 1 : 0);
		length++;
	}

	/**
	 * Two-word opcode 24 (0x58 is bit 30 plus 24). executeOp passes a0 << 8 | a1, a2 << 8 | a3 and
	 * a4 << 8 | a5 as three 16-bit values.
	 */
	public void emitSixArg(int a0, int a1, int a2, int a3, int a4, int a5) {
		opcodes[length] = 0x58000000 | (a0 & 0xff) << 8 | (a1 & 0xff);
		delays[length] = 0;
		length++;
		opcodes[length] = (a2 & 0xff) << 24 | (a3 & 0xff) << 16 | (a4 & 0xff) << 8 | (a5 & 0xff);
		delays[length] = 0;
		length++;
	}

	public boolean isWaiting() {
		return waiting;
	}

	/**
	 * When GameCanvas.checkGuard0() is true, the queue stays stopped.
	 */
	public void start() {
		if (GameCanvas.checkGuard0()) {
			return;
		}
		running = true;
	}

	/**
	 * Each call visits the entries of the step starting at cursor, counting down delays and
	 * calling executeOp on entries whose delay has run out. Entries left pending keep the step in
	 * place, so the next call revisits it and skips the zeroed ones.
	 */
	public void run() {
		if (!running) {
			return;
		}
		if (length <= 0) {
			running = false;
			return;
		}
		// Stays true only if every entry visited in this call finished.
		boolean done = true;
		int i = cursor;
		// bit 0x40000000 marks a two-word entry, bit 0x80000000 chains the next entry into the same step
		do {
			// Byte and bit of executedBits for index i: i 13 gives byte 1, bit 5.
			int bi = i >> 3;
			int bm = i & 7;
			// A finished entry is zeroed. It continues straight to the loop test, so it skips the
			// chain-bit check below.
			if (opcodes[i] == 0) {
				i++;
				continue;
			}
			// A delay of 3 counts 2, then 1, then reaches 0 on the third call and runs in that
			// same call, so delays 0 and 1 both run on the first call.
			if (delays[i] > 0) {
				delays[i]--;
				if (delays[i] > 0) {
					done = false;
					// Skips the data word so that ++i lands on the next entry.
					if ((opcodes[i] & 0x40000000) != 0) {
						i++;
					}
					// An entry still counting down ends the step too when the next one is not
					// chained.
					if (++i == length || (opcodes[i] & 0x80000000) == 0) {
						break;
					}
					continue;
				}
			}
			if ((opcodes[i] & 0x40000000) != 0) {
				// True only on the entry's first call, letting executeOp begin work once and poll
				// afterwards.
				boolean exec = (executedBits[bi] >> bm & 1) == 0;
				if (executeOp(opcodes[i], opcodes[i + 1], exec)) {
					opcodes[i++] = 0;
					opcodes[i] = 0;
				} else {
					// the data word is passed over, so the chain check reads the next entry
					done = false;
					i++;
				}
			} else {
				boolean exec = (executedBits[bi] >> bm & 1) == 0;
				if (executeOp(opcodes[i], 0, exec)) {
					opcodes[i] = 0;
				} else {
					done = false;
				}
			}
			// remember that this entry has already been entered once
			executedBits[bi] |= (1 << bm);
			i++;
			// After an executed entry the step continues only into a following chained entry.
			if (i == length || (opcodes[i] & 0x80000000) == 0) {
				break;
			}
		} while (i < length);
		// With anything pending, cursor is left alone and the same step is revisited.
		if (done) {
			// The last step finished: clearing executedBits lets the slots be reused for a new
			// script.
			if (i == length) {
				waiting = false;
				running = false;
				length = 0;
				cursor = 0;
				for (int ti = 0; ti < executedBits.length; ti++) {
					executedBits[ti] = 0;
				}
			} else {
				// The next call begins where this step stopped.
				cursor = i;
			}
		}
	}

	/**
	 * Returns true once the command is finished, and run() then zeroes it. op >> 24 & 63 drops
	 * bits 30 and 31, so 0x81020a07 gives opcode 1. Opcodes 1, 2, 3, 13 and 33 can stay pending
	 * over several calls; the rest finish on their first call.
	 */
	private boolean executeOp(int op, int data, boolean exec) {
		boolean done = false;
		switch (op >> 24 & 63) {
		case 9: {
			// The event is left out when any of the three slots holds a unit with command 2; empty
			// slots are passed over.
			BattleUnit u = ObjectPool.getSlot(ObjectPool.freeHead);
			if (u != null && u.command == 2) {
				done = true;
				break;
			}
			u = ObjectPool.getSlot(ObjectPool.lastHit);
			if (u != null && u.command == 2) {
				done = true;
				break;
			}
			u = ObjectPool.getSlot(ObjectPool.hitCount);
			if (u != null && u.command == 2) {
				done = true;
				break;
			}
			RenderQueue.add(33554434, 0, 0, 0);
			done = true;
			break;
		}
		case 18: {
			RenderQueue.add(16777217, 0, 0, 0);
			done = true;
			break;
		}
		case 19: {
			RenderQueue.add(16777220, 0, 0, 0);
			done = true;
			break;
		}
		case 36: {
			RenderQueue.add(16777232, 0, 0, 0);
			done = true;
			break;
		}
		case 28: {
			RenderQueue.add(33554433, 0, 0, 0);
			done = true;
			break;
		}
		case 4: {
			waiting = false;
			done = true;
			break;
		}
		case 12: {
			RenderQueue.add(134217744, op >> 16 & 0xff, (op >> 8 & 0xff) << 16 | op & 0xff, 0);
			done = true;
			break;
		}
		case 24: {
			RenderQueue.add(134217732, op & 0xffff, data >> 16 & 0xffff, data & 0xffff);
			done = true;
			break;
		}
		case 31: {
			RenderQueue.add(134217792, op & 0xffff, data, 0);
			done = true;
			break;
		}
		case 29: {
			RenderQueue.add(134217760, (byte) op, 0, 0);
			done = true;
			break;
		}
		case 23: {
			RenderQueue.add(33554436, op >> 16 & 0xff, op >> 8 & 0xff, op & 0xff);
			done = true;
			break;
		}
		case 37: {
			RenderQueue.add(33554440, data, 0, op & 0xffff);
			done = true;
			break;
		}
		case 7: {
			RenderQueue.add(134217736, op >> 16 & 0xff, op & 0xffff, 0);
			done = true;
			break;
		}
		case 8: {
			// Same render code as opcode 39, but with explicit coordinates.
			RenderQueue.add(-2147483646, (op & 0xff0000) >> 16, op >> 8 & 0xff, op & 0xff);
			done = true;
			break;
		}
		case 39: {
			int slot = op & 0xff;
			BattleUnit u = ObjectPool.getSlot(slot);
			RenderQueue.add(-2147483646, op >> 8 & 0xff, u.tileX, u.tileY);
			done = true;
			break;
		}
		case 25: {
			RenderQueue.add(134217729, op & 0xffffff, 0, 0);
			done = true;
			break;
		}
		case 35: {
			RenderQueue.add(16777224, op & 0xffffff, 0, 0);
			done = true;
			break;
		}
		case 30: {
			RenderQueue.add(1073741824, op >> 8 & 0xff, (byte) op, 0);
			done = true;
			break;
		}
		case 32: {
			RenderQueue.add(16777218, (byte) op, op >> 8 & 0xff, 0);
			done = true;
			break;
		}
		case 34: {
			// op << 16 discards the opcode bits, so the rebuilt value is a << 24 | c << 16 | d <<
			// 8 | e when every argument fits a byte.
			RenderQueue.add(536870944, op << 16 | data >> 8, (byte) data, 0);
			done = true;
			break;
		}
		case 21: {
			RenderQueue.add(536870916, op & 0xff, 0, 0);
			done = true;
			break;
		}
		case 10: {
			RenderQueue.add(536870920, op & 0xff, 0, 0);
			done = true;
			break;
		}
		case 41: {
			BattleUnit u = ObjectPool.getSlot(op & 0xff);
			// Units with command 2 are left unchanged by opcodes 41, 40 and 5.
			if (u.command != 2) {
				u.flags |= 64;
			}
			done = true;
			break;
		}
		case 40: {
			BattleUnit u = ObjectPool.getSlot(op & 0xff);
			if (u.command != 2) {
				u.flags &= ~64;
				if (u.unitType == 18 || u.unitType == 17) {
					GameCanvas2.queueSound((byte) 11, (byte) 1);
				}
			}
			done = true;
			break;
		}
		case 26: {
			BattleUnit u = ObjectPool.getSlot(op & 0xff);
			if (u != null && u.command != 2) {
				u.setCommand(2);
				if (u.unitType == 18 || u.unitType == 17) {
					GameCanvas2.queueSound((byte) 12, (byte) 1);
				}
			}
			done = true;
			break;
		}
		case 11: {
			RenderQueue.add(134217730, (op >> 8 & 0xff) << 16 | op & 0xff, 0, 0);
			// Sets waiting but still finishes at once.
			waiting = true;
			done = true;
			break;
		}
		case 2: {
			if (exec) {
				int tileX = op >> 8 & 0xff;
				int tileY = op & 0xff;
				// Tile coordinates are scaled by 16, so tile (3, 5) becomes point (48, 80).
				tileX = tileX << 4;
				tileY = tileY << 4;
				int anim = op >> 16 & 0xff;
				scene.centerOnPoint(tileX, tileY, anim, anim);
				waiting = true;
			} else if (scene.isAtTarget()) {
				done = true;
			}
			break;
		}
		case 5: {
			BattleUnit u = ObjectPool.getSlot(op >> 16 & 0xff);
			if (u.command != 2) {
				u.facing = (byte) (op & 0xff);
			}
			done = true;
			break;
		}
		case 3: {
			if (exec) {
				waitCounter = op >> 16 & 0xff;
			} else {
				// Even a zero count takes a second call: it drops to -1 there and finishes.
				waitCounter--;
				if (waitCounter <= 0) {
					done = true;
				}
			}
			break;
		}
		// Each call steps the unit toward (col, row). The entry finishes only once the unit is on
		// that tile with offsets of exactly 8,8, or at once for a unit with command 2.
		case 1: {
			int col = op >> 8 & 0xff;
			int row = op & 0xff;
			int slot = op >> 16 & 0xff;
			BattleUnit unit = ObjectPool.getSlot(slot);
			if (unit.command == 2) {
				done = true;
			} else {
				if (unit.tileX == col && unit.tileY == row) {
					// On the tile but not yet at offset 8, 8, no move is made and the entry stays
					// pending.
					if (unit.offsetX == 8 && unit.offsetY == 8) {
						done = true;
					}
				} else {
					// Moves toward the target in the direction getFacing returns for it.
					GameWorld.moveUnit(unit, unit.getFacing(col, row));
				}
			}
			break;
		}
		case 38: {
			BattleUnit u = ObjectPool.getSlot(op & 0xff);
			if (u.command != 2 && (u.flags & 32) != 0) {
				// Types 21, 29 and 36 play pose 5 from its start and keep flag 32; other types
				// only clear it.
				switch (u.unitType) {
				case 21:
				case 29:
				case 36:
					u.pose = 5;
					u.getCurrentSprite().seek(0);
					break;
				default:
					u.flags &= ~32;
					break;
				}
			}
			done = true;
			break;
		}
		case 44: {
			BattleUnit u = ObjectPool.getSlot(op & 0xff);
			if (u.command != 2 && (u.flags & 32) == 0) {
				// Every type gets flag 32; types 21, 29 and 36 also play pose 6 from its start.
				switch (u.unitType) {
				case 21:
				case 29:
				case 36:
					u.pose = 6;
					u.getCurrentSprite().seek(0);
					u.flags |= 32;
					break;
				default:
					u.flags |= 32;
					break;
				}
			}
			done = true;
			break;
		}
		case 16: {
			BattleUnit u = ObjectPool.getSlot(op & 0xff);
			if (u.pose == 0) {
				u.pose = 1;
				u.getCurrentSprite().seek(0);
			} else if (u.pose == 3) {
				// The index is read from the pose 3 sprite before switching, so pose 1 carries on
				// from the same point.
				int backup = u.getCurrentSprite().getIndex();
				u.pose = 1;
				u.getCurrentSprite().seek(backup);
			}
			done = true;
			break;
		}
		case 17: {
			BattleUnit u = ObjectPool.getSlot(op & 0xff);
			if (u.pose == 2) {
				u.pose = 3;
				u.getCurrentSprite().seek(0);
			} else if (u.pose == 1) {
				// As in opcode 16, the pose 1 sprite's index carries over into pose 3.
				int backup = u.getCurrentSprite().getIndex();
				u.pose = 3;
				u.getCurrentSprite().seek(backup);
			}
			done = true;
			break;
		}
		case 22: {
			ObjectPool.getSlot(op & 0xff).pose = 1;
			done = true;
			break;
		}
		case 27: {
			BattleUnit u = ObjectPool.getSlot(op & 0xff);
			switch (u.unitType) {
			case 7:
			case 8:
				if (u.pose == 0) {
					u.pose = 1;
					u.getCurrentSprite().seek(0);
				}
				break;
			case 45:
				// Type 45 toggles pose 0 or 3 to 1 and pose 1 or 2 to 3, rewinding the sprite in
				// every case, even when another pose is left unchanged.
				switch (u.pose) {
				case 0:
				case 3:
					u.pose = 1;
					break;
				case 1:
				case 2:
					u.pose = 3;
					break;
				}
				u.getCurrentSprite().seek(0);
				break;
			case 26:
				// Falls through, so type 26 is also removed from the map.
				EventHandler.suppressInput = false;
			case 28:
				level.map.removeObject(u);
				break;
			case 36:
				// Stamping the team with Battle.battleStamp makes this change happen once per
				// stamp value.
				if (u.team == Battle.battleStamp) {
					break;
				}
				u.team = Battle.battleStamp;
				// Swaps the sprite arrays of three pose pairs, so later pose numbers draw each
				// pair's other sprites.
				swapSlots(u, 3, 9);
				swapSlots(u, 0, 8);
				swapSlots(u, 5, 7);
				u.flags |= 32;
				u.pose = 5;
				u.getCurrentSprite().seek(0);
				u.leader = null;
				break;
			default:
				u.pose = 1;
				break;
			}
			done = true;
			break;
		}
		case 15: {
			level.map.clearTileBits(op >> 16 & 0xff, op >> 8 & 0xff, (byte) op);
			done = true;
			break;
		}
		case 14: {
			level.map.orTileBits(op >> 16 & 0xff, op >> 8 & 0xff, (byte) op);
			done = true;
			break;
		}
		case 6: {
			int slot = op >> 16 & 0xff;
			BattleUnit u = ObjectPool.getSlot(slot);
			// An empty slot leaves pendingActor unchanged.
			if (u != null) {
				ObjectPool.pendingActor = u;
				GameCanvas2.resetSlotCache();
			}
			done = true;
			break;
		}
		case 20: {
			BattleUnit u = ObjectPool.getSlot(op >> 16 & 0xff);
			u.applyStatChange(op >> 8 & 0xff, (byte) op);
			done = true;
			break;
		}
		// The first call replaces the tile, or adds it if no existing tile was replaced. Later
		// calls stay pending until the tile at (tx, ty) loops or its animation ends.
		case 13: {
			int tx = op >>> 16 & 0xff;
			int ty = op >>> 8 & 0xff;
			int tileIdx = data >>> 16 & 0xffff;
			boolean highFlip = (data >>> 8 & 0xff) != 0;
			boolean lowFlip = (data & 0xff) != 0;
			if (exec) {
				// A negative result from replaceTile means nothing was replaced.
				int idx = scene.replaceTile(tx, ty, tileIdx, highFlip, lowFlip);
				if (idx < 0) {
					scene.addTile(tx, ty, tileIdx, highFlip, lowFlip);
				}
			} else {
				// Cell index is row times map width plus column: width 20 and tile (3, 2) give 43.
				int tileId = MapViewport.cellSpriteIndex[ty * level.map.mapWidth + tx];
				if (!MapViewport.spriteAnims[tileId].isWrap() && !MapViewport.spriteAnims[tileId].isAtEnd()) {
					// done stays false
				} else {
					done = true;
				}
			}
			break;
		}
		case 42: {
			int delSlot = op & 0xff;
			BattleUnit delUnit = ObjectPool.getSlot(delSlot);
			level.map.removeObject(delUnit);
			// If the removed slot is one of the three ObjectPool fields, that field becomes 0, and
			// a pendingActor whose ticks equals the slot moves to the first nonzero of the other
			// two.
			if (delSlot == ObjectPool.freeHead) {
				if (ObjectPool.pendingActor.ticks == delSlot) {
					ObjectPool.pendingActor = ObjectPool.getSlot(ObjectPool.lastHit != 0 ? ObjectPool.lastHit : ObjectPool.hitCount);
				}
				ObjectPool.freeHead = 0;
			} else if (delSlot == ObjectPool.lastHit) {
				if (ObjectPool.pendingActor.ticks == delSlot) {
					ObjectPool.pendingActor = ObjectPool.getSlot(ObjectPool.freeHead != 0 ? ObjectPool.freeHead : ObjectPool.hitCount);
				}
				ObjectPool.lastHit = 0;
			} else if (delSlot == ObjectPool.hitCount) {
				if (ObjectPool.pendingActor.ticks == delSlot) {
					ObjectPool.pendingActor = ObjectPool.getSlot(ObjectPool.freeHead != 0 ? ObjectPool.freeHead : ObjectPool.lastHit);
				}
				ObjectPool.hitCount = 0;
			}
			done = true;
			break;
		}
		case 33: {
			if (exec) {
				GameCanvas2.setFade(op & 0x1, -1);
			} else if ((op & 0x1) != 0) {
				// Flag 1 waits for fadeLevel 0, flag 0 for fadeLevel 15.
				done = GameCanvas2.fadeLevel == 0;
			} else {
				done = GameCanvas2.fadeLevel == 15;
			}
			break;
		}
		case 45: {
			// Sound id comes from bits 8 to 15 and the loop count from the low byte, both cast to
			// byte.
			GameCanvas2.queueSound((byte) (op >> 8), (byte) op);
			done = true;
			break;
		}
		case 46: {
			GameCanvas2.stopAllSounds();
			done = true;
			break;
		}
		case 43: {
			GameCanvas2.vibrate(op & 0xff);
			done = true;
			break;
		}
		}
		return done;
	}

	/**
	 * Exchanges the sprite arrays of two poses in place, so calling it twice with the same poses
	 * restores them.
	 */
	private void swapSlots(BattleUnit u, int poseA, int poseB) {
		CellCursor[] tmp = u.sprites[poseA];
		u.sprites[poseA] = u.sprites[poseB];
		u.sprites[poseB] = tmp;
	}
}
