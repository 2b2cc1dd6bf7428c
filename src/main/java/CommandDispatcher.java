/**
 * Executes a script builtin by opcode: the stack pointer is lowered by the argument count, then
 * each opcode from 2 to 48 maps to one ActionQueue.INSTANCE call, with stack arguments read by
 * position through getParam. An integer argument in a boolean position becomes true for any
 * nonzero value. Opcode 13 is the only case that also reads the shared static fields, and opcode
 * 45 calls start on the queue rather than an emit method. Opcodes outside 2 to 48 match no case
 * and queue nothing.
 */
public class CommandDispatcher extends ScriptInterpreter {
   /**
    * Static, so one value is shared by every instance; in this class only opcode 13 reads it, as
    * the third argument of emitTripleShort.
    */
   public static int lastSlot;
   /**
    * Static like lastSlot; opcode 13 passes it as the second argument of emitTripleShort.
    */
   public static int lastValue;

   /**
    * The argument count is subtracted before the switch for every opcode, including unknown ones
    * and those that take no arguments, so argCount must match what was pushed even when nothing is
    * queued. For example, stackPointer 10 with argCount 3 becomes 7 whatever the opcode.
    */
   public void callBuiltin(int opcode, int argCount, int resultCount) throws GameException {
      this.stackPointer -= argCount;
      switch(opcode) {
      case 2:
         // The pose and single-op opcodes share one shape: a first value, a flag from the second
         // argument, and a trailing value.
         ActionQueue.INSTANCE.emitEnterPose1(this.getParam(0), this.getParam(1) != 0, this.getParam(2));
         break;
      case 3:
         ActionQueue.INSTANCE.emitEnterPose3(this.getParam(0), this.getParam(1) != 0, this.getParam(2));
         break;
      case 4:
         // Takes seven arguments, of which the fourth, fifth and sixth are flags, so pushed values
         // 0, 5, 0 become false, true, false.
         ActionQueue.INSTANCE.emitSetTileSprite(this.getParam(0), this.getParam(1), this.getParam(2), this.getParam(3) != 0, this.getParam(4) != 0, this.getParam(5) != 0, this.getParam(6));
         break;
      case 5:
         ActionQueue.INSTANCE.emitWalkTo(this.getParam(0), this.getParam(1), this.getParam(2), this.getParam(3) != 0, this.getParam(4));
         break;
      case 6:
         ActionQueue.INSTANCE.emitSetFacing(this.getParam(0), this.getParam(1), this.getParam(2) != 0, this.getParam(3));
         break;
      case 7:
         ActionQueue.INSTANCE.emitPanCamera(this.getParam(0), this.getParam(1), this.getParam(2), this.getParam(3) != 0, this.getParam(4));
         break;
      case 8:
         ActionQueue.INSTANCE.emitSingleOpBeta(this.getParam(0), this.getParam(1) != 0, this.getParam(2));
         break;
      case 9:
         ActionQueue.INSTANCE.emitSingleOpGamma(this.getParam(0), this.getParam(1) != 0, this.getParam(2));
         break;
      case 10:
         ActionQueue.INSTANCE.emitSetPose1(this.getParam(0), this.getParam(1) != 0, this.getParam(2));
         break;
      case 11:
         ActionQueue.INSTANCE.emitStatChange(this.getParam(0), this.getParam(1), this.getParam(2));
         break;
      case 12:
         ActionQueue.INSTANCE.emitShake(this.getParam(0), this.getParam(1), this.getParam(2), this.getParam(3));
         break;
      case 13:
         // Opcode 13 takes only two stack arguments. Its other two come from the static fields
         // lastValue and lastSlot, which must be set before it runs.
         ActionQueue.INSTANCE.emitTripleShort(this.getParam(0), lastValue, lastSlot, this.getParam(1));
         break;
      case 14:
         ActionQueue.INSTANCE.emitUseTrigger(this.getParam(0), this.getParam(1), this.getParam(2) != 0, this.getParam(3));
         break;
      case 15:
         ActionQueue.INSTANCE.emitEnableUnit(this.getParam(0), this.getParam(1));
         break;
      case 16:
         ActionQueue.INSTANCE.emitPlaceAtUnit(this.getParam(0), this.getParam(1));
         break;
      case 17:
         ActionQueue.INSTANCE.emitShowUnit(this.getParam(0), this.getParam(1));
         break;
      case 18:
         ActionQueue.INSTANCE.emitHideUnit(this.getParam(0), this.getParam(1));
         break;
      case 19:
         ActionQueue.INSTANCE.emitSelectActor(this.getParam(0), this.getParam(1));
         break;
      case 20:
         ActionQueue.INSTANCE.emitDialog(this.getParam(0), this.getParam(1));
         break;
      case 21:
         ActionQueue.INSTANCE.emitVibrate(this.getParam(0));
         break;
      case 22:
         ActionQueue.INSTANCE.emitDisableUnit(this.getParam(0), this.getParam(1));
         break;
      case 23:
         ActionQueue.INSTANCE.emitSetTileBits(this.getParam(0), this.getParam(1), this.getParam(2), this.getParam(3) != 0);
         break;
      case 24:
         ActionQueue.INSTANCE.emitClearTileBits(this.getParam(0), this.getParam(1), this.getParam(2), this.getParam(3) != 0);
         break;
      case 25:
         ActionQueue.INSTANCE.emitPlaceUnit(this.getParam(0), this.getParam(1), this.getParam(2), this.getParam(3) != 0);
         break;
      case 26:
         ActionQueue.INSTANCE.emitSpawnEffect(this.getParam(0), this.getParam(1), this.getParam(2), this.getParam(3), this.getParam(4));
         break;
      case 27:
         ActionQueue.INSTANCE.emitGuardedPair(this.getParam(0), this.getParam(1), this.getParam(2));
         break;
      case 28:
         ActionQueue.INSTANCE.emitSixArg(this.getParam(0), this.getParam(1), this.getParam(2), this.getParam(3), this.getParam(4), this.getParam(5));
         break;
      case 29:
         ActionQueue.INSTANCE.emitShowText(this.getParam(0));
         break;
      case 30:
         ActionQueue.INSTANCE.emitWait(this.getParam(0));
         break;
      case 31:
         ActionQueue.INSTANCE.emitKillUnit(this.getParam(0));
         break;
      case 32:
         ActionQueue.INSTANCE.emitSingleB(this.getParam(0));
         break;
      case 33:
         ActionQueue.INSTANCE.emitRemoveUnit(this.getParam(0), this.getParam(1));
         break;
      case 34:
         ActionQueue.INSTANCE.emitSound(this.getParam(0), this.getParam(1));
         break;
      case 35:
         // Only the nonzero test of the single argument reaches emitFade: 0 passes false and any
         // other value, such as -1 or 7, passes true.
         ActionQueue.INSTANCE.emitFade(this.getParam(0) != 0);
         break;
      case 36:
         ActionQueue.INSTANCE.emitTitledDialog(this.getParam(0), this.getParam(1), this.getParam(2));
         break;
      case 37:
         ActionQueue.INSTANCE.emitSetSnow(this.getParam(0), this.getParam(1));
         break;
      case 38:
         ActionQueue.INSTANCE.emitSixWord(this.getParam(0), this.getParam(1), this.getParam(2), this.getParam(3), this.getParam(4), this.getParam(5));
         break;
      case 39:
         ActionQueue.INSTANCE.emitHeroLost(this.getParam(0));
         break;
      case 40:
         // Opcodes 40 to 44 read no arguments; argCount only matters to the stack adjustment
         // above.
         ActionQueue.INSTANCE.emitBlankD();
         break;
      case 41:
         ActionQueue.INSTANCE.emitReleaseCamera();
         break;
      case 42:
         ActionQueue.INSTANCE.emitLevelDone();
         break;
      case 43:
         ActionQueue.INSTANCE.emitLetterboxIn();
         break;
      case 44:
         ActionQueue.INSTANCE.emitLetterboxOut();
         break;
      case 45:
         // Unlike its neighbours, this opcode calls start on the queue rather than an emit method.
         ActionQueue.INSTANCE.start();
         break;
      case 46:
         ActionQueue.INSTANCE.emitSingleWord(this.getParam(0));
         break;
      case 47:
         ActionQueue.INSTANCE.emitStartAim(this.getParam(0), this.getParam(1));
         break;
      case 48:
         // Last handled opcode; any opcode below 2 or above 48 leaves the switch with the stack
         // already lowered.
         ActionQueue.INSTANCE.emitStopSounds();
      }

   }
}
