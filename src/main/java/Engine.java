/*
 * Runs the game's canvas. start reads the string table, the packed arrow images and saved
 * progress, then builds the settings, info and two pause menus and opens the main menu; startLoop
 * then drives run on its own thread. Each pass of run calls tick, which under Main.lock advances
 * play (state 2) or the active menu, plus the music, and then repaints. paint, keyPressed and
 * pointerPressed take the same lock and branch on currentState and on Widget's modal box, which
 * takes every key while it is open. Progress lives in one record of a record store, written by
 * saveProgress, which shutdown calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's canvas: loads the resources, runs the frame loop, paints by state and passes keys on.
public final class Engine extends MusicCanvas implements GameListener, Runnable {
    /**
     * Handed to MusicCanvas.requestTrack on every tick: the play track while currentState is 2,
     * the menu track in any other state.
     */
    public static final String MENU_TRACK = "/menu.mid";
    public static final String PLAY_TRACK = "/play.mid";
    /**
     * Record store name; ExitTest opens the same name to read the saved record back.
     */
    private static final String SAVE_NAME = "cafe";

    /**
     * Indexed by string id, one entry per line of strings.txt. Every Widget factory reads
     * Engine.strings[id], so this must be loaded before any menu is built.
     */
    public static String[] strings;
    // The size the game is laid out for, and the canvas's real size
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Refreshed from getWidth/getHeight on every paint, while screenWidth and screenHeight stay
     * 240x320 and set the layout of the panel and the modal box.
     */
    public static int canvasWidth = 240;
    public static int panelHeight = 320;
    /**
     * Set by setFont to the height of the selected font; itemGap is half of it, taken once in
     * start with the plain font.
     */
    public static int fontHeight;
    public static int itemGap;
    /**
     * Sum of the elapsed ms passed to tick. It stops growing while paused or once the loop has
     * ended, which ExitTest checks.
     */
    public static long currentTime = 0L;
    // 2 playing, 4 main menu, 9 the barista choice
    public static int currentState = 0;
    public static boolean paused = false;
    public static boolean shuttingDown = false;
    public static boolean stopRequested = false;
    /**
     * One-element arrays so that the value items of settingsMenu can change value[0] in place and
     * the game reads the new setting from here.
     */
    public static int[] musicLevel = { 70 };
    public static int[] animationSetting = { 1 };
    public static int[] effectsSetting = { 1 };
    public static Widget mainMenu, gamePauseMenu, endlessPauseMenu, settingsMenu, infoMenu, fullWidthMenu;
    public static Image arrowLeft, arrowRight;
    /**
     * Read by run: on its next pass it clears this flag and paused together, so ticking resumes.
     */
    public boolean resumed = false;

    /**
     * Index 0 is the plain font and 1 the bold one; fontIndex picks which one drawText, wrapText
     * and fontHeight use.
     */
    private static Font[] fonts = { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
    private static int fontIndex = 0;
    /**
     * The one open image resource, shared by openResource, readImage and closeResource in that
     * order.
     */
    private static DataInputStream resource;

    // Loads strings, art and saved progress, builds the menus and shows the main menu.
    public void start() {
        enableFullScreen();
        // Strings are read before setFont and the menus, because createMenu and the item factories
        // index Engine.strings.
        strings = readStrings("/strings.txt");
        setFont(0);
        itemGap = fontHeight / 2;
        CafeGame.loadImages();
        // engine.res yields its first two images in order: the left arrow, then the right.
        openResource("/engine.res");
        arrowLeft = readImage();
        arrowRight = readImage();
        closeResource();
        // Loaded before the menus are built. A missing save leaves CafeGame's state as it is.
        loadProgress();

        // Title and subtitle use the same id, so Widget.paint draws no subtitle line for this
        // menu.
        settingsMenu = Widget.createMenu(0, (short) 0x30, (short) 0x30, null, -1, -1, null);
        // Music runs 0..100 in steps of 10: from 70, right gives 80 and left 60, clamped at both
        // ends.
        settingsMenu.addItem(Widget.createValueItem((short) 0, musicLevel, 100, 10, null), false, 0, 0, 20);
        // A max of 1 makes the item show On or Off rather than a number.
        settingsMenu.addItem(Widget.createValueItem((short) 1, animationSetting, 1, 1, null), false, 0, 0, 20);
        settingsMenu.addItem(Widget.createValueItem((short) 2, effectsSetting, 1, 1, null), false, 0, 0, 20);
        fullWidthMenu = Widget.createMenu(0, (short) 26, (short) 26, null, -1, -1, null);
        Widget keys = Widget.createMenu(0, (short) 27, (short) 27, null, -1, -1, null);
        // Ids 32..36 (five entries) go to fullWidthMenu and ids 37..42 (six entries) go to the
        // keys menu.
        for (int i = 32; i <= 42; i++) {
            (i < 37 ? fullWidthMenu : keys).addItem(Widget.createStringItem((short) i, -1, -1, null), false, 0, 0, 20);
        }
        infoMenu = Widget.createMenu(0, (short) 0x2d, (short) 0x2d, null, -1, -1, null);
        infoMenu.addItem(Widget.createSubmenuItem((short) 26, fullWidthMenu, -1, -1, null), false, 0, 0, 20);
        infoMenu.addItem(Widget.createSubmenuItem((short) 27, keys, -1, -1, null), false, 0, 0, 20);
        // The two pause menus differ only in their title.
        gamePauseMenu = buildGameMenu((short) 51);
        endlessPauseMenu = buildGameMenu((short) 0x18);
        CafeGame.buildMainMenu();
        showMainMenu();
    }

    // The in-game pause menu: resume, settings, help, save & quit.
    private static Widget buildGameMenu(short title) {
        Widget menu = Widget.createMenu(0, title, title, null, 5, -1, Main.world);
        menu.addItem(Widget.createStringItem((short) 46, 5, -1, Main.world), false, 0, 0, 20);
        menu.addItem(Widget.createSubmenuItem((short) 0x30, settingsMenu, -1, -1, null), false, 0, 0, 20);
        menu.addItem(Widget.createSubmenuItem((short) 0x2d, infoMenu, -1, -1, null), false, 0, 0, 20);
        menu.addItem(Widget.createStringItem((short) 0x49, 3, -1, Main.world), false, 0, 0, 20);
        return menu;
    }

    private static void showMainMenu() {
        // The state is set and the stack is cleared first, so the main menu becomes the root and
        // the menu key cannot go back past it.
        setState(4);
        Widget.resetStack();
        Widget.show(mainMenu);
    }

    public void startLoop() {
        new Thread(this).start();
    }

    // The frame loop: game time stands still while paused, and a resume goes on without a jump.
    public void run() {
        // Starts at the current time so the first tick gets almost no elapsed time.
        long last = System.currentTimeMillis();
        while (!stopRequested) {
            long now = System.currentTimeMillis();
            if (resumed) {
                resumed = false;
                paused = false;
            }
            // last is moved on even while paused, so the pause is never added: after 5000 ms
            // paused, the resuming pass ticks only about 20 ms.
            if (!paused) {
                tick((int) (now - last));
                repaint();
                serviceRepaints();
            }
            last = now;
            try {
                // With a 20 ms sleep the loop makes at most about 50 passes a second. The elapsed
                // value also counts the time spent ticking and painting.
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame: play (or the open menu) and the music advance by elapsed ms.
    static void tick(int elapsed) {
        // The same lock as paint and the input handlers, so a key or tap cannot change state in
        // the middle of a frame.
        synchronized (Main.lock) {
            currentTime += elapsed;
            // While a modal box is open, neither play nor the menu advances, but currentTime and
            // the music still do.
            if (!Widget.modalActive) {
                if (currentState == 2) {
                    CafeGame.update(elapsed);
                    CafeGame.spawnMilestoneMessages();
                } else if (Widget.activeWidget != null) {
                    Widget.activeWidget.update(elapsed);
                }
            }
            MusicCanvas.requestTrack(currentState == 2 ? PLAY_TRACK : MENU_TRACK);
            MusicCanvas.updateFade(elapsed);
        }
    }

    public void paint(Graphics g) {
        synchronized (Main.lock) {
            canvasWidth = getWidth();
            panelHeight = getHeight();
            g.setClip(0, 0, canvasWidth, panelHeight);
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, panelHeight);
            // Until start has built the menus, a frame is only the black fill.
            if (mainMenu == null) {
                return;
            }
            if (currentState == 2) {
                CafeGame.renderScene(g);
            } else {
                CafeGame.drawPanel(g, Widget.activeWidget, 0, 0, screenWidth, screenHeight);
            }
            if (Widget.modalActive) {
                // modalLines holds start/end pairs, so there are length/2 lines; 8 px of padding
                // sits above and below. With 3 lines and fontHeight 20, h = 76 and top = (320 -
                // 76) / 2 = 122.
                int h = Widget.modalLines.length / 2 * fontHeight + 16;
                int top = (screenHeight - h) / 2;
                g.setClip(0, 0, screenWidth, screenHeight);
                // A 216 px frame centred on the layout; the text runs 200 px wide with 8 px
                // margins, which matches the 200 px that showMessage wraps to.
                drawFrame(g, screenWidth / 2 - 108, top, 216, h);
                drawWrappedText(g, Widget.modalText, Widget.modalLines, 0, screenWidth / 2 - 100, top + 8, 200, true);
                // Hints sit on the bottom line: OK at the left anchored TOP|LEFT (20), cancel at
                // the right anchored TOP|RIGHT (24).
                int hintY = screenHeight - 1 - fontHeight;
                drawText(g, strings[Widget.modalOk], fontHeight / 3, hintY, 20);
                if (Widget.modalCancel != -1) {
                    drawText(g, strings[Widget.modalCancel], screenWidth - fontHeight / 3, hintY, 24);
                }
            }
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (Main.lock) {
            if (Widget.modalActive) {
                // OK with select or fire, cancel with the menu key
                if (keyCode == -5 || keyCode == KeyCodes.select || keyCode == KeyCodes.menu) {
                    GameListener target = Widget.modalTarget;
                    // The box is closed before the callback, so a target that opens a new box from
                    // onCommandReleased keeps it open.
                    Widget.modalActive = false;
                    Widget.modalTarget = null;
                    if (target != null) {
                        // The menu key answers 1 (cancel); fire and select answer 0 (OK). Any
                        // other key is ignored while the box is open.
                        target.onCommandReleased(Widget.modalCommand, keyCode == KeyCodes.menu ? 1 : 0);
                    }
                }
            } else if (currentState == 2) {
                CafeGame.handleKey(keyCode, keyCode);
            } else if (currentState == 9) {
                if (keyCode == -3 || keyCode == -4) {
                    // In the barista choice, left (-3) clears mirrored and right (-4) sets it.
                    CafeGame.mirrored = keyCode == -4;
                } else if (keyCode == -5 || keyCode == KeyCodes.select || keyCode == KeyCodes.menu) {
                    showMainMenu();
                }
            } else if (keyCode == KeyCodes.menu) {
                // At the root, where depth is 0, goBack leaves the menu as it is.
                Widget.goBack(null);
            } else if (Widget.activeWidget != null) {
                Widget.activeWidget.keyPressed(keyCode, keyCode);
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (Main.lock) {
            // Taps reach the game only in play and only while no modal box is open.
            if (currentState == 2 && !Widget.modalActive) {
                CafeGame.handlePointer(x, y);
            }
        }
    }

    public void handleCommand(int command, int param) {
        switch (command) {
            case 17:
                // New game: mode in the low byte, level in the high byte
                Widget.resetStack();
                // Example: param 0x0302 starts mode 2 at level 3.
                CafeGame.startGame(param & 0xff, param >> 8);
                break;
            case 14:
                // Leaving play drops its effects and queued actions.
                CafeGame.stopEffects();
                showMainMenu();
                break;
            case 18:
                setState(9);
                Widget.resetStack();
                // An empty menu titled 0x7f serves as the backdrop; keys in state 9 are handled in
                // keyPressed, not by this widget.
                Widget.show(Widget.createMenu(0, (short) 0x7f, (short) 0x7f, null, -1, -1, null));
                break;
            case 2:
                Main.instance.destroyApp(true);
                break;
        }
    }

    /**
     * Engine does nothing with the answers of modal boxes.
     */
    public void onCommandReleased(int command, int param) {
    }

    public static void setState(int state) {
        currentState = state;
    }

    public static void pause() {
        // The loop keeps running but skips tick and repaint until resumed is set.
        paused = true;
        MusicCanvas.stopMusic();
    }

    public static void shutdown() {
        // run leaves its loop after its current sleep; the save is written last, from the calling
        // thread.
        stopRequested = true;
        MusicCanvas.stopMusic();
        saveProgress();
    }

    // Writes CafeGame.saveGame into the only record of the save store.
    public static void saveProgress() {
        // Any failure in writing or in the store is swallowed, so shutdown carries on; progress is
        // then not written.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CafeGame.saveGame(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
            // The first save adds the store's first record, whose id is 1; later saves overwrite
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Throwable err) {
        }
    }

    // Reads saved progress back; with no record the game starts clean.
    static void loadProgress() {
        try {
            // Opened without creating, so when no store exists the call throws and the catch
            // leaves the game state untouched.
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            CafeGame.loadGame(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Throwable err) {
        }
    }

    // One string a line, UTF-8
    private static String[] readStrings(String path) {
        // If the resource cannot be read, the result is an empty array.
        Vector lines = new Vector();
        try {
            InputStream in = Main.gameScreen.getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            // The whole file is decoded at once so multi-byte characters are not split.
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                // A last line without a newline is still kept, and a trailing newline adds no
                // empty entry. Blank lines in the middle keep their place, so a string's id equals
                // its line number counted from 0.
                if (end < 0) end = text.length();
                String line = text.substring(start, end);
                if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
                lines.addElement(line);
                start = end + 1;
            }
        } catch (Throwable err) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Image resources are a run of images, each a 4-byte length and its PNG bytes, read in order.
    public static void openResource(String path) {
        resource = new DataInputStream(Main.gameScreen.getClass().getResourceAsStream(path));
    }

    public static Image readImage() {
        try {
            // Each image is prefixed by its length as a big-endian int. Any read or decode failure
            // returns null, and the next read starts wherever the stream stopped.
            byte[] data = new byte[resource.readInt()];
            resource.readFully(data);
            return Image.createImage(data, 0, data.length);
        } catch (Throwable err) {
            return null;
        }
    }

    public static void readImages(Image[] images) {
        readImagesUpTo(images, images.length);
    }

    /**
     * Fills the first count slots of images from the open resource.
     */
    public static void readImagesUpTo(Image[] images, int count) {
        for (int i = 0; i < count; i++) {
            images[i] = readImage();
        }
    }

    public static void closeResource() {
        try {
            resource.close();
        } catch (Throwable err) {
        }
        // Cleared so that a readImage call without a new openResource fails and returns null.
        resource = null;
    }

    // Selects font 0 (plain) or 1 (bold) and returns the one selected before.
    public static int setFont(int index) {
        // Callers keep the returned index and pass it back to restore the previous font and
        // fontHeight.
        int previous = fontIndex;
        fontIndex = index;
        fontHeight = fonts[index].getHeight();
        return previous;
    }

    // Draws shadowed text and returns its width.
    public static int drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(fonts[fontIndex]);
        g.setColor(0x000000);
        // A black copy one pixel down and right, then the white text over it. The returned width
        // does not include the shadow.
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
        return fonts[fontIndex].stringWidth(text);
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x202040);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        // drawRect spans width+1 pixels, so width-1 keeps the border inside the filled area.
        g.drawRect(x, y, width - 1, height - 1);
    }

    // Breaks text into lines no wider than width, at spaces where it can: start and end of each line.
    public static short[] wrapText(int width, String text) {
        Font font = fonts[fontIndex];
        Vector ends = new Vector();
        int n = text.length();
        int start = 0;
        do {
            int end = start;
            int lastSpace = -1;
            int lineWidth = 0;
            // Adds character widths until one would pass width; end then stops at the first
            // character that does not fit.
            while (end < n && (lineWidth += font.charWidth(text.charAt(end))) <= width) {
                if (text.charAt(end) == ' ') lastSpace = end;
                end++;
            }
            // If text remains and a space was seen after the line start, the line breaks at the
            // last space: "hello world" with room for "hello wor" gives "hello", then "world"
            // after the space is skipped.
            if (end < n && lastSpace > start) end = lastSpace;
            // When not even one character fits, one is taken anyway so the loop always advances.
            if (end == start && end < n) end++;
            ends.addElement(new int[] { start, end });
            start = end;
            while (start < n && text.charAt(start) == ' ') start++;
        } while (start < n);
        // Pairs are stored as shorts, so offsets must stay below 32768. Empty text still yields
        // one pair, (0, 0).
        short[] lines = new short[ends.size() * 2];
        for (int i = 0; i < ends.size(); i++) {
            int[] line = (int[]) ends.elementAt(i);
            lines[i * 2] = (short) line[0];
            lines[i * 2 + 1] = (short) line[1];
        }
        return lines;
    }

    public static void drawWrappedText(Graphics g, String text, short[] lines, int firstLine, int x, int y, int width,
            boolean centered) {
        // Lines from firstLine onward are drawn from y down, one fontHeight apart; when centered,
        // each line is centred on x + width/2.
        for (int i = firstLine; i < lines.length / 2; i++) {
            drawText(g, text.substring(lines[i * 2], lines[i * 2 + 1]), centered ? x + width / 2 : x,
                    y + (i - firstLine) * fontHeight, centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
        }
    }
}
