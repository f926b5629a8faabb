// Part of the ksoap2 replacement (stubs/, see README): ksoap2 is not served here.
package org.ksoap2;

import org.kxml2.kdom.Element;

/**
 * Replacement for ksoap2's SoapEnvelope (stubs/: ksoap2 is not served here): what goes out
 * (headerOut, bodyOut) and what came back (bodyIn) of one SOAP 1.1 call.
 */
public class SoapEnvelope {
	public static final int VER10 = 100;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Element[] headerOut;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
	}
}
