import org.microemu.app.Headless;

// Starts the real MIDlet once per test JVM in MicroEmulator's Headless runner and drives its canvas.
public final class GameHarness {

    public static void boot() throws Exception {
        if (Main.instance == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
        }
        for (int i = 0; i < 400 && (Engine.currentState != 4 || Engine.pauseMenu == null); i++) {
            Thread.sleep(50);
        }
        // The tests step the game themselves; the frame loop keeps running for paint and music only.
        Engine.paused = true;
    }

    public static void key(int keyCode) {
        Main.gameScreen.keyPressed(keyCode);
    }

    public static void tap(int x, int y) {
        Main.gameScreen.pointerPressed(x, y);
    }

    // Advances play in 50 ms frames, as the frame loop does.
    public static void play(int ms) {
        for (int t = 0; t < ms; t += 50) {
            synchronized (Main.lock) {
                CafeGame.update(50);
            }
        }
    }

    // Selects the entry whose text is given in the active menu.
    public static void choose(String text) {
        Widget menu = Widget.activeWidget;
        for (int i = 0; i < 30; i++) {
            if (menu.getSelectedItem().texts[0].startsWith(text)) {
                key(-5);
                return;
            }
            key(-2);
        }
        throw new AssertionError("no entry " + text + " in " + menu.texts[0]);
    }
}
