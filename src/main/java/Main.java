import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static Display display;
    public static CafeGame world;          // world is always non-null once initialized
    public static Engine gameScreen;
    public static Main instance = null;    // used to detect first boot vs. resume

    public static Object lock = new Object();

    // startApp is called by MIDP each time the app comes to the foreground.
    // On first call instance is null so we do full initialization here.
    // On subsequent resumes (after pauseApp) we just flag resumed on the Engine.
    public void startApp() {
        if (instance == null) {
            instance = this;
            display    = Display.getDisplay(this);
            world      = new CafeGame();
            gameScreen = new Engine();
            display.setCurrent(gameScreen);
            gameScreen.start();
            gameScreen.repaint();
            gameScreen.startLoop();
        } else {
            // On a resume nothing is rebuilt; the existing world and screen are kept and the
            // Engine only sees the resumed flag.
            gameScreen.resumed = true;
        }
    }

    // Called when the app loses focus
    public void pauseApp() {
        Engine.pause();
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        Engine.shuttingDown = true;
        Engine.stopRequested = true;
        MusicCanvas.stopMusic();
        Engine.shutdown();
        // Clearing instance makes a later startApp on this object run the full first-boot setup
        // again.
        instance = null;
        notifyDestroyed();
    }

}
