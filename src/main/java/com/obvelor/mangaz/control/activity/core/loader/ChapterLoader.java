/*
 * Loads chapter page images one at a time in the background. Callers queue images, and a repeating
 * RxJava pipeline on the io scheduler takes the best-ranked task. Each page then either resolves
 * to an existing offline file or is downloaded into the disk cache and pointed at the cached file.
 * Progress lives in integer statuses on the Image: 0 set by preload, 1 while resolving, 2 while
 * downloading, 3 once a file is ready, 4 or 5 on failure, and 6 on placeholders the pipeline
 * skips. Nothing runs until start; cancel disposes the pipeline and drops queued tasks, and
 * restart does both in that order.
 */
package com.obvelor.mangaz.control.activity.core.loader;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.loader.http.CachingHttpClients;
import com.obvelor.mangaz.control.activity.core.loader.http.RequestFactory;
import com.obvelor.mangaz.control.activity.core.progress.ProgressListener;
import com.obvelor.mangaz.control.activity.core.progress.ProgressResponseBody;
import com.obvelor.mangaz.model.object.Image;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.reactivestreams.Publisher;

public class ChapterLoader {
    /**
     * Ordered by PriorityImageTask, so normal tasks leave before preloads and equal priorities
     * leave first-in first-out.
     */
    private PriorityBlockingQueue<PriorityImageTask> queue;
    private CachingHttpClients httpClients;
    private Headers headers;
    private OkHttpClient client;
    private ImageDiskCache diskCache;
    private RequestFactory requestFactory;
    private Context context;
    private CompositeDisposable disposables;

    public ChapterLoader(Context mContext, ImageDiskCache cache) {
        this.context = mContext;
        this.queue = new PriorityBlockingQueue<>();
        this.diskCache = cache;
        this.httpClients = new CachingHttpClients(context);
        // The shared cache-enabled client; newCall derives a per-request copy from it.
        this.client = httpClients.client;

        requestFactory = new RequestFactory();
        // Every page request carries this fixed desktop-browser User-Agent through buildRequest.
        headers = new Headers.Builder()
                .add("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64)")
                .build();
        // Holds the running pipeline so cancel can dispose it.
        this.disposables = new CompositeDisposable();
    }

    /**
     * Each call subscribes a new pipeline and adds it to disposables; restart cancels first, so
     * only the new one keeps running.
     */
    public void start() {
        startPipeline();
    }

    public void restart() {
        cancel();
        start();
    }

    /**
     * Clearing the composite disposes the pipeline but leaves the composite usable for the next
     * start; queued tasks are discarded.
     */
    public void cancel() {
        disposables.clear();
        queue.clear();
    }

    /**
     * The status is not reset here, so the image is loaded only if its status is already 0;
     * otherwise the pipeline's filter drops it.
     */
    public void enqueue(Image image) {
        queue.offer(new PriorityImageTask(image, PriorityImageTask.TASK_NORMAL));
    }

    /**
     * Forces a page to load again at preload priority. Its status goes back to 0, and if it
     * already points at a file, that cached entry is evicted. Null images are ignored.
     */
    public void preload(Image image) {
        if (image != null) {
            image.setStatus(0);
            if (image.uri != null) {
                // The key is the uri's file name, e.g. a path ending in /abc.0 gives abc.0, which
                // ImageDiskCache.remove then cuts at the last dot to abc.
                String key = image.uri.getEncodedPath();
                int index = key.lastIndexOf("/");
                if (index != -1) {
                    key = key.substring(index + 1, key.length());
                }
                if (image.uri != null) {
                    diskCache.remove(key);
                }
                // Cleared so loadWithFallback fetches the page again instead of passing it on.
                image.uri = null;
            }
            queue.offer(new PriorityImageTask(image, PriorityImageTask.TASK_PRELOAD));
        }
    }

    private void startPipeline() {
        // defer re-runs this callable on each repeat, so each pass pulls exactly one task.
        disposables.add(Flowable.defer(new Callable<Publisher<Image>>() {
            @Override
            public Publisher<Image> call() {
                try {
                    // Blocks until the next task is queued
                    Image image = queue.take().image;
                    // A task without an image becomes a status-6 placeholder that the filter below
                    // drops, so later stages never see null.
                    if (image == null) {
                        image = new Image();
                        image.status = 6;
                    }
                    return Flowable.just(image);
                } catch (Exception e) {
                    e.printStackTrace();
                    Exceptions.throwIfFatal(e);
                    Image image = new Image();
                    image.status = 6;
                    return Flowable.just(image);
                }
            }
        }).filter(new Predicate<Image>() {
            @Override
            public boolean test(Image image) {
                // Only status-0 images are loaded; anything resolving, ready or failed is skipped.
                return image.status == 0;
            }
        }).concatMap(new Function<Image, Publisher<Image>>() {
            @Override
            public Publisher<Image> apply(Image image) {
                // concatMap waits for this Flowable to finish before repeat resubscribes the
                // deferred take, so pages load strictly one after another.
                return resolveImage(image);
            }
        }).repeat().subscribeOn(Schedulers.io()).subscribe(new Consumer<Image>() {
            @Override
            public void accept(Image image) {
                // Page-load errors are turned into statuses upstream, so this only logs each
                // finished image.
                Log.d("devlog", "call: " + image.getLink());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Interrupts are not printed; any error that reaches here ends this pipeline until
                // start runs again.
                if (!(throwable instanceof InterruptedException)) {
                    throwable.printStackTrace();
                }
            }
        }));
    }

