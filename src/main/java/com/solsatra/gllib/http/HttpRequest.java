/*
 * Performs one GET, POST, DELETE or HEAD call over HttpURLConnection, either on a new low-priority
 * thread or through a direct call to run(), and hands back the outcome as an HttpResponse. A
 * caller first sets request headers and registers the response header names it wants, then calls
 * open(), which records the method and URL and may start the thread. run() connects, sends any
 * body and collects the chosen headers. It follows a 302 by calling open() again, then reads the
 * body as text, as raw bytes, or as updates triggered by each newline. The result lands in the
 * response field, which takeResult() reads, while cancel() and closeConnection() close the streams
 * and connection once per request.
 */
package com.solsatra.gllib.http;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.render.RenderConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class HttpRequest implements Runnable {
	public boolean binaryMode;
	/**
	 * Sized to the server's Content-Length in binary mode; null when the length is unknown, and
	 * then the bytes go to a growable buffer instead.
	 */
	private byte[] contentBuffer;
	/**
	 * Scratch buffer; each read in run() fills at most its 1024 bytes.
	 */
	private byte[] readBuffer;
	private String responseText;
	private int responseCode;
	/**
	 * Method code: 0 GET, 1 POST, 2 DELETE, 3 HEAD, matching the name table used for logging in
	 * open().
	 */
	private int method;
	private String contentType = "application/x-www-form-urlencoded";
	/**
	 * Set by closeConnection() and cleared by open(); run() checks it before connecting and before
	 * each read, so a cancel stops the loop.
	 */
	private boolean cancelled;
	public boolean streaming;
	public boolean complete;
	private long startTime;
	public boolean followRedirects = true;
	private String body;
	private String tag;
	public HashMap<String, String> requestHeaders;
	private ArrayList<String> responseHeaderNames;
	private HashMap<String, String> responseHeaders;
	private String url;
	private HttpURLConnection connection;
	private InputStream input;
	private OutputStream output;
	private Exception exception;
	private HttpResponse response;
	private Thread thread;
	private String responseMessage;
	private String errorBody;
	private String logId;
	/**
	 * True while run() hands off to a redirected request, so that run's finally block does not
	 * cancel the new one.
	 */
	private boolean redirecting;
	private long responseDate;
	
	public HttpRequest()
	{
		readBuffer = new byte[1024];
		// The hash code serves as the id in every log line of this request.
		logId = hashCode() + "";
	}
	
	/**
	 * Publishes a failed response with no data, carrying whatever code, message, exception and
	 * error body were gathered, and marks the request complete.
	 */
	private void setErrorResult()
	{
		response = new HttpResponse(responseText, null, tag, responseCode,
				responseMessage, exception, true, responseDate, errorBody);
		complete = true;
	}
	
	/**
	 * Applies the method, the caller's headers and, for POST, the body headers to a fresh
	 * connection; run() calls it after openConnection() and before any output is written.
	 */
	private void configureConnection() throws ProtocolException
	{
		if (method == 1 ) {
			connection.setDoOutput(true);
		} else {
			connection.setDoOutput(false);
		}

		if (method == 2) {
			connection.setRequestMethod("DELETE");
		} else if (method == 3) {

			connection.setRequestMethod("HEAD");
			connection.setRequestProperty("Accept-Encoding", "");

		}

		if (method == 1) {
			connection.setRequestMethod("POST");
		} else if (method == 0) {
			connection.setRequestMethod("GET");
		}

		if (requestHeaders != null && requestHeaders.size() > 0) {
			Iterator<String> it = requestHeaders.keySet().iterator();

			while (it.hasNext()) {
				String key = it.next();
				String value = requestHeaders.get(key);
				connection.setRequestProperty(key, value);
				GLLib.debugLog("HTTP:[" + logId + "]: Set header field " + key + ":"
						+ value, "HTTP", 3);
			}
			// Headers are cleared once applied, so they cover one connection only; a redirected
			// request opened from run() goes out without them unless they are set again.
			requestHeaders.clear();
		}
		if (method == 1) {
			connection.setRequestProperty("Content-Type", contentType);
			// This length and the bytes written in run() both come from getBytes() with the
			// platform default charset, so they agree.
			connection.setRequestProperty("Content-Length",
					String.valueOf(body.getBytes().length));
		}
	}
	
	/**
	 * Closes the input stream, the connection and the output stream at most once per open(),
	 * because later calls see cancelled and return early. Close errors are kept in exception
	 * rather than thrown, and the input stream is closed under the connection's lock, the same
	 * lock run() holds while obtaining it.
	 */
	private synchronized void closeConnection(int paramInt, String paramString,
			Exception paramException)
	{
		if (cancelled)
			return;
		cancelled = true;
		if (connection != null) {
			if (RenderConfig.useBetaFeatures)
				GLLib.debugLog("HTTP:[" + logId + "]: cancel", "HTTP", 3);
			InputStream istream = input;
			if (istream != null) {
				try {
					synchronized (connection) {
						istream.close();
					}
				} catch (Exception e) {
					exception = e;
				}
			}
			if (connection != null) {
				try {
					synchronized (connection) {
						connection.disconnect();
					}
				} catch (Exception e) {
					exception = e;
				}
			}
			if (output != null) {

				try {
					synchronized (output) {
						output.close();
					}

				} catch (Exception e) {
					exception = e;
				}

				output = null;
			}
		}

		// The references are dropped even when no connection was made, for example when run()
		// cancels on a null URL.
		this.input = null;
		connection = null;
		thread = null;
	}

	/**
	 * Pack the result of a recent HTTP transaction into a response object.
	 * Either the streamed text or the whole stream content as a byte array
	 * is stored.
	 */
	private synchronized void packResult(ByteArrayOutputStream bais, String streamText) {
		byte[] result = null;
		String text = null;
		// Streaming text is also kept in responseText, and bais is left intact, so later chunks
		// keep appending and each update carries all text received so far.
		if (streamText != null) {
			text = streamText;
			responseText = text;
			GLLib.debugLog("HTTP:[" + logId + "]: Stream: " + streamText,"HTTP", 3);
		} else {
			// The bytes become data and text stays null; HttpResponse.getText() decodes them on
			// demand.
			result = bais.toByteArray();
			bais.reset();
		}

		response = new HttpResponse(responseText, result, tag, responseCode,
				responseMessage, exception, false, responseDate, errorBody);
		
		HashMap<String, String> responseHeaders = this.responseHeaders;
		// The Etag is present only if the caller registered the exact name "Etag" through
		// addResponseHeaderName().
		if (responseHeaders != null && responseHeaders.containsKey("Etag")) {
			response.etag = responseHeaders.get("Etag");
		}
	}

	/**
	 * Extract the response which has been delivered by an HTTP request. In
	 * streaming mode the stored response is cleared.
	 */
	public final synchronized HttpResponse takeResult() {
		HttpResponse response = this.response;
		// In streaming mode each update is handed out once; a second call before the next update
		// returns null.
		if (streaming) {
			this.response = null;
			this.responseText = null;
		}
		return response;
	}

	
	public final void open(String url, String content, int method, String tag, boolean async) {
		this.method = method;
		this.tag = tag;
		this.response = null;
		this.responseText = null;

		if (RenderConfig.useBetaFeatures) {
			// Indexed by method, so the code must lie between 0 and 3 when beta logging is on.
			String[] array = {"GET", "POST", "DELETE", "HEAD"};
			GLLib.debugLog("HTTP:[" + logId + "]: "
					+ array[method] + ": url ["+ url + "] [" + content + "] ", "HTTP", 3);
		}

		this.cancelled = false;
		if (method == 1) {
			this.url = url;
			this.body = content;
		} else {

			if (content != null && !"".equals(content)) {
				if (!content.startsWith("?") && !url.endsWith("?")) {
					content = "?" + content;
				}

				String newr = url + content;

				this.url = newr;
			} else {
				this.url = url;
			}

		}

		if (async) {
			this.thread = new Thread(this);
			this.thread.setPriority(1);
			this.thread.start();
		}
	}

	/**
	 * Registers a header name to read from the next response, ignoring duplicates. run() clears
	 * the list after each response, so names must be registered per request; the map created here
	 * is the one run() fills and packResult() reads.
	 */
	public final void addResponseHeaderName(String name) {
		if (this.responseHeaderNames == null) {
			this.responseHeaderNames = new ArrayList<String>();
		}

		if (!this.responseHeaderNames.contains(name)) {
			this.responseHeaderNames.add(name);
		}

		if (this.responseHeaders == null) {
			this.responseHeaders = new HashMap<String, String>();
		}

	}

	/**
	 * Marks the request cancelled and closes its streams; a running run() then returns at its next
	 * check without publishing a result.
	 */
	public final synchronized void cancel() {
		closeConnection(-1, null, null);
	}

	/**
	 * This method connects to the HTTP server, fetches the specified URL and
	 * stores the response.
	 */
	@Override
	public final void run() {
		this.startTime = GLLib.getTime();
		
		// A missing URL, or a POST without a body, ends the request with no response set.
		if (this.url == null) {
			cancel();
			return;
		}
		if (this.method == 1) {
			if (this.body == null) {
				cancel();
				return;
			}
		}

		try {
			if (RenderConfig.useBetaFeatures)
				GLLib.debugLog("HTTP:[" + this.logId + "]: run:" + "connecting to ["
						+ this.url + "]", "HTTP", 3);
			if (this.cancelled) {
				return;
			}

			String scheme, host, f, port;

			scheme = GLLib.getUrlScheme(this.url);
			host = GLLib.getUrlHost(this.url);
			port = GLLib.getUrlPort(this.url);
			f = GLLib.getUrlFile(this.url);
			
			
			
			if( port == null) {
				if( "https".equals(scheme)) {
					port = "443";					
				} else {
					port = "80";
				}
			}
			
			java.net.URL _url = new java.net.URL(scheme, host, Integer.parseInt(port), f);
			this.connection = (HttpURLConnection) _url.openConnection();

			configureConnection();
			// Only POST writes a body, and it does so before getResponseCode(), which is the call
			// that completes the exchange.
			if (this.method == 1) {
				this.output = this.connection.getOutputStream();
				this.output.write(body.getBytes());
				this.output.flush();
			}

			if (RenderConfig.useBetaFeatures)
				GLLib.debugLog("HTTP:[" + this.logId + "]: run:" + " receive", "HTTP",
						3);
			
			this.responseCode = this.connection.getResponseCode();
			this.responseMessage = this.connection.getResponseMessage();
			this.responseDate = this.connection.getDate();

			// Only registered names are read, and headers the server omits are skipped, so the map
			// holds just the ones present.
			if ((this.responseHeaderNames != null)
					&& (this.responseHeaderNames.size() > 0)) {
				for (int i = 0; i < this.responseHeaderNames.size(); i++) {
					String name = this.responseHeaderNames.get(i);
					String value = this.connection.getHeaderField(name);
					if (value != null) {
						if (RenderConfig.useBetaFeatures)
							GLLib.debugLog("HTTP:[" + this.logId + "]: Get header field " + name + ":" + value, "HTTP", 3);
								
						this.responseHeaders.put(name, value);
					}
				}
				this.responseHeaderNames.clear();
			}

			// With redirects off, a 302 is reported as this fixed text; any other response is read
			// on below.
			if (!followRedirects && this.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				packResult(null, "Auto redirect is disabled");
				return;
			} else {

				// With redirects on, a 302 closes this connection and restarts on a new thread
				// with the Location URL and the same body, method and tag. open() has just marked
				// that request not cancelled, and redirecting keeps the finally block from
				// cancelling it.
				if (this.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					String location = connection.getHeaderField("Location");
					cancel();
					this.redirecting = true;
					open(location, body, method,
							tag, true);
					return;
				}
			}

			// Only 200 and 202 go on to the body; any other code reads the error stream into
			// errorBody, decoded with the default charset, and publishes a failed response.
			if ((this.responseCode != 200) && (this.responseCode != 202)) {

				if (RenderConfig.useBetaFeatures) {
					GLLib.debugLog("HTTP:[" + this.logId + "]: " + " Error: response code: " + this.responseCode, "HTTP", 3);
					GLLib.debugLog("HTTP:[" + this.logId + "]: " + " Error: message: " + this.responseMessage, "HTTP", 3);
				}
				
				InputStream errorStream = connection.getErrorStream();
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream errorBuffer = new ByteArrayOutputStream();
				int read;
				if (errorStream != null) {
					while ((read = errorStream.read(buffer)) > 0) {
						errorBuffer.write(buffer, 0, read);
					}
					errorStream.close();
				}
				this.errorBody = new String(errorBuffer.toByteArray());
				
				if (RenderConfig.useBetaFeatures)
					GLLib.debugLog("HTTP:[" + this.logId + "]: " + " Error: stream: " + this.errorBody, "HTTP", 3);
				
				cancel();

				setErrorResult();
				return;
			}
			if (this.cancelled) {
				return;
			}
			// Taken under the connection lock so that closeConnection() cannot close the stream
			// while it is being set.
			synchronized (this.connection) {
				this.input = this.connection.getInputStream();
			}

			Thread.yield();

			int offset = 0;
			int bytesRead = 0;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			if (this.binaryMode) {
				// getContentLength() returns -1 when the length is unknown, which leaves
				// contentBuffer null and sends the bytes to baos.
				int size = this.connection.getContentLength();

				this.contentBuffer = size > 0 ? new byte[size] : null;

			}

			while (bytesRead != -1) {
				if (this.cancelled)
					return;
				bytesRead = this.input.read(this.readBuffer, 0, 1024);
				if (bytesRead == -1)
					break;
				if (this.binaryMode) {
					if (bytesRead > 0 && this.contentBuffer == null) {
						baos.write(this.readBuffer, 0, bytesRead);
						offset += bytesRead;
					} else if (bytesRead > 0) {
						if (offset + bytesRead <= this.contentBuffer.length) {
							System.arraycopy(this.readBuffer, 0,
									this.contentBuffer, offset, bytesRead);
							offset += bytesRead;
						} else if (RenderConfig.useBetaFeatures) {
							GLLib.debugLog("HTTP:[" + this.logId + "]: run: "
									+ "file size [ "
									+ this.contentBuffer.length
									+ " ] is smaller than the file received [ "
									+ (offset + bytesRead) + " ]", "HTTP", 3);
						}

					}

				} else {
					baos.write(this.readBuffer, 0, bytesRead);

					// The whole buffer so far is decoded and published once it holds a newline,
					// and each later chunk republishes the grown text.
					if (this.streaming) {

						String text = baos.toString("UTF-8");

						int eolIndex = text.indexOf('\n');
						if (eolIndex != -1) {
							packResult(baos, text);
						}
					}
				}
			}

			if (RenderConfig.useBetaFeatures)
				if (this.binaryMode) {
					GLLib.debugLog("HTTP:[" + this.logId + "]: run:"
							+ " total bytes read: [" + offset + "]", "HTTP",
							3);
				} else {
					GLLib.debugLog("HTTP:[" + this.logId + "]: run:"
							+ " response code: " + this.responseCode, "HTTP", 3);
					GLLib.debugLog("HTTP:[" + this.logId + "]: run:" + " received ["
							+ baos.toString() + "]", "HTTP", 3);
					GLLib.debugLog("HTTP:[" + this.logId + "]: run:"
							+ " total bytes read: [" + baos.size() + "]",
							"HTTP", 3);
				}

			// Binary responses get empty text, so HttpResponse.getText() returns "" rather than
			// decoding the data.
			if (this.binaryMode) {
				this.response = new HttpResponse("",
						this.contentBuffer != null ? this.contentBuffer : baos.toByteArray(),
						this.tag, this.responseCode, this.responseMessage,
						this.exception, false, this.responseDate,
						this.errorBody);
			} else {
				// In streaming mode responseText still holds the last streamed text and becomes
				// the text here; otherwise text is null and the bytes are decoded on demand.
				packResult(baos, null);
			}
		} catch (Exception e) {
			if (RenderConfig.useBetaFeatures) {
				GLLib.debugLog("HTTP:[" + this.logId + "]: run: "+ "exception : " + e.toString(), "HTTP", 3);
				GLLib.logException(e);
			}
			// Any failure, including a connection or read error, becomes a failed response that
			// carries the exception.
			this.exception = e;
			setErrorResult();
		} finally {
			if (RenderConfig.useBetaFeatures)
				GLLib.debugLog("HTTP:[" + this.logId + "]: run: finally", "HTTP", 3);
			// This block runs after every early return too, so each path closes the connection
			// except a handoff to a redirect.
			if (!this.redirecting)
				cancel();
			this.redirecting = false;
		}
	}

	@Override
	public final String toString() {
		return this.logId + ": " + this.url;
	}

	/**
	 * Replaces the process-wide default socket factory of HttpsURLConnection with a TLS context
	 * built from the default key and trust managers, which is what the null arguments select, and
	 * affects connections opened afterwards. On failure the exception is logged and the previous
	 * factory stays.
	 */
	public static void useDefaultTrustManagers() {
		// Install the platform's default trust managers
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");

			// Create an ssl socket factory with the default trust managers
			SSLSocketFactory sslSocketFactory;
			sc.init(null, null, new java.security.SecureRandom());
			sslSocketFactory = sc.getSocketFactory();

			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
		} catch (KeyManagementException e) {
			GLLib.logException(e);
		} catch (NoSuchAlgorithmException e) {
			GLLib.logException(e);
		}

	}
}
