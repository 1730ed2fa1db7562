/*
 * Returns the API level parsed from Build.VERSION.SDK, or CUPCAKE when that string is not numeric.
 */
package com.pelvorix.android;

import android.os.Build;

public class SdkVersion {
	
    public static int getSdkLevel() {
    	int sdkLevel = Build.VERSION_CODES.CUPCAKE;
    	try {
    		sdkLevel = Integer.parseInt(Build.VERSION.SDK);
    	} catch (NumberFormatException nfe) {
    	}
    	return sdkLevel;
    }

}
