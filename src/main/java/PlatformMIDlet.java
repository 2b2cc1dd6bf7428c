/*
 * Lifecycle entry point for the application. The first startApp creates a GameCanvas and starts
 * it, and later calls go straight to initDisplay, which records this instance and creates the
 * full-screen MainCanvas and starts its thread. pauseApp notifies the canvas unless the splash is
 * showing, and destroyApp stops its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class PlatformMIDlet extends MIDlet
{
    public static PlatformMIDlet instance;
 public static Display display;
 public static MainCanvas canvas;
 public static int startCount = 0;

 public void startApp() throws MIDletStateChangeException
 {
     if (startCount == 0){
         GameCanvas gameCanvas = new GameCanvas( this, 0 );
         gameCanvas.start2();
         startCount++;
     }else{
         initDisplay();
     }
 }

 public void pauseApp()
 {
  if (MainCanvas.splashShowing)
  {
    return;
  }
     if ( canvas != null ) {
         canvas.hideNotify();
     }
 }

 public void destroyApp(boolean flag)
 {
  canvas.stopThread();
 }

 public void onDestroy()
 {
 }

 public void initDisplay()
     throws MIDletStateChangeException
 {
  instance = this;
  // display doubles as the created-once guard, so repeated starts keep the same canvas.
  if(display == null)
  {
   display = Display.getDisplay(this);
   canvas = new MainCanvas();
   canvas.setFullScreenMode(true);
   display.setCurrent(canvas);
   canvas.startThread();
  }
 }

 public void stopGame()
 {
     onDestroy();
 }

 public void onSplashDone()
 {
 }

 public void startGame()
     throws MIDletStateChangeException
 {
  initDisplay();
 }
}
