/*
 * Builds GET requests for a link, falling back to an empty header set and a ten-minute max-age
 * cache directive when the caller passes null for either.
 */
package com.obvelor.mangaz.control.activity.core.loader.http;

import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Request;

public class RequestFactory {
    private final CacheControl cacheControl = new CacheControl.Builder()
            .maxAge(10, TimeUnit.MINUTES)
            .build();
    private final Headers defaultHeaders = new Headers.Builder().build();
    private final FormBody emptyFormBody = new FormBody.Builder().build();

    public Request create(final String link, final Headers headers, final CacheControl cacheControl) {
        Headers actualHeaders = (headers != null) ? headers : this.defaultHeaders;
        // The parameter shadows the field, so the ten-minute default is reached through
        // this.cacheControl.
        CacheControl actualCacheControl = (cacheControl != null) ? cacheControl : this.cacheControl;
        Request.Builder requestBuilder = new Request.Builder()
                .url(link)
                .headers(actualHeaders)
                .cacheControl(actualCacheControl);
        return requestBuilder.build();
    }
}
