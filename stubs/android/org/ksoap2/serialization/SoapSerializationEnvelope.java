// Part of the ksoap2 replacement (stubs/, see README): ksoap2 is not served here.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Replacement for ksoap2's SoapSerializationEnvelope (stubs/: ksoap2 is not served here). With
 * dotNet the request's properties are written in the request's namespace.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
