/*
 * Reports whether the GPS location provider is on. When it is off and a prompt is asked for, it
 * shows an OK dialog whose button opens the system location settings under the CHECKGPSENABLED
 * request code, so the caller can check again in onActivityResult. The return value is the state
 * read before any prompt.
 */
package com.pridenix.android.mad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;

public class CheckGpsEnabled {

    /**
     * Request code that callers match in onActivityResult after the settings screen closes.
     */
    public static final int CHECKGPSENABLED = 1002;

    public static boolean Check(final Activity activity, boolean promptUserIfNotEnabled, String title, String message, String okButtonText, Drawable imageDrawable) {

        LocationManager service = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            if (promptUserIfNotEnabled) {
                DialogHelper.showOkDialog(activity, title, message, okButtonText, imageDrawable, new ICommand<Void, Void>() {
                    @Override
                    public Void execute(Void parameter) throws Exception {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivityForResult(intent, CHECKGPSENABLED);
                        return null;
                    }
                });
            }
        }
        return enabled;
    }

}
