package com.pridenix.android.mad.webservice;

import com.pridenix.android.mad.ICommand;

/**
 * Callback receiving a GET response body, or an error description, as a String.
 */
public interface IWebServiceCompleteCommand<T> extends ICommand<T, String> {

}