    /**
     * Marks the image as resolving, then prefers an offline copy: an existing file at getOffLink
     * makes it ready (3) with no download.
     */
    private Flowable<Image> resolveImage(Image image) {
        if (image != null) {
            image.setStatus(1);
            if (image.getOffLink() != null && new File(image.getOffLink()).exists()) {
                image.setStatus(3);
                return Flowable.just(image);
            } else {
                return loadWithFallback(image);
            }
        }
        return null;
    }

    private Flowable<Image> loadWithFallback(final Image image) {
        // An image that still has a uri is passed on unchanged, status included; only a cleared
        // uri goes through the cache or the network.
        return image.uri != null
                ? Flowable.just(image)
                : Flowable.just(image)
                .flatMap(new Function<Image, Publisher<Image>>() {
                    @Override
                    public Publisher<Image> apply(Image image) throws Exception {
                        // contains hashes the link itself, so the same raw link serves contains,
                        // put and getFile.
                        if (!diskCache.contains(image.getLink())) {
                            // The network check runs only on a cache miss, so cached pages still
                            // load offline.
                            if (!Utils.isNetworkAvailable(context)) {
                                throw new Exception("No connection");
                            }
                            return fetchAndCache(image);
                        } else {
                            return Flowable.just(image);
                        }
                    }
                })
                .doOnNext(new Consumer<Image>() {
                    @Override
                    public void accept(Image image) {
                        Log.d("devlog", "page position = " + image.getId());
                        // Points the image at the cache file for its link, whether it was already
                        // cached or just written.
                        image.uri = Uri.fromFile(diskCache.getFile(image.getLink()));
                        image.setStatus(3);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // An exception without a message counts as "null".
                        String message = String.valueOf(throwable.getMessage());
                        Log.d("ChapterLoader", "OnError: " + message);
                        // Example: no network gives "No connection" and status 5, a failed disk
                        // write in ImageDiskCache.put gives "No source or fetching interrupted"
                        // and 5, while "HTTP error 404" from checkedResponse gives 4.
                        if (message.contains("No source or fetching interrupted") || message.contains("No connection")
                                || message.contains("Failed to connect")) {
                            image.setStatus(5);
                        } else {
                            image.setStatus(4);
                        }
                    }
                })
                .onErrorReturn(new Function<Throwable, Image>() {
                    @Override
                    public Image apply(Throwable throwable) {
                        // Returning the image ends this inner stream normally, so one failed page
                        // does not stop the pipeline.
                        return image;
                    }
                });
    }

    private Flowable<Image> fetchAndCache(final Image image) {
        // Status 2 is set when the download Flowable is built, before the request runs.
        image.setStatus(2);
        return fetchResponse(image)
                .doOnNext(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        Log.d("devlog", "putImageToCache: ");
                        // put writes the body into the cache and closes it; if it throws, the
                        // stream errors and the image is never marked ready.
                        diskCache.put(image.getLink(), response);
                    }
                })
                .map(new Function<Response, Image>() {
                    @Override
                    public Image apply(Response response) {
                        return image;
                    }
                });
    }

    private Flowable<Response> fetchResponse(Image image) {
        return checkedResponse(newCall(client, buildRequest(image), image));
    }

    /**
     * Passing null cache control makes RequestFactory apply its ten-minute max-age default.
     */
    public Request buildRequest(Image image) {
        return requestFactory.create(image.getLink(), headers, null);
    }

    private Call newCall(OkHttpClient client, Request request, final ProgressListener listener) {
        // The copy shares the client's connection pool and dispatcher; only this call skips the
        // HTTP cache and adds the progress interceptor.
        return client.newBuilder()
                .cache(null)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // As a network interceptor it sees only network responses, and it wraps
                        // the body in a ProgressResponseBody tied to the image passed as listener.
                        Response response = chain.proceed(chain.request());
                        return response.newBuilder()
                                .body(new ProgressResponseBody(response.body(), listener))
                                .build();
                    }
                })
                .build()
                .newCall(request);
    }

    private Flowable<Response> checkedResponse(Call call) {
        return toObservable(call)
                .doOnNext(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        // A non-success response is closed and fails the fetch, so nothing is
                        // cached for it.
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new Exception("HTTP error " + response.code());
                        }
                    }
                });
    }

    private Flowable<Response> toObservable(final Call call) {
        return Flowable.create(new FlowableOnSubscribe<Response>() {
            @Override
            public void subscribe(FlowableEmitter<Response> emitter) {
                try {
                    // execute blocks the subscribing io thread until the response headers arrive;
                    // the body is read later by ImageDiskCache.put.
                    Response response = call.execute();
                    // Once the subscriber has cancelled, neither the response nor an error is
                    // delivered.
                    if (!emitter.isCancelled()) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!emitter.isCancelled()) {
                        emitter.onError(e);
                    }
                }
            }
        }, BackpressureStrategy.BUFFER).doOnCancel(new Action() {
            @Override
            public void run() {
                // Cancelling downstream, as when the pipeline is disposed, aborts the in-flight
                // call.
                call.cancel();
            }
        });
    }
}
