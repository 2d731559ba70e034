/*
 * Exercises HttpRetryHandler built with 2 and 1500, reading Robolectric's SystemClock uptime
 * around calls to measure any wait. A retry is allowed while the execution count is within the
 * limit, and it costs one interval of sleep first. SSLHandshakeException and
 * SocketTimeoutException stop retrying while a plain IOException does not. A context without the
 * request refuses at once, without sleeping.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryHandlerTest {

    /**
     * The assertions read these as a limit of 2 retries and a 1500 ms interval.
     */
    private final HttpRetryHandler handler = new HttpRetryHandler(2, 1500);

    private static HttpContext withRequest() {
        HttpContext context = new BasicHttpContext();
        // The handler finds the request under the "http.request" attribute; the third test drops
        // it to see the refusal.
        context.setAttribute("http.request", new HttpGet("http://localhost/"));
        return context;
    }

    @Test
    public void retriesUpToMaxRetriesAndWaitsTheIntervalFirst() {
        long before = SystemClock.uptimeMillis();
        // A count of 2 equals the limit, so the retry is still allowed; the exact 1500 difference
        // shows the interval sleep is all that advanced the clock.
        assertTrue(handler.retryRequest(new NoHttpResponseException("dropped"), 2, withRequest()));
        assertEquals(1500, SystemClock.uptimeMillis() - before);
        // A count of 3 is past the limit of 2, so no retry.
        assertFalse(handler.retryRequest(new NoHttpResponseException("dropped"), 3, withRequest()));
    }

    @Test
    public void blacklistedTypesAndTheirSubclassesStopButUnlistedOnesRetry() {
        assertFalse(handler.retryRequest(new SSLHandshakeException("bad cert"), 1, withRequest()));
        assertFalse(handler.retryRequest(new SocketTimeoutException("slow"), 1, withRequest()));
        assertTrue(handler.retryRequest(new IOException("other"), 1, withRequest()));
    }

    @Test
    public void noRequestInTheContextMeansNoRetryAndNoWait() {
        long before = SystemClock.uptimeMillis();
        assertFalse(handler.retryRequest(new NoHttpResponseException("dropped"), 1, new BasicHttpContext()));
        // Zero elapsed time shows the missing request is refused before the interval sleep.
        assertEquals(0, SystemClock.uptimeMillis() - before);
    }
}
