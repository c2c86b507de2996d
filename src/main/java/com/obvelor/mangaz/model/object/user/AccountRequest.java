/*
 * Bundles a user account with request, language and token strings and a timestamp typed as Object,
 * so any value type fits. The no-argument constructor leaves every field null, and the class
 * offers only getters.
 */
package com.obvelor.mangaz.model.object.user;

public class AccountRequest {
    private UserAccount account;
    private String request;
    private String language;
    private String token;
    private Object timestamp;

    public AccountRequest() {
    }

    public AccountRequest(UserAccount account, String request, String language, String token, Object timestamp) {
        this.account = account;
        this.request = request;
        this.language = language;
        this.token = token;
        this.timestamp = timestamp;
    }

    public UserAccount getAccount() {
        return account;
    }

    public String getRequest() {
        return request;
    }

    public String getLanguage() {
        return language;
    }

    public String getToken() {
        return token;
    }

    public Object getTimestamp() {
        return timestamp;
    }
}
