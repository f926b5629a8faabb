/*
 * Sends a JSONObject as a UTF-8 JSON POST body and hands the parsed JSON reply to an
 * IWebPostCompleteCommand on the main thread. doInBackground builds a client with a 30-second
 * connect timeout and a 50-second read timeout, swaps in its own socket factory for https on port
 * 443, posts, and parses the reply. Failures of any kind reach the command as null. onPreExecute
 * and onPostExecute show and dismiss an optional progress dialog around the call.
 */
package com.pridenix.android.mad.webservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostWebServiceTask extends
		AsyncTask<JSONObject, Void, JSONObject> {
	private ProgressDialog _progress;
	private IWebPostCompleteCommand<?> _command;
	private String _url;

	private Activity _activity;
	private boolean _show;

	private String _progressTitle;
	private String _progressMessage;

	public void setTitle(String title) {
		_progressTitle = title;
	}

	public void setMessage(String message) {
		_progressMessage = message;
	}

	private static final String TAG = "HttpPostWebServiceTask";

	public HttpPostWebServiceTask(String url, Activity activity,
			IWebPostCompleteCommand<?> command) {
		_url = url;
		_activity = activity;
		_command = command;
		_show = false;
	}

	public HttpPostWebServiceTask(String url, Activity activity,
			IWebPostCompleteCommand<?> command, String title, String message) {
		_url = url;
		_activity = activity;
		_command = command;
		_show = true;

		_progressTitle = title;
		_progressMessage = message;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is built on _activity, so the five-argument constructor must receive a live
		// Activity.
		if (_show) {
			_progress = new ProgressDialog(_activity);
			_progress.setIndeterminate(true);
			_progress.setTitle(_progressTitle);
			_progress.setMessage(_progressMessage);
			_progress.show();
		} else {
			_progress = null;
		}
	}
	
	/**
	 * Registers, for https on port 443, a layered factory that forwards every call to the default
	 * SSL socket factory. Only layering a socket over an existing one differs: it first writes the
	 * requested host name into the private hostName field of the socket's InetAddress by
	 * reflection. Any reflection failure is swallowed, and the delegate then runs as usual.
	 */
	private void setupClient(HttpClient client) {
	    SocketFactory socketFactory = new LayeredSocketFactory() {
	        private SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

	        @Override
	        public Socket createSocket() throws IOException {
	            return delegate.createSocket();
	        }

	        @Override
	        public Socket connectSocket(Socket sock, String host, int port, 
	                InetAddress localAddress, int localPort, HttpParams params) 
	                throws IOException {
	            return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
	        }

	        @Override
	        public boolean isSecure(Socket sock) throws IllegalArgumentException {
	            return delegate.isSecure(sock);
	        }

	        @Override
	        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) 
	                throws IOException {
	            injectHostname(socket, host);
	            return delegate.createSocket(socket, host, port, autoClose);
	        }

	        private void injectHostname(Socket socket, String host) {
	            try {
	                Field field = InetAddress.class.getDeclaredField("hostName");
	                field.setAccessible(true);
	                field.set(socket.getInetAddress(), host);
	            } catch (Exception ignored) {
	            }
	        }
	    };

	    // Registering under the same scheme name replaces the client's default https scheme.
	    client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
	}

	@Override
	protected JSONObject doInBackground(JSONObject... params) {
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 50000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Both timeouts travel with these parameters into every connection. For example, a server
		// that accepts the connection but then sends nothing for 50 seconds ends in
		// SocketTimeoutException, which is logged below and gives a null result.
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		setupClient(httpclient);

		Log.d(TAG, "Posting to [" + _url + "]");
		HttpPost postdata = new HttpPost(_url);

		if (params.length > 0) {
			try {
				// toString gives the compact JSON text, UTF-8 keeps non-ASCII characters intact,
				// and the header marks the body as JSON. Only the first argument is sent.
				StringEntity entity = new StringEntity(params[0].toString(), HTTP.UTF_8);
			    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				postdata.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		ResponseHandler<String> handler = new BasicResponseHandler();
		String result;

		JSONObject resp = null;
		// The start time lets the log show how long the call took, both on success and on an error
		// status.
		long start = Calendar.getInstance().getTimeInMillis();
		long total = 0;		

		try {
			Log.d(TAG, "Starting post data call [" + _url + "]");
			result = httpclient.execute(postdata, handler);
			total = Calendar.getInstance().getTimeInMillis() - start;
			Log.d(TAG, "Finished post data call [" + result + "] in [" + total + "] millis");
		} catch (HttpResponseException e) {
			total = Calendar.getInstance().getTimeInMillis() - start;
			Log.e(TAG,
					"HttpResponseException: [" + total + "] millis. There was a problem communicating: "
							+ e.getMessage());
			return resp;			
		} catch (ClientProtocolException e) {
			Log.e(TAG,
					"ClientProtocolException There was a problem getting to the service: "
							+ e.getMessage());
			return resp;
		} catch (SocketTimeoutException e) {
			Log.e(TAG,
					"SocketTimeoutException There was a problem connecting: "
							+ e.getMessage());
			return resp;
		} catch (IOException e) {
			Log.e(TAG,
					"IOException There was a problem reading the data: "
							+ e.getMessage());
			return resp;
		} catch (Exception e) {
			Log.e(TAG, "Exception An error occurred: " + e.toString());
			return resp;
		} finally {
			// Shut down on every path, including the early returns above.
			httpclient.getConnectionManager().shutdown();
		}

		// A success with no body, such as 204 No Content, hands null on.
		if (result == null)
			return resp;

		try {
			// A body that is not a JSON object is logged and leaves resp null.
			resp = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.i(TAG, result);
		return resp;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (_progress != null) {
			_progress.dismiss();
		}

		try {
			// Called on the main thread with the parsed object or null; its exceptions are logged
			// and not rethrown.
			_command.execute(result);
		} catch (Exception ex) {
			Log.e(TAG, "Error invoking command: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
