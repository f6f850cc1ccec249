import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu, or one item of a menu. Menus hold their items top to bottom; selecting an item opens its
 * submenu and sends its command and param to its listener. The static part keeps the stack of open
 * menus and the modal message box.
 */
public final class Widget {
    public static Widget activeWidget;
    public static int depth = 0;
    private static Widget[] stack = new Widget[16];
    public static boolean modalActive = false;
    public static GameListener modalTarget;
    // The open message box: its text, wrapped lines, soft key text ids and command
    public static String modalText;
    public static short[] modalLines;
    public static int modalOk;
    public static int modalCancel;
    public static int modalCommand;

    // itemType: 0 menu, 1 text, 2 submenu, 3 shop entry, 4 value (changed with left and right)
    public int itemType;
    // A menu's title and subtitle text, an item's text
    public String[] texts = new String[2];
    private int textId;
    private int subtitleId;
    public int backCommand = -1;
    private int command;
    private int param;
    private GameListener listener;
    private Widget submenu;
    // Value items show value[0]; max and step bound what left and right do, max 0 shows it only.
    private int[] value;
    private int max;
    private int step;
    private Image icon;
    private int cost;
    // An item's wrapped text, kept until its text or width changes
    private String wrappedText;
    private int wrappedWidth;
    private short[] wrappedLines;

    // Placement of an item in its menu
    private boolean isLabel;
    private int indentX;
    private int gapAbove;
    private int anchor;

    // A menu's items, selection, bounds and scroll offset
    Vector items = new Vector();
    private int selected = -1;
    private int x, y, width, height;
    private int scroll = 0;
    private int scrollTarget = 0;

    private static Widget create(int type, String text, int command, int param, GameListener listener) {
        Widget w = new Widget();
        w.itemType = type;
        w.texts[0] = text;
        w.command = command;
        w.param = param;
        w.listener = listener;
        return w;
    }

    public static Widget createMenu(int type, short titleId, short subtitleId, Image icon, int backCommand,
            int backParam, GameListener listener) {
        Widget w = create(0, Engine.strings[titleId], -1, backParam, listener);
        w.texts[1] = Engine.strings[subtitleId];
        w.textId = titleId;
        w.subtitleId = subtitleId;
        w.backCommand = backCommand;
        return w;
    }

    public static Widget createTextItem(String text, int command, int param, GameListener listener) {
        return create(1, text, command, param, listener);
    }

    public static Widget createStringItem(short textId, int command, int param, GameListener listener) {
        return create(1, Engine.strings[textId], command, param, listener);
    }

    public static Widget createSubmenuItem(short textId, Widget submenu, int command, int param,
            GameListener listener) {
        Widget w = create(2, Engine.strings[textId], command, param, listener);
        w.submenu = submenu;
        return w;
    }

    public static Widget createValueItem(short textId, int[] value, int max, int step, GameListener listener) {
        Widget w = create(4, Engine.strings[textId], -1, -1, listener);
        w.value = value;
        w.max = max < 0 ? 0 : max;
        w.step = step;
        return w;
    }

    public static Widget createShopItem(String text, int cost, int level, Image icon, int command, int param,
            GameListener listener) {
        Widget w = create(3, text, command, param, listener);
        w.cost = cost;
        w.icon = icon;
        return w;
    }

    public void addItem(Widget item, boolean isLabel, int indentX, int gapAbove, int anchor) {
        item.isLabel = isLabel;
        item.indentX = indentX;
        item.gapAbove = gapAbove;
        item.anchor = anchor;
        items.addElement(item);
        if (selected < 0 && !isLabel) {
            selected = items.size() - 1;
        }
    }

    // A centred line
    public void addLine(Widget item, boolean isLabel) {
        addItem(item, isLabel, 0, 0, Graphics.TOP | Graphics.HCENTER);
    }

    // A centred entry set apart from the one above
    public void addButton(Widget item) {
        addItem(item, false, 0, Engine.itemGap, Graphics.TOP | Graphics.HCENTER);
    }

    public void select(int index) {
        if (index >= 0 && index < items.size() && !((Widget) items.elementAt(index)).isLabel) {
            selected = index;
        }
    }

