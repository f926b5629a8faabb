/*
 * Holds shared string constants: the keys under which settings such as the phone number, selected
 * contacts, last panic reference and last known location are stored, and a map-link template whose
 * two placeholders are filled in by formatting.
 */
package com.pridenix.AA_Rescue;

public class Constants {
	//Keys
	public final static String PREF_PHONENUMBER = "PHONE NUMBER"; //String
	public final static String PREF_HASPHONENUMBER = "HAS PHONE NUMBER"; //Boolean
	public final static String PREF_CONTACTLIST = "CONTACT LIST"; //String
	public final static String PREF_LASTPANICREF = "LAST PANIC REFERENCE";
	public final static String PREF_SENDSMS = "SEND SMS";
	public final static String PREF_SENDEMAIL = "SEND EMAIL";
	public final static String PREF_SENDLOCATION = "SEND LOCATION";
	public final static String PREF_SELECTEDNUMBERS = "LIST OF SELECTED NUMBERS";
	public final static String PREF_LATITUDE = "LOCATION LATITUDE";
	public final static String PREF_LONGITUDE = "LOCATION LONGITUDE";
	public final static String PREF_LOCATIONDATE = "LOCATION DATE";
	
	//Text
	public final static String MAPLOCATION = "http://maps.google.com/maps?f=q&q=%s,%s";
}
