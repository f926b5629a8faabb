/*
 * Runs an HTTP GET off the main thread, appending the first map's entries as query parameters, and
 * gives the response body as a String to an IWebServiceCompleteCommand. A progress dialog is
 * always shown before the request and dismissed afterwards. Unlike the POST tasks, a failure does
 * not yield null: the command receives a text describing the error in place of the body.
 */
package com.pridenix.android.mad.webservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpWebServiceTask extends AsyncTask<Map<String, String>, Void, String> {
	private ProgressDialog _progress;
	private IWebServiceCompleteCommand<?> _command;
	private String _url;
	
	private Activity _activity;
	
	private String _progressTitle;
	private String _progressMessage;
	
	public void setTitle(String title) { _progressTitle = title; }
	public void setMessage(String message) { _progressMessage = message; }
	
	private static final String TAG = "WebServiceTask";
	
	public HttpWebServiceTask(String url, Activity activity, IWebServiceCompleteCommand<?> command) {
		_url = url;
		_activity = activity;
		_command = command;
		
		// These texts appear in the dialog unless setTitle and setMessage are called before the
		// task is executed.
		_progressTitle = "TITLE NOT SET";
		_progressMessage = "MESSAGE NOT SET";
	}
	
	public HttpWebServiceTask(String url, Activity activity, IWebServiceCompleteCommand<?> command, String title, String message) {
		_url = url;
		_activity = activity;
		_command = command;
		
		_progressTitle = title;
		_progressMessage = message;
	}
	
	@Override
	protected void onPreExecute() {
		_progress = new ProgressDialog(_activity);
		_progress.setIndeterminate(true);
		_progress.setTitle(_progressTitle);
		_progress.setMessage(_progressMessage);
		_progress.show();
	}

	@Override
	protected String doInBackground(Map<String, String>... params) {
		Log.d(TAG, _url);
		HttpClient httpclient = new DefaultHttpClient();
		String httpParams = "";
		
		// The first entry gets "?" and the rest "&", so {a=1, b=x y} gives "?a=1&b=x%20y"; the
		// order follows the map's key iteration.
		int count = 0;		
		if (params.length > 0) {
			Set<String> set = params[0].keySet();
			for (String key : set) {
				httpParams += count == 0 ? "?" : "&";
				// Keys and values are percent-encoded, so a space or "&" in a value stays in it.
				httpParams += Uri.encode(key) + "=" + Uri.encode(params[0].get(key));
				count++;
			}
		}			

		HttpGet request = new HttpGet(_url + httpParams);		
		Log.d(TAG, "Requesting [" + _url + httpParams + "]");
		
		ResponseHandler<String> handler = new BasicResponseHandler();
		String result;
		
		try {
			// Error statuses of 300 and above throw from BasicResponseHandler and end up as the
			// message texts below, so the command must tell them apart from a real body.
			result = httpclient.execute(request, handler);
		} catch (ClientProtocolException e) {
			result = "There was a problem getting to the service: " + e.getMessage(); 
		} catch (IOException e) {
			result = "There was a problem reading the data: " + e.getMessage();
		} catch (Exception e) {
			result = "An error occurred: " + e.toString();
		}
		
		// Shutdown runs after every outcome because each catch assigns result instead of
		// returning.
		httpclient.getConnectionManager().shutdown();
		
		Log.i(TAG, result);
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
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
