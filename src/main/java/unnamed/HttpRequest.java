package unnamed;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpRequest {
	private int version = 1;
	private int timeout = 50;
	private String referer = null;
	private String originalUrl;
	private String url;
	private String method = "GET";
	private int responseCode = 0;
	private BoardListener listener;
	private byte[] body;
	/**
	 * Hashtable rejects null keys and values, so setHeader with either throws
	 * NullPointerException. A repeated key replaces the old value.
	 */
	private Hashtable headers = new Hashtable();
	private boolean aborted = false;
	private boolean closed = false;
	private int bufferSize = 16384;
	private OutputStream outputStream = null;
	public int contentLength = -1;
	public long bytesSent = 0;
	public long bytesReceived = 0;
	private String errorMessage = null;
	/**
	 * Fixed at construction; only the four-argument constructor can set it true.
	 */
	public final boolean secure;

	public String getErrorMessage(){
		return errorMessage;
	}
	private short protocol = 0;

	public short getProtocol() {
		return protocol;
	}

	public HttpRequest(short proc,String url,byte[] body, BoardListener listener){
		this(url,body,listener,false);
		// Set after delegation; the other constructors leave protocol at 0.
		this.protocol=proc;
	}
	public HttpRequest(String url, byte[] body, BoardListener listener) {
		this(url,body,listener,false);
	}
	public HttpRequest(String url, byte[] body, BoardListener listener, boolean secure) {
		originalUrl = url;
		// setUrl later replaces only url; originalUrl keeps the value given here.
		if (url != null)
			this.url = url.substring(0, url.length());
		else
			this.url = null;
		this.listener = listener;
		this.body = body;
		this.secure = secure;
	}

	public void setUrl(String str) {
		url = str;
	}

	public String getUrl() {
		return url;
	}

	public BoardListener getListener() {
		return listener;
	}

	public void setListener(BoardListener listener) {
		this.listener = listener;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int value) {
		responseCode = value;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	public String getHeader(String key) {
		return (String) headers.get(key);
	}

	/**
	 * Hashtable enumeration order is unspecified, not insertion order.
	 */
	public Enumeration getHeaderNames() {
		return headers.keys();
	}

	public boolean isClosed() {
		return closed;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}
