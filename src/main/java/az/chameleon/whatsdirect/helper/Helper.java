/*
 * Returns the ISO country code of the current mobile network, or null when no telephony service is
 * available; the main screen uses it to preselect the country picker.
 */
package az.chameleon.whatsdirect.helper;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Helper {
    public static String getCurrentLocale(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = null;
        if (tm != null) {
            countryCodeValue = tm.getNetworkCountryIso();
        }
        return countryCodeValue;
    }
}
