/**
 * Tasks are linked into a single static list. Each push goes to the front, so runAll runs tasks
 * newest first. A task pushed twice breaks the chain.
 */
public abstract class ChainedTask {
   private static ChainedTask head;
   private ChainedTask next;

   public void onSignal(int value) {
   }

   public void onValue(int value) {
   }

   public void onReset() {
   }

   public void execute() {
   }

   public void run() {
      this.execute();
   }

   public static void push(ChainedTask task) {
      task.next = head;
      head = task;
   }

   public static void runAll() {
      for(ChainedTask task = head; task != null; task = task.next) {
         task.run();
      }

   }
}
