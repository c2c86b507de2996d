/*
 * Builds OkHttp clients that share one HTTP response cache in the app's internal cache folder
 * under network_cache.
 */
package com.obvelor.mangaz.control.activity.core.loader.http;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class CachingHttpClients {
    public final OkHttpClient client;
    private final OkHttpClient cachedClient;
    private Context context;
    private File cacheDir;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private long cacheSize = 5 * 1024 * 1024;

    public CachingHttpClients(Context context) {
        this.context = context;
        this.cacheDir = new File(context.getCacheDir(), "network_cache");
        this.client = new OkHttpClient.Builder()
                .cache(new Cache(cacheDir, cacheSize))
                .build();
        this.cachedClient = client.newBuilder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request())
                                .newBuilder()
                                .removeHeader("Pragma")
                                .header("Cache-Control", "max-age=600")
                                .build();
                    }
                })
                .build();
    }
}
