/*
 * Loads a compiled script resource and runs its functions on a small stack machine. load reads the
 * header, the function offsets and the string table, and initStack allocates 512 globals and a
 * 64-entry stack; both must run before callFunction. loadFunction reads function bodies on demand
 * into a 115-row ring cache and ends each with a -1 marker. execute then decodes each int into an
 * opcode in the top byte and an operand below it. Numbers are kept as 16-bit values, while entries
 * with any of the top eight bits set, as pushed by opcode 0x01, index the string table.
 */
import java.io.IOException;

public class ScriptInterpreter {
   public String fileName;
   public int[] globals;
   public String[] strings;
   public int[] stack;
   /**
    * stackPointer is the next free stack slot, so the top entry sits at stackPointer - 1.
    */
   public int stackPointer;
   public int[] funcOffsets;
   /**
    * The 115 code rows are reused in turn. cachedFuncIds[i] is the function id held in row i, or
    * -1 when the row is empty, and cacheIndex is the next row to overwrite.
    */
   public int[][] funcCache;
   public int[] cachedFuncIds;
   public int cacheIndex;
   public int functionCount;

   /**
    * index counts up from stackPointer, which the built-ins lower by argCount first, so index 0 is
    * the first argument. A string-tagged entry throws, and a number comes back as a signed short,
    * so 0xFFFF reads as -1.
    */
   public short getParam(int index) throws GameException {
      if ((this.stack[this.stackPointer + index] & -16777216) != 0) {
         throw new GameException(new StringBuffer().append("param").append(index).append(" should be number").toString());
      } else {
         return (short)this.stack[this.stackPointer + index];
      }
   }

   public void initStack() {
      this.globals = new int[512];
      this.stack = new int[64];
      this.stackPointer = 0;
   }

   public void load(String name) throws IOException {
      DataReader reader = Platform.openResource(name);
      this.fileName = name;

      try {
         byte[] magic = new byte[4];
         reader.readFully(magic);
         // The four-byte signature must match before anything else is read; otherwise an
         // IOException is thrown and only fileName has been set.
         if (magic[0] == 80 && magic[1] == 65 && magic[2] == 80 && magic[3] == 80) {
            int stringCount = reader.readInt();
            this.functionCount = reader.readInt();
            // At least one function is required, since function ids index funcOffsets.
            if (this.functionCount <= 0) {
               throw new IOException("Invalid code segment - no functions.");
            }

            int maxFunctionSize = reader.readInt();
            this.funcCache = new int[115][];
            this.cachedFuncIds = new int[115];
            this.cacheIndex = 0;

            int i;
            for(i = 0; i < 115; ++i) {
               // Each row gets one int more than the largest function, so loadFunction can append
               // the -1 end marker.
               this.funcCache[i] = new int[maxFunctionSize + 1];
               this.cachedFuncIds[i] = -1;
            }

            this.funcOffsets = new int[this.functionCount];

            for(i = 0; i < this.functionCount; ++i) {
               this.funcOffsets[i] = reader.readInt();
            }

            this.strings = new String[stringCount];

            for(i = 0; i < stringCount; ++i) {
               this.strings[i] = reader.readUTF();
            }

            // This return still passes through finally, which closes the reader.
            return;
         }

         reader.close();
         throw new IOException("Invalid app file format.");
      } finally {
         reader.close();
      }

   }

   /**
    * A hit returns the cached row. A miss reopens the resource, skips to the function's offset,
    * reads a length and then that many ints, and stores them in the row at cacheIndex. The
    * returned array is that shared row, so it is overwritten once 115 later misses wrap back to
    * it.
    */
   public int[] loadFunction(int functionId) throws IOException {
      int i;
      try {
         for(i = 0; i < 115; ++i) {
            if (this.cachedFuncIds[i] == functionId) {
               return this.funcCache[i];
            }
         }
      } catch (Exception e) {
      }

      DataReader reader = Platform.openResource(this.fileName);

      try {
         reader.skip(this.funcOffsets[functionId]);
         i = reader.readInt();

         int pos;
         for(pos = 0; pos < i; ++pos) {
            this.funcCache[this.cacheIndex][pos] = reader.readInt();
         }

         this.funcCache[this.cacheIndex][pos] = -1;
         this.cachedFuncIds[this.cacheIndex] = functionId;
         int[] code = this.funcCache[this.cacheIndex];
         // Round-robin replacement: a miss stored in row 114 sets cacheIndex back to 0, so the
         // oldest loaded row is overwritten next.
         ++this.cacheIndex;
         if (this.cacheIndex >= 115) {
            this.cacheIndex = 0;
         }

         return code;
      } finally {
         reader.close();
      }
   }

