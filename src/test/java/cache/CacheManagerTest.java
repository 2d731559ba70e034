/*
 * Exercises the static CacheManager in the application's cache directory, initialised before each
 * test with a limit of 1000. Asynchronous put and get report through callback objects. The await
 * helper alternates idling the main looper with short latch waits until the callback fires or five
 * seconds pass. The tests cover a string written and read back intact, a missing key reported as a
 * failure, delete, and eviction of the oldest-modified entry once three 400-character strings
 * exceed the limit.
 */
package cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Before
    public void setUp() {
        // The 1000 limit is what lets two 400-character entries fit while a third overflows in the
        // eviction test.
        CacheManager.init(RuntimeEnvironment.getApplication(), 1000);
    }

    @Test
    public void answerWrittenAsyncIsReadBackAsync() throws Exception {
        final String[] read = new String[1];
        final CountDownLatch written = new CountDownLatch(1);
        // The failure callback is left empty, so a failed write shows up only as await's timeout
        // assertion.
        CacheManager.putAsync("fantanews_feed", "{\"news\":[1,2]}", new CacheWriteCallback() {
            @Override
            public void onSuccess() {
                written.countDown();
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
        await(written);
        // contains is checked only after the write callback, because the entry need not exist
        // before it.
        assertTrue(CacheManager.contains("fantanews_feed"));
        final CountDownLatch got = new CountDownLatch(1);
        CacheManager.getAsync("fantanews_feed", String.class, new CacheReadCallback<String>() {
            @Override
            public void onSuccess(String value) {
                read[0] = value;
                got.countDown();
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
        await(got);
        assertEquals("{\"news\":[1,2]}", read[0]);
    }

    @Test
    public void missingKeyFailsAndDeleteRemoves() throws Exception {
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        // A key never written makes getAsync call onFailure; the test only requires some
        // exception.
        CacheManager.getAsync("expected", String.class, new CacheReadCallback<String>() {
            @Override
            public void onSuccess(String value) {
            }

            @Override
            public void onFailure(Exception e) {
                failure[0] = e;
                done.countDown();
            }
        });
        await(done);
        assertTrue(failure[0] != null);
        CacheManager.put("expected", "x");
        CacheManager.delete("expected");
        assertFalse(CacheManager.contains("expected"));
        // After delete, get returns null for the key rather than throwing.
        assertNull(CacheManager.get("expected", String.class));
    }

    @Test
    public void oldestEntriesGoWhenTheCacheIsFull() throws Exception {
        // A new char array holds 400 zero chars, and replace turns each into 'a'.
        String big = new String(new char[400]).replace('\0', 'a');
        CacheManager.put("live", big);
        // Backdating this file by a minute makes "live" clearly the oldest, since entries written
        // in the same moment may share a modification time.
        new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "cache_manager")
                .listFiles()[0].setLastModified(System.currentTimeMillis() - 60000);
        CacheManager.put("assists", big);
        // The third 400-character entry would bring the total to 1200, past 1000, so the oldest is
        // removed and the two newer ones stay.
        CacheManager.put("injuries", big);
        assertFalse(CacheManager.contains("live"));
        assertTrue(CacheManager.contains("assists"));
        assertTrue(CacheManager.contains("injuries"));
    }

    /** Lets the worker thread finish and the main looper deliver the callback. */
    private static void await(CountDownLatch latch) throws InterruptedException {
        // The five-second deadline stops a missing callback from hanging the test; the final
        // assertion then fails it.
        long end = System.currentTimeMillis() + 5000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each 10 ms wait gives the worker thread time between looper idles.
            latch.await(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, latch.getCount());
    }
}
