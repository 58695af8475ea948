/*
 * Reads the registration_supported boolean resource on each call.
 */
package com.fenlerel.msdict.registration;

import android.content.Context;

import com.fenlerel.msdict.viewer.R;

public class RegistrationSupport {
    public static boolean isSupported(Context context) {
        return context.getResources().getBoolean(R.bool.registration_supported);
    }
}
