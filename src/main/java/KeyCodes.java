// Key codes of the soft keys as the host delivers them.
public final class KeyCodes {
    // Right soft key: opens the pause menu in play and goes back in menus
    public static final int menu = -7;
    // Left soft key, under the "select" hint drawn at the left
    public static final int select = -6;
}
