package com.obvelor.mangaz.control.activity.core.progress;

import okhttp3.aa;

import okio.c;
import okio.e;
import okio.g;
import okio.k;
import okio.q;

/**
 * Wraps another body so that every read of its source reports the running byte count to the
 * listener.
 */
public class ProgressResponseBody extends aa {

    private e bufferedSource;
    private aa originalBody;
    private ProgressListener progressListener;

    public ProgressResponseBody(aa originalBody, ProgressListener listener) {
        this.originalBody = originalBody;
        progressListener = listener;
        // The counting source is built once here, so b() always returns the same wrapped stream.
        bufferedSource = k.a(wrapSource(originalBody.b()));
    }

    @Override
    public long a() {
        return originalBody.a();
    }

    @Override
    public e b() {
        return bufferedSource;
    }

    private q wrapSource(q source) {
        return new g(source) {
            // This is the running total over all reads of this wrapped source, starting at zero.
            long bytesRead = 0;

            @Override
            public long a(c sink, long byteCount) {

                // Returns -1 if no more bytes available (EOF).
                long count = super.a(sink, byteCount);

                // Increment the total bytes read
                bytesRead += (count != -1) ? count : 0;
                // The listener is optional, and reads still pass through unchanged when it is
                // null.
                if (progressListener != null) {
                    // Send progress to the listener
                    progressListener.onProgress(bytesRead, originalBody.a(), count == -1);
                }
                return count;
            }
        };
    }
}
