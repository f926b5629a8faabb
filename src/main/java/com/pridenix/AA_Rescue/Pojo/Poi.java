package com.pridenix.AA_Rescue.Pojo;

import org.ksoap2.serialization.SoapObject;

/**
 * A service point from the POI service: its name, street address and position.
 */
public class Poi {
	private String _name;
	private String _address;
	private double _latitude;
	private double _longitude;

	/**
	 * Reads one element of GetPOIByCategoryResult.
	 */
	public static Poi fromSoapObject(SoapObject soap) {
		Poi poi = new Poi();
		poi._name = soap.getPropertyAsString("Name");
		poi._address = soap.getPropertyAsString("Address");
		poi._latitude = Double.parseDouble(soap.getPropertyAsString("Latitude"));
		poi._longitude = Double.parseDouble(soap.getPropertyAsString("Longitude"));
		return poi;
	}

	public double getLatitude() {
		return _latitude;
	}

	public double getLongitude() {
		return _longitude;
	}

	/**
	 * The text a list shows: name, then address.
	 */
	@Override
	public String toString() {
		return _name + "\n" + _address;
	}
}
