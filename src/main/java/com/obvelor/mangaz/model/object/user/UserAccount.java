/*
 * Holds a user's name, photo url, id and email as strings, with getters named after the
 * underscored fields. The empty constructor leaves all four fields null, and there are no setters.
 */
package com.obvelor.mangaz.model.object.user;

public class UserAccount {

    private String user_name;
    private String photo_url;
    private String user_id;
    private String user_email;

    public UserAccount() {
    }

    public UserAccount(String user_name, String photo_url, String user_id, String user_email) {
        this.user_name = user_name;
        this.photo_url = photo_url;
        this.user_id = user_id;
        this.user_email = user_email;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_email() {
        return user_email;
    }
}
