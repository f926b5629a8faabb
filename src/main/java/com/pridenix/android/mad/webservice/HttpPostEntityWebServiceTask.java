/*
 * Posts an HTTP entity to a fixed URL off the main thread and gives the parsed JSON reply to an
 * IWebPostCompleteCommand. onPreExecute may show an indeterminate progress dialog, and
 * doInBackground sends the first entity and parses the body. onPostExecute then closes the dialog
 * and calls the command on the main thread. A transport failure, an empty body or an unparseable
 * body reaches the command as null.
 */
package com.pridenix.android.mad.webservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostEntityWebServiceTask extends
		AsyncTask<HttpEntity, Void, JSONObject> {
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

	private static final String TAG = "WebServiceTask";

	public HttpPostEntityWebServiceTask(String url, Activity activity,
			IWebPostCompleteCommand<?> command) {
		_url = url;
		_activity = activity;
		_command = command;
		// _show stays false here, so no progress dialog appears; only the five-argument
		// constructor turns it on.
		_show = false;
	}
	
	public HttpPostEntityWebServiceTask(String url,
			IWebPostCompleteCommand<?> command) {
		_url = url;
		_command = command;
		_show = false;
	}

	public HttpPostEntityWebServiceTask(String url, Activity activity,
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
		// The dialog needs an Activity, and the constructor taking only a URL leaves _activity
		// null, so none is shown then.
		if (_show && _activity != null) {
			_progress = new ProgressDialog(_activity);
			_progress.setIndeterminate(true);
			_progress.setTitle(_progressTitle);
			_progress.setMessage(_progressMessage);
			_progress.show();
		} else {
			_progress = null;
		}
	}

	@Override
	protected JSONObject doInBackground(HttpEntity... params) {
		HttpClient httpclient = new DefaultHttpClient();

		Log.d(TAG, "Posting to [" + _url + "]");
		HttpPost postdata = new HttpPost(_url);

		// With no entity passed, the POST goes out with an empty body; entities after the first
		// are ignored.
		if (params.length > 0) {
			postdata.setEntity(params[0]);
		}

		// BasicResponseHandler returns the body as a string and throws HttpResponseException, a
		// ClientProtocolException caught below, for status codes of 300 and above.
		ResponseHandler<String> handler = new BasicResponseHandler();
		String result;

		JSONObject resp = null;

		try {
			Log.d(TAG, "Starting post data call [" + _url + "]");
			result = httpclient.execute(postdata, handler);
			Log.d(TAG, "Finished post data call [" + result + "]");
		} catch (ClientProtocolException e) {
			Log.e(TAG,
					"ClientProtocolException There was a problem getting to the service: "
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
			// Runs on every path, including the early returns, so the connection manager is always
			// released.
			httpclient.getConnectionManager().shutdown();
		}

		// A success with no body, such as 204 No Content, hands null on.
		if (result == null)
			return resp;

		try {
			// A body that is not a JSON object, such as a bare array, is logged and leaves resp
			// null.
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
			_command.execute(result);
		} catch (Exception ex) {
			Log.e(TAG, "Error invoking command: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
