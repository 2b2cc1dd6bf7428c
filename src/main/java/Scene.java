/**
 * Contract for a screen: start and stop, hide and show notices, key presses and releases, drawing,
 * ticks and resize.
 */
public abstract class Scene {
	public abstract void start();

	public abstract void stop();

	public abstract void onHide();

	public abstract void onShow();

	public abstract void keyPressed(final int keyCode);

	public abstract void keyReleased(final int keyCode);

	public abstract void draw();

	public abstract void tick();

	public abstract void sizeChanged(final int width, final int height);
}
