/*
 * Wraps SOAP calls to a panic service and a point-of-interest service, each made through a
 * SoapWebServiceTask that is given a private completion command to parse the reply. Every public
 * method stores the caller's callbacks in instance fields before starting its task. The completion
 * command later reads those fields, turns the SoapObject into a map, a POI list or a yes/no
 * answer, and calls the matching callback. panicSuccessCommand serves both sendPanic and
 * cancelPanic, and _failCommand serves every call except cancelPanic. So a second call on one
 * instance before the first reply arrives replaces the callbacks that reply will use.
 */
package com.pridenix.AA_Rescue;

import android.app.Activity;
import android.util.Log;

import com.pridenix.AA_Rescue.Pojo.Poi;
import com.pridenix.android.mad.ICommand;
import com.pridenix.android.mad.webservice.ISoapWebServiceCompleteCommand;
import com.pridenix.android.mad.webservice.SoapWebServiceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class WebService {
	
	public final static String NAMESPACE = "http://tempuri.org/";
	//RESCUE
	public static final String URL = System.getProperty("panic.service.url", "http://api.service-host.example/PanicService.svc");
	public static final String ACTION = "IPanicService/";	
	
	public static final String PANIC_ID = "ID";
	public static final String PANIC_USERID = "UserID";
	public static final String PANIC_VERSION = "Version";
	public static final String PANIC_REFERENCENUMBER = "PanicReference";
	public static final String PANIC_CANCELREASON = "CancellationReason";
	public static final String PANIC_CANCELREFERENCE = "CancelledReferenceNumber";
	public static final String PANIC_CANCELDATE = "Cancelled";
	public static final String PANIC_RECIEVED = "Received";
	public static final String PANIC_RESPONDED = "Responded";
	public static final String PANIC_CALLCENTER = "CallCentreDetails";
	public static final String PANIC_STATEID = "PanicStateID";
	public static final String PANIC_MESSAGE = "MessageOptional";
	public static final String PANIC_LATITUDE = "Latitude";
	public static final String PANIC_LONGITUDE = "Longitude";
	
	public static final String CANCEL_PANIC_PACKET = "CancelPanicResult";
	public static final String CANCEL_PANIC_REFERENCENUMBER = "PanicReference";
	/**
	 * Not a reply field: it is a local key put into the map given to the cancel callback when
	 * cancellation fails, so callers test for its presence.
	 */
	public static final String CANCEL_PANIC_ERROR = "CANCEL ERROR";
	
	public static final String VALIDATE_USER_PACKET = "IsARegisteredUserResult";
	public static final String PANIC_SENDPANIC_PACKET = "SendPanicResult";
	
	//USER
	public static final String USER_URL = URL;
	/**
	 * User validation goes to the same endpoint, namespace and action prefix as the panic calls.
	 */
	public static final String USER_NAMESPACE = NAMESPACE;
	public static final String USER_ACTION = ACTION;
	
	//POI
	public static final String POI_URL = System.getProperty("poi.service.url", "http://203.0.113.10:83/PoiStub.PoiServiceStub.svc");
	public static final String POI_NAMESPACE = NAMESPACE;
	public static final String POI_ACTION = "IServiceStub/";
	public static final String POI_GETPOIBYCATEGORY = "GetPOIByCategory";
	public static final String POI_GETPOIBYCATEGORY_RESULTS = "GetPOIByCategoryResult";
	//******************************************************************************
	
	private ICommand<Void, HashMap<String,String>> panicSuccessCommand;
	private ICommand<Void, String> _failCommand;
	private ICommand<Void, List<Poi>> poiSuccessCommand;
	private ICommand<Void, String> _validateCommand;
	/**
	 * Stored untrimmed, while the request sends the trimmed number; validateCompleteCommand passes
	 * this stored value to the success callback.
	 */
	private String _msisdn;
	
	public static String num;
	
	public void sendPanic(Activity caller, String msisdn, String lat, String lon,
			ICommand<Void, HashMap<String,String>> onSuccess,
			ICommand<Void, String> onFailure)
	{		
		//Save call back address here to handle success
		panicSuccessCommand = onSuccess;
		// This same onFailure is handed to the task, and sendPanicCompleteCommand calls it with
		// null when the reply is null.
		_failCommand = onFailure;
		
		//Call here
		SoapWebServiceTask sendPanicTask =
				new SoapWebServiceTask(URL,
									   NAMESPACE,
									   ACTION,
									   caller,
									   sendPanicCompleteCommand,
									   _failCommand,
									   "",
									   "");
		
		// Insertion-ordered, so the task sees msisdn, lat, lon and panicType in this order.
		LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
		params.put("msisdn", msisdn);
		params.put("lat", lat);
		params.put("lon", lon);
		params.put("panicType", "Breakdown");
		
		sendPanicTask.execute("SendPanic", params);
	}
	
	public void cancelPanic(Activity caller, String title, String message, String referenceNumber, String msisdn, ICommand<Void, HashMap<String,String>> onCompletion)
	{
		// No failure command reaches this task; cancelPanicCompleteCommand reports both outcomes
		// through onCompletion, adding CANCEL_PANIC_ERROR on failure.
		panicSuccessCommand = onCompletion;
		
		SoapWebServiceTask cancelPanicTask =
				new SoapWebServiceTask(URL,
									   NAMESPACE,
									   ACTION,
									   caller,
									   cancelPanicCompleteCommand,
									   title,
									   message);
		
		HashMap<String,String> params = new HashMap<String,String>();
		// trim() throws NullPointerException for a null msisdn or referenceNumber before any
		// request starts.
		params.put("msisdn", msisdn.trim());
		params.put("panicReference", referenceNumber.trim());
		
		cancelPanicTask.execute("CancelPanic", params);
	}
	
	public void getPoiByCategory(Activity caller, String title, String message, String categoryId, double latitude, double longitude, double radius,
									ICommand<Void, List<Poi>> onSuccess, ICommand<Void, String> onFailure)
	{
		SoapWebServiceTask task =
				new SoapWebServiceTask(POI_URL,
									   POI_NAMESPACE,
									   POI_ACTION,
									   caller,
									   poiRequestCompleteCommand,
									   onFailure,
									   title,
									   message);
		
		// Set after the task is built but before execute, so poiRequestCompleteCommand finds these
		// callbacks.
		_failCommand = onFailure;
		poiSuccessCommand = onSuccess;
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Category", categoryId);
		// Concatenation uses Double.toString, so 5 becomes "5.0" and -33.9 stays "-33.9".
		params.put("latitude", "" + latitude);
		params.put("longitude", "" + longitude);
		params.put("radius", "" + radius);
		
		task.execute(POI_GETPOIBYCATEGORY, params);
	}
	
	public void ValidateMsisdn(Activity caller, String title, String message, String msisdn, ICommand<Void, String> onSuccess, ICommand<Void, String> onFail)
	{
		_failCommand = onFail;
		_validateCommand = onSuccess;
		_msisdn = msisdn;
		
		SoapWebServiceTask validateMsisdn = new SoapWebServiceTask(USER_URL, 
																   USER_NAMESPACE, 
																   USER_ACTION, 
																   caller, 
																   validateCompleteCommand, 
																   onFail, 
																   title, 
																   message);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("msisdn", msisdn.trim());
		
		validateMsisdn.execute("IsARegisteredUser", params);
	}
	
	private ISoapWebServiceCompleteCommand<Void> sendPanicCompleteCommand = new ISoapWebServiceCompleteCommand<Void>() {

		@Override
		public Void execute(SoapObject params) throws Exception {
			// A null reply goes to the failure callback with a null message, and anything that
			// callback throws is swallowed.
			if(params == null)
			{
				try
				{
					_failCommand.execute(null);
				}
				catch(Exception ex)
				{
					
				}
			}
			else
			{
				HashMap<String,String> returnValues = new HashMap<String, String>();
				
				Log.d("DEBUG TAG", params.toString());
				
				// The cast sits outside the try, so a result of another type throws out of
				// execute.
				SoapObject receiveResults = (SoapObject) params.getProperty(PANIC_SENDPANIC_PACKET);
				
				try
				{
					// If the first read throws, neither key is added; if only the second throws,
					// the reference is kept; the success callback runs either way, possibly with
					// an empty map.
					returnValues.put(PANIC_REFERENCENUMBER, receiveResults.getPropertyAsString(PANIC_REFERENCENUMBER));
					returnValues.put(PANIC_MESSAGE, receiveResults.getPropertyAsString(PANIC_MESSAGE));
				}
				catch (Exception ex)
				{}
				
				panicSuccessCommand.execute(returnValues);
			}
			return null;
		}
	};
	
	private ISoapWebServiceCompleteCommand<Void> validateCompleteCommand = new ISoapWebServiceCompleteCommand<Void>() {

		@Override
		public Void execute(SoapObject params) throws Exception {
			if(params == null)
			{
				try
				{
					_failCommand.execute(null);
				}
				catch(Exception ex)
				{
					
				}
			}
			else
			{
				Log.d("DEBUG TAG", params.toString());
				
				Boolean results = false;
				
				try
				{
					SoapPrimitive receiveResults = (SoapPrimitive) params.getProperty(VALIDATE_USER_PACKET);
					// Only the exact text "true" counts, so "True" or "1" leads to the not-linked
					// failure message.
					results = receiveResults.toString().equals("true");
				}
				catch (Exception ex)
				{
					// Unlike the null-reply branch, an exception from this failure callback is not
					// caught and propagates.
					_failCommand.execute("Failed with error: " + ex.getMessage());
					return null;
				}
				
				if(results)
                {
					_validateCommand.execute(_msisdn);
                }
                else
                {
                    _failCommand.execute("The phone number you've entered is not linked to an AA membership");
                }
			}
			return null;
		}
	};
	
	private ISoapWebServiceCompleteCommand<Void> cancelPanicCompleteCommand = new ISoapWebServiceCompleteCommand<Void>()
	{
		@Override
		public Void execute(SoapObject params) throws Exception
		{
			// Callers get one map either way: on failure it holds CANCEL_PANIC_ERROR, and on
			// success it holds the reference under PanicReference.
			HashMap<String,String> returnValues = new HashMap<String, String>();
			
			if(params == null)
			{
				returnValues.put(CANCEL_PANIC_ERROR, "Could not cancel rescue request.");
				panicSuccessCommand.execute(returnValues);
			}
			else
			{
				Log.d("DEBUG TAG", params.toString());
				SoapObject receiveResults = (SoapObject) params.getProperty(CANCEL_PANIC_PACKET);
				
				try
				{
					// CANCEL_PANIC_REFERENCENUMBER and PANIC_REFERENCENUMBER hold the same text,
					// so the key read and the key written match.
					returnValues.put(CANCEL_PANIC_REFERENCENUMBER, receiveResults.getPropertyAsString(PANIC_REFERENCENUMBER));
				}
				catch (Exception ex)
				{
					returnValues.put(CANCEL_PANIC_ERROR, "Could not cancel rescue request.");
				}
				
				panicSuccessCommand.execute(returnValues);
			}
			
			return null;
		}
	};
	
	private ISoapWebServiceCompleteCommand<Void> poiRequestCompleteCommand = new ISoapWebServiceCompleteCommand<Void>()
			{

				@Override
				public Void execute(SoapObject params) throws Exception {
					if(params == null)
					{
						try
						{
							_failCommand.execute(null);
						}
						catch(Exception ex)
						{
							
						}
					}
					else
					{
						List<Poi> poiList = new ArrayList<Poi>();
						
						Log.d("DEBUG TAG", params.toString());
	
						SoapObject receiveResults = (SoapObject) params.getProperty(POI_GETPOIBYCATEGORY_RESULTS);						
						// Children are converted in index order: an empty result gives an empty
						// list to the success callback, and three children give a list of three.
						for (int i = 0; i < receiveResults.getPropertyCount(); i++)
							poiList.add(Poi.fromSoapObject((SoapObject) receiveResults.getProperty(i)));
						
						poiSuccessCommand.execute(poiList);
					}
					
					return null;
				}
				
			};
}
