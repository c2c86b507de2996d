/*
 * A plain value for one comment on a manga: the manga it belongs to, the text, and the writer's
 * name and photo URL. Only the four-argument constructor sets the fields, and they are read
 * through getters; there are no setters.
 */
package com.obvelor.mangaz.model.object.user;

/**
 * One comment on a manga. The no-argument constructor leaves every field null, for reading a
 * stored comment back.
 */
public class Comment {

    private String mangaId;
    private String text;
    private String name;
    private String photoUrl;

    public Comment() {
    }

    /**
     * photoUrl may be null when the writer has no photo.
     */
    public Comment(String mangaId, String text, String name, String photoUrl) {
        this.mangaId = mangaId;
        this.text = text;
        this.name = name;
        this.photoUrl = photoUrl;
    }

    public String getMangaId() {
        return mangaId;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
