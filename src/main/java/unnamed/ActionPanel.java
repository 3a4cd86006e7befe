package unnamed;

/**
 * The full-screen panel that shows a game's result. The table fills it with its backdrop, icons
 * and text, and GameTable.resetGame gives it the back, continue and change-table commands.
 */
public class ActionPanel extends CommandBar {
}
