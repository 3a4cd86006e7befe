package unnamed;

public interface BoardListener {

	/**
	 * Both squares are passed for each move or retraction.
	 */
	void onMove(HttpRequest from, HttpRequest to);

	void onRetract(HttpRequest from, HttpRequest to);

	/**
	 * side selects which player's move is checked.
	 */
	boolean isValidMove(HttpRequest from, HttpRequest to, int side);
}
