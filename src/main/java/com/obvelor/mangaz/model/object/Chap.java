/*
 * Holds one chapter's data: its own id, the id of its manga, a link type number, a title, a link,
 * read and downloaded flags and a publish time string. It is Serializable, and the read and
 * downloaded flags can also be read as 1 or 0 integers.
 */
package com.obvelor.mangaz.model.object;

import java.io.Serializable;

public class Chap implements Serializable {

    private long id;
    private long id_manga;
    private String titleChap;
    private String link;
    private int manga_link_type;
    private boolean isReaded;
    private boolean isDownloaded;
    private String time_published;

    /**
     * Marks the chapter as not downloaded; use the eight-argument constructor to set that flag.
     */
    public Chap(long id, long id_manga, int manga_link_type, String titleChap, String link, boolean isReaded, String timePublished) {
        this.id = id;
        this.id_manga = id_manga;
        this.titleChap = titleChap;
        this.link = link;
        this.manga_link_type = manga_link_type;
        this.isReaded = isReaded;

        this.isDownloaded = false;

        this.time_published = timePublished;
    }

    public Chap(long id, long id_manga, int manga_link_type, String titleChap, String link, boolean isReaded, boolean isDownloaded, String timePublished) {
        this.id = id;
        this.id_manga = id_manga;
        this.titleChap = titleChap;
        this.link = link;
        this.manga_link_type = manga_link_type;
        this.isReaded = isReaded;

        this.isDownloaded = isDownloaded;

        this.time_published = timePublished;
    }

    public long getId() {
        return id;
    }

    /**
     * Apart from the id and the two flags, every field is fixed once constructed, since no other
     * setters exist.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getTitleChap() {
        return titleChap;
    }

    public long getIdManga() {
        return id_manga;
    }

    public String getLink() {
        return link;
    }

    public int getMangaLinkType() {
        return manga_link_type;
    }

    public boolean isReaded() {
        return isReaded;
    }

    /**
     * Returns the read flag as an int, 1 for true and 0 for false; for example, a read chapter
     * gives 1.
     */
    public int getReadedValue() {
        return (isReaded ? 1 : 0);
    }

    public void setReaded(boolean isReaded) {
        this.isReaded = isReaded;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    /**
     * Uses the same 1 or 0 mapping as getReadedValue, applied to the downloaded flag.
     */
    public int getDownloadedValue() {
        return (isDownloaded ? 1 : 0);
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public String getTimePublished() {
        return time_published;
    }
}
