package unnamed;

public interface BoardListener {

	/**
	 * The request and its response are passed for each success or failure.
	 */
	void onSuccess(HttpRequest request, HttpRequest response);

	void onFailure(HttpRequest request, HttpRequest response);

	/**
	 * stage is the request's progress, 0 (queued) to 5 (finished).
	 */
	boolean onProgress(HttpRequest request, HttpRequest response, int stage);
}
