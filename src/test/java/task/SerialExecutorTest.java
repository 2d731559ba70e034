/*
 * Checks that the serial executor runs its submissions one at a time on a four-thread pool. It
 * checks that a failure reaches only its own task while the chain continues, that a callable's
 * returned task holds back everything after it until it completes, and that execute runs work at
 * once, outside the chain.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialExecutorTest {
    /**
     * With four threads free, the order the test sees can come only from the serial wrapper.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final SerialExecutor serial = new SerialExecutor(pool);
    /**
     * Steps append from pool threads, so the list must accept writes from several threads.
     */
    private final List<String> order = new CopyOnWriteArrayList<>();

    @After
    public void stopPool() {
        // shutdownNow interrupts sleeping steps, and each step restores the interrupt flag before
        // appending its name.
        pool.shutdownNow();
    }

    private Runnable step(String name, long sleepMs) {
        return () -> {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            order.add(name);
        };
    }

    private static void waitFor(Task<?> task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Running the listener on the thread that completes the task lets the latch open without
        // relying on the main looper.
        task.addOnCompleteListener(Runnable::run, t -> done.countDown());
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void submissionsRunOneAfterAnotherAndAFailureDoesNotStopTheChain() throws Exception {
        // The slow step sleeps 150 ms, yet the two later submissions still run after it.
        serial.submit(step("slow", 150));
        Task<Void> failing = serial.submit(() -> {
            order.add("fails");
            throw new IllegalStateException();
        });
        Task<Void> last = serial.submit(step("fast", 0));
        waitFor(last);
        assertEquals(List.of("slow", "fails", "fast"), order);
        // The exception is kept on the failing task alone, and the next task still succeeds.
        assertTrue(failing.getException() instanceof IllegalStateException);
        assertTrue(last.isSuccessful());
    }

    @Test
    public void aCallableHoldsTheChainUntilItsTaskCompletesWhileExecuteBypassesIt() throws Exception {
        TaskCompletionSource<String> pending = new TaskCompletionSource<>();
        Task<String> called = serial.submitCallable(() -> pending.getTask());
        Task<Void> next = serial.submit(step("next", 0));
        CountDownLatch bypass = new CountDownLatch(1);
        // execute does not wait behind the pending callable.
        serial.execute(bypass::countDown);
        assertTrue(bypass.await(5, TimeUnit.SECONDS));
        // The 100 ms pause would be enough for "next" to run if the pending task were not holding
        // the chain.
        Thread.sleep(100);
        assertTrue(order.isEmpty());
        // Completing the pending task releases "next" and gives the callable's task the result
        // "done".
        pending.setResult("done");
        waitFor(next);
        assertEquals("done", called.getResult());
        assertEquals(List.of("next"), order);
    }
}