    public Widget getSelectedItem() {
        return selected < 0 ? null : (Widget) items.elementAt(selected);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // Scrolls toward the selected item, a quarter second at most for the whole way.
    public void update(long ms) {
        if (ms > 250) ms = 250;
        int move = (int) ((scrollTarget - scroll) * ms / 250);
        if (move == 0) move = scrollTarget - scroll;
        scroll += move;
    }

    private String text() {
        if (itemType == 4) {
            // An on/off value shows On or Off, others the number.
            return texts[0] + (max == 1 ? Engine.strings[value[0] != 0 ? 25 : 23] : String.valueOf(value[0]));
        }
        if (itemType == 3 && cost >= 0) {
            return texts[0] + " $" + cost;
        }
        return texts[0];
    }

    public void paint(Graphics g) {
        int fh = Engine.fontHeight;
        int textWidth = width - fh / 3;
        int top = y + fh / 2;
        g.setClip(x, y, width, height);
        if (subtitleId != textId) {
            Engine.drawText(g, texts[1], x + textWidth / 2, top - scroll, Graphics.TOP | Graphics.HCENTER);
            top += fh * 3 / 2;
        }
        int itemY = top;
        int selectedTop = 0;
        int selectedBottom = 0;
        for (int i = 0; i < items.size(); i++) {
            Widget item = (Widget) items.elementAt(i);
            String s = item.text();
            itemY += item.gapAbove;
            int left = x + item.indentX;
            int iconWidth = item.icon == null ? 0 : item.icon.getWidth() + fh / 3;
            short[] lines = item.wrap(s, textWidth - item.indentX - iconWidth);
            int h = lines.length / 2 * fh;
            if (item.icon != null && item.icon.getHeight() > h) h = item.icon.getHeight();
            int drawY = itemY - scroll;
            if (i == selected) {
                selectedTop = itemY - top;
                selectedBottom = itemY + h - top;
                g.setColor(0xa0602a);
                g.fillRect(x, drawY - 1, textWidth, h + 2);
            }
            if (item.icon != null) {
                g.drawImage(item.icon, left, drawY, Graphics.TOP | Graphics.LEFT);
            }
            Engine.drawWrappedText(g, s, lines, 0, left + iconWidth, drawY + (h - lines.length / 2 * fh) / 2,
                    textWidth - item.indentX - iconWidth, (item.anchor & Graphics.HCENTER) != 0);
            itemY += h;
        }
        // Keeps the selected item inside the visible part below the top margin.
        int visible = y + height - top;
        if (selectedBottom - scrollTarget > visible) scrollTarget = selectedBottom - visible;
        if (selectedTop < scrollTarget) scrollTarget = selectedTop;
    }

    private short[] wrap(String s, int width) {
        if (width != wrappedWidth || !s.equals(wrappedText)) {
            wrappedText = s;
            wrappedWidth = width;
            wrappedLines = Engine.wrapText(width, s);
        }
        return wrappedLines;
    }

    public void keyPressed(int keyCode, int key) {
        if (key == -1 || key == -2) {
            // Up and down move to the previous or next item that is not a label.
            int d = key == -1 ? -1 : 1;
            for (int i = selected + d; i >= 0 && i < items.size(); i += d) {
                if (!((Widget) items.elementAt(i)).isLabel) {
                    selected = i;
                    return;
                }
            }
            return;
        }
        Widget item = getSelectedItem();
        if (item == null) {
            return;
        }
        if (item.itemType == 4 && (key == -3 || key == -4)) {
            int v = item.value[0] + (key == -3 ? -item.step : item.step);
            item.value[0] = v < 0 ? 0 : v > item.max ? item.max : v;
        } else if (key == -5 || keyCode == KeyCodes.select) {
            if (item.submenu != null) {
                show(item.submenu);
            }
            if (item.command != -1 && item.listener != null) {
                item.listener.handleCommand(item.command, item.param);
            }
        }
    }

    public static void show(Widget w) {
        if (activeWidget != null && activeWidget != w) {
            stack[depth++] = activeWidget;
        }
        activeWidget = w;
    }

    // Returns to the menu that was open before the current one.
    public static void goBack(Widget w) {
        if (depth > 0) {
            activeWidget = stack[--depth];
            stack[depth] = null;
        }
    }

    public static void resetStack() {
        while (depth > 0) {
            stack[--depth] = null;
        }
        activeWidget = null;
    }

    /**
     * Opens the modal box. okTextId and cancelTextId name the soft key hints (-1 for none); closing it
     * with OK gives the listener onCommandReleased(command, 0), with cancel (command, 1).
     */
    public static void showMessage(String text, int okTextId, int cancelTextId, boolean flag, int command,
            GameListener listener) {
        modalText = text;
        modalLines = Engine.wrapText(200, text);
        modalOk = okTextId;
        modalCancel = cancelTextId;
        modalCommand = command;
        modalTarget = listener;
        modalActive = true;
    }
}
