/*
 * Wraps an OkHttp response body so that reading it reports a running byte count to a
 * ProgressListener. The content type and length are taken from the wrapped body. Reads go through
 * a buffered ForwardingSource that adds each chunk's size to a total and calls the listener after
 * every read. The read that hits end of stream is reported with the done flag set.
 */
package com.obvelor.mangaz.control.activity.core.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private BufferedSource bufferedSource;
    private ResponseBody originalBody;
    private ProgressListener progressListener;

    public ProgressResponseBody(ResponseBody originalBody, ProgressListener listener) {
        this.originalBody = originalBody;
        progressListener = listener;
        // The counting source is built once here, so source() always returns the same wrapped stream.
        bufferedSource = Okio.buffer(wrapSource(originalBody.source()));
    }

    @Override
    public MediaType contentType() {
        return originalBody.contentType();
    }

    @Override
    public long contentLength() {
        return originalBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            // Running total for this stream, shared by all reads; a read that returns -1 adds
            // nothing to it.
            long bytesRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {

                // Returns -1 if no more bytes available (EOF).
                long count = super.read(sink, byteCount);

                // Increment the total bytes read
                bytesRead += (count != -1) ? count : 0;
                // The max value is the wrapped body's contentLength(), which OkHttp gives as -1
                // when the length is unknown. For example, reads of 8192 and 100 bytes followed by
                // EOF report (8192, false), (8292, false) and then (8292, true).
                if (progressListener != null) {
                    // Send progress to the listener
                    progressListener.onProgress(bytesRead, originalBody.contentLength(), count == -1);
                }
                return count;
            }
        };
    }
}
