/*
 * Holds SharedPreferences key names through which the main screen and the clipboard service share
 * state.
 */
package az.chameleon.whatsdirect.constant;

public class Constant {
    public static final String PREF_CODE = "code";
    public static final String PREF_KEY = "key";
    public static final String PREF_SERVICE = "service";
    public static final String PREF_LAST = "last";
}
