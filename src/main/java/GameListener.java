// Receives the commands of menu items and the answer of a modal message box.
public interface GameListener {

    // An item with this command and param was selected.
    public void handleCommand(int command, int param);

    // The modal message box that carried this command was closed; param is 0 for OK.
    public void onCommandReleased(int command, int param);
}
