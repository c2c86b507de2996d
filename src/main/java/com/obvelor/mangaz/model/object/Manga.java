/*
 * Holds one manga's catalog data and builds it from either a database Cursor row or a JSON object,
 * with both constructors passing their values to populate. It keeps a main link, two backup links
 * and a link type that picks which one getCurrentLink returns. Boolean fields are read from 1 or 0
 * integers and handed back as 1 or 0 by the get...Value methods, the same form the Cursor
 * constructor reads. An accent-stripped copy of the title is made with Utils.removeAccents at
 * construction.
 */
package com.obvelor.mangaz.model.object;

import android.database.Cursor;

import com.obvelor.mangaz.Utils.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class Manga implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized Manga objects readable as long as the
     * fields stay compatible.
     */
    static final long serialVersionUID = 20160408L;
    private long id;
    private String title;
    private String language;
    private String link;
    private String link_dp_1;
    private String link_dp_2;
    private int link_type; // 0 ~ link, 1 ~ link_dp_1, 2 ~ link_dp_2
    private String img_path;
    private boolean recent;
    private boolean isTop;


    private String notice;
    private boolean favorite;
    private String author;
    private String type;
    private String title_unsign;
    /**
     * JSON keys read by the JSONObject constructor; they must match the keys in the incoming data
     * exactly, spaces included.
     */
    private final String TAG_COMIC = "comic";
    private final String TAG_VERSION = "version";
    private final String TAG_DATA = "data";
    private final String TAG_ID = "id";
    private final String TAG_NAME = "name";
    private final String TAG_LANGUAGE = "language";
    private final String TAG_LINK = "link";
    private final String TAG_LINK_DP_1 = "link du phong 1";
    private final String TAG_LINK_DP_2 = "link du phong 2";
    private final String TAG_IMG_PATH = "img path";
    private final String TAG_ISTOP = "top";
    private final String TAG_NOTICE = "notice";
    private final String TAG_AUTHOR = "author";
    private final String TAG_TYPE = "type";

    /**
     * Reads each value by column name from the cursor's current row, so the cursor must already be
     * positioned on a row. Any integer other than 1 in top, favorite or recent reads as false.
     */
    public Manga(Cursor cursor) {
        long mID = cursor.getLong(cursor.getColumnIndex("_id"));
        String mTitle = cursor.getString(cursor.getColumnIndex("title"));
        String mLang = cursor.getString(cursor.getColumnIndex("language"));
        String mLink = cursor.getString(cursor.getColumnIndex("mangalink"));
        String mLinkDp_1 = cursor.getString(cursor.getColumnIndex("mangalink_dp_1"));
        String mLinkDp_2 = cursor.getString(cursor.getColumnIndex("mangalink_dp_2"));
        int mLinkType = cursor.getInt(cursor.getColumnIndex("mangalink_type"));
        String mImgPath = cursor.getString(cursor.getColumnIndex("imgpath"));
        boolean mTop = (cursor.getInt(cursor.getColumnIndex("top")) == 1);
        String mNotice = cursor.getString(cursor.getColumnIndex("notice"));
        String mAuthor = cursor.getString(cursor.getColumnIndex("author"));
        String mType = cursor.getString(cursor.getColumnIndex("type"));
        boolean mFavorite = (cursor.getInt(cursor.getColumnIndex("favorite")) == 1);
        boolean mRecent = (cursor.getInt(cursor.getColumnIndex("recent")) == 1);


        populate(mID, mTitle, mLang, mLink, mLinkDp_1, mLinkDp_2, mLinkType, mImgPath, mTop, mNotice, mFavorite,
                mRecent, mAuthor, mType,
                Utils.removeAccents(mTitle));
    }

    /**
     * Parses id and top with Integer.parseInt, so a missing or non-numeric value for either throws
     * NumberFormatException.
     */
    public Manga(JSONObject jsonObj_manga) {
        long mID = Integer.parseInt(jsonObj_manga.optString(TAG_ID));
        String mTitle = jsonObj_manga.optString(TAG_NAME);
        String mLang = jsonObj_manga.optString(TAG_LANGUAGE);
        String mLink = jsonObj_manga.optString(TAG_LINK);
        String mLinkDp_1 = jsonObj_manga.optString(TAG_LINK_DP_1);
        String mLinkDp_2 = jsonObj_manga.optString(TAG_LINK_DP_2);
        String mImgPath = jsonObj_manga.optString(TAG_IMG_PATH);
        boolean mTop = Integer.parseInt(jsonObj_manga.optString(TAG_ISTOP)) == 1;
        String mNotice = jsonObj_manga.optString(TAG_NOTICE);
        String mAuthor = jsonObj_manga.optString(TAG_AUTHOR);
        String mType = jsonObj_manga.optString(TAG_TYPE);

        // Picks the first link longer than 10 characters, checking link, then link_dp_1, then
        // link_dp_2. For example, a 5-character link and a 30-character link_dp_1 give type 1, and
        // if none is that long the type stays 0.
        int mLinkType = 0;
        if (mLink.length() > 10)
            mLinkType = 0;
        else if (mLinkDp_1.length() > 10)
            mLinkType = 1;
        else if (mLinkDp_2.length() > 10)
            mLinkType = 2;

        populate(mID, mTitle, mLang, mLink, mLinkDp_1, mLinkDp_2, mLinkType, mImgPath, mTop, mNotice, false, false,
                mAuthor, mType,
                Utils.removeAccents(mTitle));// value for favorite,recent is false
    }

    /**
     * Shared by both constructors, so every field is assigned in one place.
     */
    private void populate(long id, String title, String language, String link, String link_dp_1, String link_dp_2,
                          int link_type, String img_path, boolean isTop, String notice, boolean favorite, boolean recent,
                          String mAuthor, String mType,
                          String title_unsign) {
        this.id = id;
        this.title = title;
        this.language = language;
        this.link = link;
        this.link_dp_1 = link_dp_1;
        this.link_dp_2 = link_dp_2;
        this.link_type = link_type;
        this.img_path = img_path;
        this.isTop = isTop;
        this.notice = notice;
        this.favorite = favorite;
        this.recent = recent;

        this.author = mAuthor;
        this.type = mType;


        this.title_unsign = title_unsign;
    }

    public String getLanguage() {
        return language;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    /**
     * Returns the link that link_type selects; any type other than 1 or 2 falls back to the main
     * link, so a type of 7 returns link.
     */
    public String getCurrentLink() {
        String mLink = link;
        switch (link_type) {
            case 0: {
                mLink = link;
                break;
            }
            case 1: {
                mLink = link_dp_1;
                break;
            }
            case 2: {
                mLink = link_dp_2;
                break;
            }
        }
        return mLink;
    }

    public String getLinkDp1() {
        return link_dp_1;
    }

    public String getLinkDp2() {
        return link_dp_2;
    }

    public int getLinkType() {
        return link_type;
    }

    /**
     * There is no range check here, and an out-of-range value makes getCurrentLink return the main
     * link.
     */
    public void setLinkType(int linktype) {
        this.link_type = linktype;
    }

    public String getImgPath() {
        return img_path;
    }

    /**
     * Returns 1 or 0 for the top flag, matching the integer form the Cursor constructor reads.
     */
    public int getTopValue() {
        return (isTop ? 1 : 0);
    }

    public String getNotice() {
        return notice;
    }

    public int getFavoriteValue() {
        return (favorite ? 1 : 0);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getAuthor() {
        return author;
    }

    public String getType() {
        return type;
    }

    public String getTitleUnsign() {
        return title_unsign;
    }

    public boolean isRecent() {
        return recent;
    }

    public void setRecent(boolean recent) {
        this.recent = recent;
    }

    public int getRecentValue() {
        return (recent ? 1 : 0);
    }

}
