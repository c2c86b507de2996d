/*
 * Holds string constants naming one SharedPreferences file and the keys inside it, so code reading
 * and writing those values shares the exact same strings.
 */
package com.obvelor.mangaz.lib.rate;

public class PrefsContract {

    /**
     * Renaming any of these keys makes values already stored under the old name unreachable.
     */
    public static final String SHARED_PREFS_NAME = "apprate_prefs";

    public static final String PREF_APP_HAS_CRASHED = "pref_app_has_crashed";
    public static final String PREF_DATE_FIRST_LAUNCH = "date_firstlaunch";
    public static final String PREF_LAUNCH_COUNT = "launch_count";
    public static final String PREF_DONT_SHOW_IF_CRASHED = "pref_dont_show_if_crashed";
    public static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";

}
