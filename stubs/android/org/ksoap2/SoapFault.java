// Part of the ksoap2 replacement (stubs/, see README): ksoap2 is not served here.
package org.ksoap2;

import java.io.IOException;

/**
 * Replacement for ksoap2's SoapFault (stubs/: ksoap2 is not served here): a SOAP Fault in the
 * reply's Body, thrown by HttpTransportSE.call with the fault's faultstring.
 */
public class SoapFault extends IOException {
	public SoapFault(String faultString) {
		super(faultString);
	}
}
