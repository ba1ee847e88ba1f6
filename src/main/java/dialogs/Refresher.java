package dialogs;

/**
 * Handle of a prompt on screen (PromptManager.activeDialog): refresh closes the dialog and shows
 * it again.
 */
public interface Refresher {
    void refresh();
}