   public void callFunction(int functionId, boolean flag) throws GameException, IOException {
      this.execute(this.loadFunction(functionId), 0);
   }

   /**
    * Runs until the -1 end marker or opcode 0x12. pc already points past the current instruction
    * while it executes, so jump offsets count from the next instruction.
    */
   private void execute(int[] code, int pc) throws GameException {
      boolean running = true;

      while(code[pc] != -1 && running) {
         int instruction = code[pc++];
         int builtin;
         int argCount;
         int resultCount;
         short left;
         short right;
         // The opcode is the top byte; operands are taken from the low bits.
         switch(instruction >> 24) {
         case 0x00:
            this.stack[this.stackPointer++] = instruction & '\uffff';
            break;
         case 0x01:
            // Bit 24 marks the entry as a string index, which printString and getParam test.
            this.stack[this.stackPointer++] = (instruction & '\uffff') | 16777216;
            break;
         case 0x02:
            this.stack[this.stackPointer++] = this.globals[instruction & '\uffff'];
            break;
         case 0x03:
            // Opcodes 0x03 to 0x08 pop two entries and push 1 or 0, comparing them as signed
            // shorts: for 0xFFFF and 0x0001 the test is -1 < 1, so 0x03 pushes 1.
            left = (short)this.stack[this.stackPointer - 2];
            right = (short)this.stack[this.stackPointer - 1];
            this.stack[this.stackPointer - 2] = left < right ? 1 : 0;
            --this.stackPointer;
            break;
         case 0x04:
            left = (short)this.stack[this.stackPointer - 2];
            right = (short)this.stack[this.stackPointer - 1];
            this.stack[this.stackPointer - 2] = left > right ? 1 : 0;
            --this.stackPointer;
            break;
         case 0x05:
            left = (short)this.stack[this.stackPointer - 2];
            right = (short)this.stack[this.stackPointer - 1];
            this.stack[this.stackPointer - 2] = left <= right ? 1 : 0;
            --this.stackPointer;
            break;
         case 0x06:
            left = (short)this.stack[this.stackPointer - 2];
            right = (short)this.stack[this.stackPointer - 1];
            this.stack[this.stackPointer - 2] = left >= right ? 1 : 0;
            --this.stackPointer;
            break;
         case 0x07:
            left = (short)this.stack[this.stackPointer - 2];
            right = (short)this.stack[this.stackPointer - 1];
            this.stack[this.stackPointer - 2] = left != right ? 1 : 0;
            --this.stackPointer;
            break;
         case 0x08:
            left = (short)this.stack[this.stackPointer - 2];
            right = (short)this.stack[this.stackPointer - 1];
            this.stack[this.stackPointer - 2] = left == right ? 1 : 0;
            --this.stackPointer;
            break;
         case 0x09:
            left = (short)this.stack[this.stackPointer - 2];
            right = (short)this.stack[this.stackPointer - 1];
            // Results are masked to 16 bits, so 0x7FFF + 1 stores 0x8000, which later reads as
            // -32768.
            this.stack[this.stackPointer - 2] = (left + right) & '\uffff';
            --this.stackPointer;
            break;
         case 0x0a:
            left = (short)this.stack[this.stackPointer - 2];
            right = (short)this.stack[this.stackPointer - 1];
            this.stack[this.stackPointer - 2] = (left - right) & '\uffff';
            --this.stackPointer;
            break;
         case 0x0b:
            left = (short)this.stack[this.stackPointer - 2];
            right = (short)this.stack[this.stackPointer - 1];
            this.stack[this.stackPointer - 2] = (left * right) & '\uffff';
            --this.stackPointer;
            break;
         case 0x0c:
            left = (short)this.stack[this.stackPointer - 2];
            right = (short)this.stack[this.stackPointer - 1];
            // Division truncates toward zero, and a zero divisor raises Java's ArithmeticException
            // rather than a GameException.
            this.stack[this.stackPointer - 2] = (left / right) & '\uffff';
            --this.stackPointer;
            break;
         case 0x0d:
            right = (short)this.stack[this.stackPointer - 1];
            this.stack[this.stackPointer - 1] = (-right) & '\uffff';
            break;
         case 0x0e:
            right = (short)this.stack[this.stackPointer - 1];
            // Logical not: 0 becomes 1, and any other value becomes 0.
            this.stack[this.stackPointer - 1] = right == 0 ? 1 : 0;
            break;
         case 0x0f:
            --this.stackPointer;
            break;
         case 0x10:
            this.globals[instruction & '\uffff'] = this.stack[--this.stackPointer];
            break;
         case 0x11:
            // built-in call: id in bits 16-23, argument count in bits 8-15, result count in bits 0-7
            builtin = (instruction & 16711680) >> 16;
            argCount = (instruction & '\uff00') >> 8;
            resultCount = instruction & 255;
            switch(builtin) {
            case 0:
               this.printString(argCount, resultCount);
               break;
            case 1:
               this.modulo(argCount, resultCount);
               break;
            default:
               this.callBuiltin(builtin, argCount, resultCount);
               break;
            }
            break;
         case 0x12:
            running = false;
            break;
         case 0x13:
            if ((this.stack[--this.stackPointer] & '\uffff') == 0) {
               // The jump offset is a signed 16-bit value added to the pc after this instruction:
               // a jump at index 10 with operand 0xFFFB moves pc from 11 to 6.
               pc += (short)(instruction & '\uffff');
            }
            break;
         case 0x14:
            if ((this.stack[--this.stackPointer] & '\uffff') != 0) {
               pc += (short)(instruction & '\uffff');
            }
            break;
         case 0x15:
            pc += (short)(instruction & '\uffff');
            break;
         case 0x16:
            // Opcodes 0x16 and 0x17 test the top entry without popping it, unlike 0x13 and 0x14.
            if ((this.stack[this.stackPointer - 1] & '\uffff') == 0) {
               pc += (short)(instruction & '\uffff');
            }
            break;
         case 0x17:
            if ((this.stack[this.stackPointer - 1] & '\uffff') != 0) {
               pc += (short)(instruction & '\uffff');
            }
            break;
         default:
            throw new GameException(new StringBuffer().append("Unknown opcode - 0x").append(Integer.toHexString(instruction)).toString());
         }
      }

   }

