/*
 * Decides whether the HTTP client re-sends a request after an IOException, using a retry cap, two
 * static exception-class sets matched by subclass, and whether the context still holds the
 * request. Before answering yes it blocks the calling thread for a fixed interval, which spaces
 * out attempts.
 */
package app.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.protocol.HttpContext;

class HttpRetryHandler implements HttpRequestRetryHandler {

    /**
     * Classes listed here win over the non-retryable list: an exception matching both sets is
     * still retried.
     */
    private static final HashSet<Class<?>> retryableExceptions = new HashSet<>();
    private static final HashSet<Class<?>> nonRetryableExceptions = new HashSet<>();
    private final int maxRetries;
    private final int retryIntervalMillis;

    static {
        retryableExceptions.add(NoHttpResponseException.class);
        retryableExceptions.add(UnknownHostException.class);
        retryableExceptions.add(SocketException.class);
        nonRetryableExceptions.add(InterruptedIOException.class);
        nonRetryableExceptions.add(SSLException.class);
    }

    public HttpRetryHandler(int maxRetries, int retryIntervalMillis) {
        this.maxRetries = maxRetries;
        this.retryIntervalMillis = retryIntervalMillis;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {

        Boolean sentAttribute = (Boolean) context.getAttribute("http.request_sent");
        boolean sent = (sentAttribute != null && sentAttribute);

        boolean retry = true;

        // Exceptions in neither set are retried by default. With maxRetries 3, failures at
        // executionCount 1 to 3 are retried and the one at 4 is not; a SocketTimeoutException,
        // being an InterruptedIOException, stops at once.
        if (executionCount > maxRetries ||
                (!matchesAnyClass(retryableExceptions, exception) && matchesAnyClass(nonRetryableExceptions, exception))) {
            retry = false;
        }

        // With no request in the context this returns false straight away, skipping both the sleep
        // and the stack trace.
        if (retry && ((HttpUriRequest)
                context.getAttribute("http.request")) == null) {
            return false;
        }

        if (retry) {
            SystemClock.sleep(retryIntervalMillis);
        } else {
            exception.printStackTrace();
        }
        return retry;

    }

    /**
     * Uses isInstance, so a subclass of any listed class also matches; an empty set matches
     * nothing.
     */
    protected boolean matchesAnyClass(HashSet<Class<?>> classes, Throwable x) {
        for (Class<?> cls : classes) {
            if (cls.isInstance(x)) {
                return true;
            }
        }
        return false;
    }

}
