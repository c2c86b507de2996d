/*
 * Reads one ad entry from a JSON object, once, in the constructor. It keeps the four string values
 * for the getters, and nothing changes them afterwards.
 */
package com.obvelor.mangaz.view.item;

import org.json.JSONObject;

/**
 * One house ad from the ad info list: the app it promotes, the link opened on a tap, and its
 * banner image, found at getImageBaseUrl() + getImageName() + ".png".
 */
public class MangaItem {
    /**
     * These keys must match the ad list's JSON exactly, case included; otherwise the field is read
     * as missing.
     */
    private final String TAG_PACKAGE_NAME = "PackageName";
    private final String TAG_LINK = "Link";
    private final String TAG_IMAGE_NAME = "ImageName";
    private final String TAG_IMAGE_BASE_URL = "ImageBaseUrl";

    private String packageName;
    private String link;
    private String imageName;
    private String imageBaseUrl;

    /**
     * A null jsonObj_item throws a NullPointerException here.
     */
    public MangaItem(JSONObject jsonObj_item) {
        // optString returns an empty string for a missing key.
        packageName = jsonObj_item.optString(TAG_PACKAGE_NAME);
        link = jsonObj_item.optString(TAG_LINK);
        imageName = jsonObj_item.optString(TAG_IMAGE_NAME);
        imageBaseUrl = jsonObj_item.optString(TAG_IMAGE_BASE_URL);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLink() {
        return link;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageBaseUrl() {
        return imageBaseUrl;
    }
}
