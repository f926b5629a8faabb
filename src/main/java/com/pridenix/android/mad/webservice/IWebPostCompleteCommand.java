/*
 * Callback receiving a JSON reply, which the POST tasks set to null on failure.
 */
package com.pridenix.android.mad.webservice;

import com.pridenix.android.mad.ICommand;

import org.json.JSONObject;

public interface IWebPostCompleteCommand<T> extends ICommand<T, JSONObject> {

}
