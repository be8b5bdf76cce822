/*
 * Runs one HTTP request on a new thread and reports the outcome to the listener on that same
 * thread. The subclass supplies the headers, the content type and the body. GET and POST differ
 * only in which body getter is asked. perform opens the connection, sends the headers and then the
 * body, and reads the status. It then sends the body and first header values to onResponse, or
 * sends error text to onErrorResponse. The connection is always disconnected at the end.
 */
package com.quanemex.sdk.http;

import com.quanemex.sdk.handler.QuanemexHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the member server (method 0 GET, 1 POST). Callers supply the body and headers;
 * execute and executeNonBlock return at once, run the request on a thread of its own and tell the
 * listener there: a 2xx answer through onResponse, any other status or an I/O failure (status -1)
 * through onErrorResponse.
 */
public abstract class QuanemexHttpRequest {
	/**
	 * Only this value selects POST; any other method number, not just 0, is sent as GET.
	 */
	private static final int POST = 1;

	protected String mRequestBody;
	private final int mMethod;
	private final String mUrl;
	private final QuanemexHandler.Listener mListener;

	public QuanemexHttpRequest(int method, String url, String requestBody, QuanemexHandler.Listener listener) {
		mMethod = method;
		mUrl = url;
		mRequestBody = requestBody;
		mListener = listener;
	}

	public abstract String getBodyContentType();

	public abstract byte[] getPostBody();

	public abstract byte[] getBody();

	public abstract Map<String, String> getHeaders();

	/**
	 * Returns before the request starts. Each call starts another thread, so calling it twice
	 * sends the request twice.
	 */
	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				perform();
			}
		}).start();
	}

	/**
	 * Behaves exactly like execute: it starts the same background thread.
	 */
	public void executeNonBlock() {
		execute();
	}

	private void perform() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setRequestMethod(mMethod == POST ? "POST" : "GET");
			for (Map.Entry<String, String> header : getHeaders().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// Set after the loop, so this replaces any Content-Type that getHeaders returned.
			connection.setRequestProperty("Content-Type", getBodyContentType());
			// A null body means nothing is written and setDoOutput stays off. A non-null body,
			// even an empty array, opens the output stream.
			byte[] body = mMethod == POST ? getPostBody() : getBody();
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			if (status >= 200 && status < 300) {
				byte[] data = read(connection.getInputStream());
				Map<String, String> headers = new HashMap<String, String>();
				// The status line shows up under a null key and is skipped. For repeated headers,
				// only the first value reaches the listener.
				for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
					if (field.getKey() != null && !field.getValue().isEmpty()) {
						headers.put(field.getKey(), field.getValue().get(0));
					}
				}
				mListener.onResponse(status, data, headers);
			} else {
				// If the server sent no error body, the status text such as "Not Found" is passed
				// instead of the decoded body.
				InputStream error = connection.getErrorStream();
				mListener.onErrorResponse(status, error == null ? connection.getResponseMessage() : new String(read(error), "UTF-8"));
			}
		} catch (IOException e) {
			// -1 marks a failure with no HTTP status, such as a connection error or a broken read.
			// The message is the exception's text.
			mListener.onErrorResponse(-1, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks and closes it. If a read throws, the stream
	 * is left open.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
