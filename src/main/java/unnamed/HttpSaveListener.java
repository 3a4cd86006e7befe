package unnamed;

/**
 * Listener of one resource download: a body that arrives is stored in record stores under the
 * resource's name and version.
 */
class HttpSaveListener implements BoardListener {
	private final String name;
	private final int version;

	HttpSaveListener(ResourceDownloader downloader, String name, int version) {
		this.name = name;
		this.version = version;
	}

	public void onSuccess(HttpRequest request, HttpRequest response) {
		byte[] body = response.getBody();
		if (body != null) {
			ResourceDownloader.saveChunk(name, "" + version, body, 0, body.length);
		}
	}

	public void onFailure(HttpRequest request, HttpRequest response) {
	}

	public boolean onProgress(HttpRequest request, HttpRequest response, int stage) {
		return true;
	}
}
