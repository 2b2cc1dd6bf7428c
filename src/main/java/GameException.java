/**
 * Checked exception type that carries only a message string to its handler.
 */
public class GameException extends Exception {
	public GameException(final String s) {
		super(s);
	}
}
