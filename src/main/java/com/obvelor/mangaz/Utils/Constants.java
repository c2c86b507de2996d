/*
 * Holds static, non-final settings that any class can read or reassign: remote JSON locations, a
 * cache lifetime, ad placement identifiers, the ad refresh interval, a house ad name and two batch
 * sizes.
 */
package com.obvelor.mangaz.Utils;

public class Constants {
    public static String bfJsonUrl = "http://res-host.example/res/bf.json";
    public static String mangaAdsJsonUrl = "http://res-host.example/res/MangaAds.json";
    public static String appConfigJsonUrl = "https://files.example/s/manga_config.json?dl=1";
    public static String mangaDataJsonUrl = "https://files.example/s/data_official.json?dl=1";

    // 7 days in milliseconds
    public static long cacheDuration = 7 * 24 * 60 * 60 * 1000;
    public static String ringtoneSearchUrl = "http://search-host.example/nhacchuong/search.php?q=";

    public static String facebookBannerId = "YOUR_PLACEMENT_ID_1";
    public static String facebookInterstitialId = "YOUR_PLACEMENT_ID_2";

    /**
     * The value is in seconds, unlike cacheDuration, which is in milliseconds.
     */
    public static long adRefreshSeconds = 30;
    public static String houseAdBannerName = "iPhoneHouseAdBanner";


    /**
     * Two batch sizes, 5 and 10. Because the fields are not final, code elsewhere can change them
     * at runtime.
     */
    public static int smallBatchSize = 5;
    public static int largeBatchSize = 10;
}
