/*
 * Callback whose input is the SOAP response object from ksoap2.
 */
package com.pridenix.android.mad.webservice;

import com.pridenix.android.mad.ICommand;

import org.ksoap2.serialization.SoapObject;

public interface ISoapWebServiceCompleteCommand<T> extends ICommand<T, SoapObject> {

}
