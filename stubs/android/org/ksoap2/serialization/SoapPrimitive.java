// Part of the ksoap2 replacement (stubs/, see README): ksoap2 is not served here.
package org.ksoap2.serialization;

/**
 * Replacement for ksoap2's SoapPrimitive (stubs/: ksoap2 is not served here): an element of the
 * reply that holds text only.
 */
public class SoapPrimitive {
	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
