/*
 * Runs one SOAP call off the UI thread with ksoap2 and hands the outcome to caller-supplied
 * commands. The caller executes the task with a method name and a property map. onPreExecute may
 * show a progress dialog, and doInBackground builds and sends the request with a WS-Addressing
 * Action header, recording a fail code on any exception. onPostExecute then dismisses the dialog
 * and sends either the fail code to the failure command or the response to the completion command.
 * The _failCode field carries the outcome from the background step to the UI-thread step.
 */
package com.pridenix.android.mad.webservice;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.pridenix.android.mad.DialogHelper;
import com.pridenix.android.mad.ICommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapWebServiceTask extends AsyncTask<Object,Void,SoapObject>{
	private static final int TIMEOUT_MSECONDS = 60000;
	private String _url;
	private String _namespace;
	private String _action;
	private Activity _activity;
	private ISoapWebServiceCompleteCommand<?> _command;
	private ICommand<?,String> _failure;
	
	private String _progressTitle, _progressMessage;
	private Dialog _progress;
	
	/**
	 * Empty means success. doInBackground sets it and onPostExecute reads it to choose which
	 * command runs.
	 */
	private String _failCode;
	
	private static final String TAG = "SoapWebServiceTask";

	public String getFailCode() { return _failCode; }

	public void setTitle(String title) {
		_progressTitle = title;
	}
	
	public void setMessage(String msg) {
		_progressMessage = msg;
	}
	
	public SoapWebServiceTask(String url, String namespace, String action, Activity activity, ISoapWebServiceCompleteCommand<?> command, String progressTitle, String progressMessage) {
		_url = url;
		_namespace = namespace;
		_action = action;
		_activity = activity;
		_command = command;
		_progressTitle = progressTitle;
		_progressMessage = progressMessage;
	}
	
	public SoapWebServiceTask(String url, String namespace, String action, Activity activity, ISoapWebServiceCompleteCommand<?> command, ICommand<?,String> onFail, String progressTitle, String progressMessage) {
		_url = url;
		_namespace = namespace;
		_action = action;
		_activity = activity;
		_command = command;
		_failure = onFail;
		_progressTitle = progressTitle;
		_progressMessage = progressMessage;
	}
	
	@Override
	protected void onPreExecute()
	{
	    // The dialog is created only for a non-empty title; otherwise _progress stays null and
	    // onPostExecute skips dismissing it.
	    if (_progressTitle.length() > 0) {
	        _progress = DialogHelper.showCustomProgressBar(_activity, _progressTitle, _progressMessage);
	        _progress.show();
	    }
	}
 
	
	// Builds the WS-Addressing "Action" SOAP header
	private Element[] buildHeader(String soapAction, String url) {
		List<Element> headers = new ArrayList<Element>();
		
		Element action = new Element().createElement("http://www.w3.org/2005/05/addressing/none", "Action");
		action.addChild (Node.TEXT, soapAction);
		action.setAttribute("http://www.w3.org/2005/05/addressing/none", "mustUnderstand", "1");
		action.setAttribute("http://www.w3.org/2005/05/addressing/none", "xmlns", "http://schemas.microsoft.com/ws/2005/05/addressing/none");
		headers.add(action);
		
		// The list is copied into an array because envelope.headerOut holds Element[]; with the
		// single Action header the array has length 1.
		Element[] array = new Element[headers.size()]; 
		for (int i = 0; i < array.length; i++) { 
			array[i] = headers.get(i); }
		
		return array;
	}
 	
	@Override
	protected SoapObject doInBackground(Object... params) {
		// params must be exactly a String method name followed by a Map of properties; any other
		// type at either position throws ClassCastException here.
		String methodName = (String)params[0];
		@SuppressWarnings("unchecked")
		Map<String, Object> properties = (Map<String, Object>)params[1];
		
		String soapAction;
		SoapObject response = null;
		SoapObject request = new SoapObject(_namespace, methodName);
		
		// Each map entry becomes one child property of the request, added in the map's iteration
		// order.
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			request.addProperty(property.getKey(),property.getValue());
		}
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(_url,TIMEOUT_MSECONDS);
		
		androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		// The action is plain concatenation: namespace "ns/", action "Svc/" and method "Get" give
		// "ns/Svc/Get", and this value is used for both the HTTP call and the header.
		soapAction = _namespace + _action + methodName;
		androidHttpTransport.debug = true;
		
		envelope.headerOut = buildHeader(soapAction, _url);
		// Cleared before the call so that an empty code after the try means the call finished
		// without an exception.
		_failCode = "";
		
		try {			
			Log.d("DEBUG TAG - Request", envelope.bodyOut.toString());
			androidHttpTransport.call(soapAction, envelope);
			Log.d("DEBUG TAG - Request dump", androidHttpTransport.requestDump);
			// A body that is not a SoapObject throws ClassCastException here, which the generic
			// catch records as 3004.
			response = (SoapObject) envelope.bodyIn;
		} 
		catch(SoapFault sf)  {
			_failCode = "3001";							
		}
		catch(IOException io) {
			_failCode = "3002";
		}
		catch(XmlPullParserException px) {
			_failCode = "3003";
		}
		catch(Exception e) { 
			_failCode = "3004";
		}
		
		if (_failCode.length() > 0)
			Log.e(TAG, _failCode);
		
		if (response == null) {
			Log.e(TAG, "No response - some error");
		}
		else {
			Log.i(TAG, response.toString());
		}
					
		return response;
	}
	
	@Override
	protected void onPostExecute(SoapObject response)
	{ 
		if (_progress != null) {
			// Failures while dismissing are swallowed so that result delivery still happens.
			try {
				_progress.dismiss(); 
			}
			catch (Exception ex){}
		}
		
		// With a fail code, only the failure command runs and any exception it throws is ignored;
		// the completion command is skipped.
		if (_failCode.length() > 0) {
			try {
				_failure.execute(_failCode);
			}
			catch (Exception ex){}
		}
		else {
			try {
				_command.execute(response);
			}
			catch (Exception e) {
				// If the completion command throws, code 3005 goes to the failure command when one
				// exists. If that also throws, a plain OK dialog is shown instead.
				Log.e(TAG, "Error invoking command: " + e.getMessage());
				if (_failure != null) {
					try {
						_failure.execute("3005");
					}
					catch (Exception ex) {
						DialogHelper.showOkDialog(_activity, "Error", "Failure in connecting to the internet.", "Ok", null, null);
					}
				}
			}
		}
	}

}
