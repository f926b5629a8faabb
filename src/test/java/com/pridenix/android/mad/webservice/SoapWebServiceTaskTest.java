/*
 * Tests SoapWebServiceTask against the service run by the TestSupport.Stub rule, using the app's
 * WebService URL, namespace and action. The call method runs a task whose result command stores
 * answer and whose failure command stores failCode, then waits until either is set. One test reads
 * a SendPanic reply, including a nil field; the other checks the fail codes for a fault and for a
 * stopped server.
 */
package com.pridenix.android.mad.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridenix.AA_Rescue.TestSupport;
import com.pridenix.AA_Rescue.WebService;
import com.pridenix.android.mad.ICommand;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoapWebServiceTaskTest {
	/**
	 * The rule starts the service before each test and stops it after.
	 */
	@Rule
	public final TestSupport.Stub stub = new TestSupport.Stub();
	private SoapObject answer;
	private String failCode;


	/**
	 * answer and failCode are not reset here, so a caller making a second call must clear the one
	 * that was set, or the wait returns at once.
	 */
	private void call(String method, Map<String, String> params) throws Exception {
		new SoapWebServiceTask(WebService.URL, WebService.NAMESPACE, WebService.ACTION, null,
				new ISoapWebServiceCompleteCommand<Void>() {
					public Void execute(SoapObject result) {
						answer = result;
						return null;
					}
				},
				new ICommand<Void, String>() {
					public Void execute(String code) {
						failCode = code;
						return null;
					}
				}, "", "").execute(method, params);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answer != null || failCode != null;
			}
		});
	}

	@Test
	public void answerIsReadBackWithNilAsAnyType() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("msisdn", "0821234567");
		params.put("lat", "0.0");
		params.put("lon", "0.0");
		params.put("panicType", "Breakdown");
		call("SendPanic", params);

		// The reply nests the fields under SendPanicResult; getProperty throws if that name is
		// absent.
		SoapObject result = (SoapObject) answer.getProperty("SendPanicResult");
		String reference = result.getPropertyAsString("PanicReference");
		// The reference returned must be one the service recorded in openPanics.
		assertTrue(stub.service.openPanics.containsKey(reference));
		// The nil MessageOptional element reads back as a string containing "anyType".
		assertTrue(result.getPropertyAsString("MessageOptional").contains("anyType"));
	}

	@Test
	public void faultAndMissingServerGiveTheirCodes() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("msisdn", "0000000");
		// With this msisdn and no other parameters, the failure command must get "3001".
		call("SendPanic", params);
		assertEquals("3001", failCode);

		// After the service stops, the call cannot connect, and the failure command must get
		// "3002".
		stub.service.stop();
		failCode = null;
		call("IsARegisteredUser", params);
		assertEquals("3002", failCode);
	}
}
