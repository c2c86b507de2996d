/*
 * Static helpers shared by the app: intent and preference key strings, a language enum with
 * numeric codes, accent stripping, two dp-to-pixel conversions, a network check, directory
 * creation and raw resource copying. createDirectory does not throw on failure; it records the
 * failure in the package-visible flag directoryOk instead.
 */
package com.obvelor.mangaz.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.regex.Pattern;

public class Utils {
    // key truyen
    public static String mangaUrlKey = "url manga";
    /**
     * Used by DownloadedMangaAdapter as the Intent extra key for passing a Manga to
     * DownloadedChapActivity.
     */
    public static String mangaKey = "manga";
    public static String mangaIdKey = "manga_id";
    public static String newChapNumberKey = "new_chap_number";
    public static String mangaUrlIndexKey = "url manga index";
    public static String mangaNameKey = "manga name";
    public static String preferencePrefix = "app_truyen_preference_";
    public static String preferenceName = "app_truyen_preference";
    public static String topListKey = "app_truyen_list_top";

    // key preference
    public static String appPreferenceName = "manga_comic_app_pref";
    public static String languagePrefKey = "language_pref";
    public static String languagePrefIndexKey = "language_pref_index";
    public static String sortTypeKey = "pref_sort_type";
    public static String settingKey = "setting";
    public static String fullAdsListKey = "full ads list";
    public static String fullAdsListIdKey = "full ads list id";
    public static String fullAdsListFbKey = "full ads list fb";
    public static String bannerListKey = "banner list";
    public static String bannerListIdKey = "banner list id";
    public static String resumeListTimeKey = "resume list time";
    public static String fullAdsCoreKey = "full ads core";
    public static String fullAdsCoreFbKey = "full ads core fb";
    public static String fullAdsCoreIdKey = "full ads core id";
    public static String bannerCoreKey = "banner core";
    public static String bannerCoreAdmobKey = "banner core admob";
    public static String bannerCoreFbKey = "banner core fb";
    public static String bannerCoreIdKey = "banner core id";
    public static String nativeCoreKey = "native core";
    public static String nativeCoreFbKey = "native core fb";
    public static String nativeCoreIdKey = "native core id";
    public static String nativeCoreFirstPositionKey = "native core first position";
    public static String nativeCoreTimeoutKey = "native core timeout";
    public static String numPageCoreKey = "num page core";
    public static String numChapCoreKey = "num chap core";
    public static String fullCoreDelayKey = "full core delay";
    public static String downloadEnableKey = "download enable";
    public static String galleryKey = "gallery";
    public static String enableAddNewKey = "enable add new";
    public static String enableViewpagerItemKey = "enable viewpager item";

    public static String dataVersionKey = "DataVersion";
    public static String forceUpdateMinVersionKey = "ForceUpdateMinVersion";
    public static String urlAppKey = "UrlApp";
    public static String topVnKey = "TopVn";
    public static String topEnKey = "TopEn";


    /**
     * Each language carries a fixed numeric code, VI = 1 and EN = 2, which getCode returns.
     */
    public enum LanguageType {
        VI(1),
        EN(2);

        int code;
        LanguageType(int code) {
            this.code = code;
        }
        public int getCode() {
            return this.code;
        }
    }

    /**
     * Starts as true, and only createDirectory sets it to false. Nothing in this class sets it
     * back to true.
     */
    static boolean directoryOk = true;

    /**
     * NFD splits a letter such as "ệ" into "e" plus combining marks, and the regex then removes
     * the marks, so "Truyện" becomes "Truyen". NFD does not decompose Đ (U+0110) or đ (U+0111), so
     * they are replaced with D and d explicitly.
     */
    public static String removeAccents(String str) {
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        str = Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(str).replaceAll("");
        str = str.replaceAll("\u0110", "D");
        str = str.replaceAll("\u0111", "d");
        return str;
    }

    public static int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values. For
        // example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
        return (int) (dipValue * metrics.density + 0.5f);
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so the null check makes
     * this return false in that case. It also returns false when a network exists but is not
     * connected. The call needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public static void createDirectory (String path) {
        try {
            File dir = new File(path);
            // tao thu muc tren may
            if (!dir.exists()) {
                // mkdir creates only the last path element, and its boolean result is ignored. So
                // directoryOk changes only when something throws, such as a SecurityException, and
                // not when mkdir returns false.
                dir.mkdir();
            }
        } catch (Throwable e) {
            directoryOk = false;
        }
    }

    /**
     * Copies the raw resource in 1024-byte chunks and replaces any file already at target_path.
     * Both streams are closed even if a read or write throws, and the raw one also when the target
     * cannot be opened.
     */
    public static void copyRawResource(Context context, int raw_id, String target_path) throws IOException {
        InputStream in = context.getResources().openRawResource(raw_id);
        FileOutputStream out = null;

        byte[] buff = new byte[1024];
        int read = 0;

        try {
            out = new FileOutputStream(target_path);
            // read returns -1 at end of stream. It would return 0 only for a zero-length buffer,
            // so the > 0 test ends the loop exactly at the end of the resource.
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dp A value in dp (Device independent pixels) unit which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int toDensityPixels(int dp) {
        // This uses the system display metrics, so it needs no Context. It truncates instead of
        // rounding: 3 dp at density 1.5 gives 4 here, but 5 from dipToPixels.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }
}