   /**
    * Drops the arguments and pushes nothing, whatever resultCount is.
    */
   public void callBuiltin(int builtin, int argCount, int resultCount) throws GameException {
      this.stackPointer -= argCount;
   }

   /**
    * Pushes count zeros; a count of zero or less pushes nothing.
    */
   public void pushZeros(int count) {
      while(count-- > 0) {
         this.stack[this.stackPointer++] = 0;
      }

   }

   /**
    * Pushes nothing while GameCanvas reports suspended. Otherwise count - 1 zeros go first and
    * value lands on top, so count 3 with value 7 pushes 0, 0, 7, and count 0 pushes nothing.
    */
   public void pushValue(int count, int value) {
      if (GameCanvas.isSuspended()) {
         return;
      }

      if (count > 0) {
         while(count-- > 1) {
            this.stack[this.stackPointer++] = 0;
         }

         this.stack[this.stackPointer++] = value;
      }

   }

   /**
    * Drops all loaded arrays; fileName and stackPointer stay, so initStack and load must both run
    * again before another call.
    */
   public void unload() {
      this.globals = null;
      this.strings = null;
      this.stack = null;
      this.funcOffsets = null;
      if (this.funcCache != null) {
         for(int i = 0; i < this.funcCache.length; ++i) {
            this.funcCache[i] = null;
         }

         this.funcCache = null;
      }

      this.cachedFuncIds = null;
   }

   /**
    * Arguments are joined in stack order with no separator. Numbers print as signed shorts, so
    * 0xFFFE prints -2, and string-tagged entries print strings[low 16 bits]. Afterwards
    * resultCount zeros are pushed.
    */
   private void printString(int argCount, int resultCount) {
      this.stackPointer -= argCount;
      String text = "";

      for(int i = 0; i < argCount; ++i) {
         if ((this.stack[this.stackPointer + i] & -16777216) == 0) {
            text = new StringBuffer().append(text).append((short)(this.stack[this.stackPointer + i] & '\uffff')).toString();
         } else {
            text = new StringBuffer().append(text).append(this.strings[this.stack[this.stackPointer + i] & '\uffff']).toString();
         }
      }

      System.out.println(text);
      this.pushZeros(resultCount);
   }

   /**
    * Only the first two arguments are used. stackPointer is lowered before the count check, so the
    * arguments are gone even when it throws. Java's % takes the dividend's sign: -7 mod 3 gives
    * -1, stored as 0xFFFF.
    */
   private void modulo(int argCount, int resultCount) throws GameException {
      this.stackPointer -= argCount;

      if (argCount < 2) {
         throw new GameException(new StringBuffer().append("Invalid param num for mod() - ").append(argCount).toString());
      } else {
         // signed shorts, masked to 16 bits, like the other arithmetic
         this.pushValue(resultCount, ((short)this.stack[this.stackPointer] % (short)this.stack[this.stackPointer + 1]) & '\uffff');
      }
   }
}
