package com.pelvorix.android.prefs;

import com.pelvorix.android.util.PreferenceHelper;

/**
 * PreferenceHelper under the name the ads code uses.
 */
public class PrefsUtils extends PreferenceHelper {
}
