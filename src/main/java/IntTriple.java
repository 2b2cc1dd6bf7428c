/**
 * Plain mutable holder for three public int fields, with no behavior.
 */
public class IntTriple {
   public int first;
   public int second;
   public int third;
}
