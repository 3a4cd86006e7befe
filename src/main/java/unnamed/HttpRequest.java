/*
 * Holds the settings and progress of one HTTP request: URL, method, body, headers, priority,
 * timeout and a listener, plus public fields for the response code and byte counts. It carries no
 * network logic of its own. setUrl replaces the working url, while originalUrl keeps the value
 * given to the constructor.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpRequest {
	private int priority = 1;
	private int timeout = 50;
	private String errorText = null;
	private String originalUrl;
	private String url;
	private String method = "GET";
	private int requestId = 0;
	private BoardListener listener;
	private byte[] body;
	/**
	 * Maps header names to values; setting a name again replaces its value, and Hashtable throws
	 * NullPointerException for a null key or value.
	 */
	private Hashtable headers = new Hashtable();
	private boolean aborted = false;
	private boolean closed = false;
	/**
	 * Defaults to 16384 bytes; no method here changes it.
	 */
	private int bufferSize = 16384;
	private OutputStream outputStream = null;
	/**
	 * Stays -1 until a response code is stored.
	 */
	public int responseCode = -1;
	public long totalBytes = 0;
	public long bytesReceived = 0;
	private String requiredType = null;
	/**
	 * Fixed at construction; the three-argument and command constructors both pass false.
	 */
	public final boolean secure;

	public String getRequiredType(){
		return requiredType;
	}
	private short command = 0;

	public short getCommand() {
		return command;
	}

	public HttpRequest(short command,String url,byte[] body, BoardListener listener){
		this(url,body,listener,false);
		// Set after delegation; the other constructors leave command at 0.
		this.command=command;
	}
	public HttpRequest(String url, byte[] body, BoardListener listener) {
		this(url,body,listener,false);
	}
	/**
	 * The other constructors delegate here. substring over the whole length gives a string equal
	 * to url, and a null url stays null.
	 */
	public HttpRequest(String url, byte[] body, BoardListener listener, boolean secure) {
		originalUrl = url;
		if (url != null)
			this.url = url.substring(0, url.length());
		else
			this.url = null;
		this.listener = listener;
		this.body = body;
		this.secure = secure;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int value) {
		requestId = value;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	public String getHeader(String key) {
		return (String) headers.get(key);
	}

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
