/**
 * Keeps a static linked stack of tasks: push puts a task at the head, and runAll runs them from
 * newest to oldest; by default, run calls release.
 */
public abstract class ChainedTask {
   private static ChainedTask head;
   private ChainedTask next;

   public void setVolume(int value) {
   }

   public void setLoopCount(int value) {
   }

   public void play() {
   }

   public void release() {
   }

   public void run() {
      this.release();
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
