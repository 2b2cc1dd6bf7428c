/**
 * One screen of the game; the canvas forwards lifecycle, frame and input calls to the active
 * scene.
 */
public abstract class Scene {
	public abstract void pause();

	public abstract void resume();

	public abstract void update();

	public abstract void render();

	public abstract void keyPressed(final int keyCode);

	public abstract void keyReleased(final int keyCode);

	public abstract void onExit();

	public abstract void reset();

	public abstract void pointerDragged(final int x, final int y);
}
