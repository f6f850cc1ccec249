/*
 * Checks the menu shown after GameHarness.boot, and how choices and the menu key move between its
 * levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.boot();
    }

    @Test
    public void startsAtTheMainMenuAndOpensThePlaySubmenus() {
        assertEquals(4, Engine.currentState);
        assertSame(Engine.mainMenu, Widget.activeWidget);
        // Every item is followed by a newline, the last one included.
        assertEquals("Play\nSettings\nHelp\nBarista\nStatistics\nExit\n", GameHarness.texts(Engine.mainMenu));
        assertEquals("Play", Widget.activeWidget.getSelectedItem().texts[0]);
        GameHarness.choose("Play");
        assertEquals("Career", Widget.activeWidget.getSelectedItem().texts[0]);
        GameHarness.choose("Endless");
        assertEquals("Endless", Widget.activeWidget.texts[0]);
        assertEquals(2, Widget.depth);
        // Each menu key press goes back one level, so two presses return from depth 2 to the main
        // menu.
        GameHarness.key(KeyCodes.menu);
        GameHarness.key(KeyCodes.menu);
        assertSame(Engine.mainMenu, Widget.activeWidget);
    }
}
