import org.microemu.app.Headless;

// Starts the real MIDlet once per test JVM in MicroEmulator's Headless runner and drives its canvas.
public final class GameHarness {

    public static void boot() throws Exception {
        bootLive();
        // The tests step the frames themselves, so the frame loop is ended.
        Engine.stopRequested = true;
        Thread.sleep(100);
    }

    // Starts the MIDlet and leaves its frame loop running.
    public static void bootLive() throws Exception {
        if (Main.instance == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
        }
        for (int i = 0; i < 400 && (Engine.currentState != 4 || Engine.mainMenu == null); i++) {
            Thread.sleep(50);
        }
    }

    // Waits up to five seconds of real time for the condition.
    public static boolean await(java.util.concurrent.Callable condition) throws Exception {
        for (int i = 0; i < 250 && !Boolean.TRUE.equals(condition.call()); i++) {
            Thread.sleep(20);
        }
        return Boolean.TRUE.equals(condition.call());
    }

    public static void key(int keyCode) {
        Main.gameScreen.keyPressed(keyCode);
    }

    public static void tap(int x, int y) {
        Main.gameScreen.pointerPressed(x, y);
    }

    // Runs 50 ms frames of the frame loop.
    public static void play(int ms) {
        for (int t = 0; t < ms; t += 50) {
            Engine.tick(50);
        }
    }

    // Selects the entry whose text is given in the active menu.
    public static void choose(String text) {
        Widget menu = Widget.activeWidget;
        for (int i = 0; i < 30; i++) {
            key(-1);
        }
        for (int i = 0; i < 30; i++) {
            if (menu.getSelectedItem().texts[0].startsWith(text)) {
                key(-5);
                return;
            }
            key(-2);
        }
        throw new AssertionError("no entry " + text + " in " + menu.texts[0]);
    }

    // Goes to the main menu and starts a game from Play, mode and level entries.
    public static void start(String mode, String level) {
        Main.gameScreen.handleCommand(14, -1);
        choose("Play");
        choose(mode);
        choose(level);
    }

    // Plays until the panel of view state 5 opens, at most the given game time.
    public static void playUntilPanel(int ms) {
        for (int t = 0; t < ms && CafeGame.viewState != 5; t += 50) {
            Engine.tick(50);
        }
    }

    // The texts of a menu's entries, one a line
    public static String texts(Widget menu) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < menu.items.size(); i++) {
            b.append(((Widget) menu.items.elementAt(i)).texts[0]).append('\n');
        }
        return b.toString();
    }

    // Paints one frame of the canvas off screen and returns it.
    public static javax.microedition.lcdui.Image paint() {
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(240, 320);
        Main.gameScreen.paint(frame.getGraphics());
        return frame;
    }
}
