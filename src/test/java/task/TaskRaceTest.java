/*
 * Checks that TaskRace.race settles as soon as either of two tasks settles, with that task's
 * result or exception, and that a cancelled task does not settle it. The race is cancelled only
 * when both tasks are cancelled. Each task comes from a TaskCompletionSource tied to its own
 * CancellationTokenSource, so a test can finish or cancel either side from outside.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRaceTest {
    private final CancellationTokenSource tokenA = new CancellationTokenSource();
    private final CancellationTokenSource tokenB = new CancellationTokenSource();
    /**
     * Building the source on the token makes cancelling the token cancel this task.
     */
    private final TaskCompletionSource<String> a = new TaskCompletionSource<>(tokenA.getToken());
    private final TaskCompletionSource<String> b = new TaskCompletionSource<>(tokenB.getToken());
    /**
     * JUnit makes a new instance for each test, so every test starts with two unsettled tasks and
     * a fresh race.
     */
    private final Task<String> race = TaskRace.race(a.getTask(), b.getTask());

    @Test
    public void firstResultWins() {
        a.setResult("a");
        b.setResult("b");
        // b's later result does not replace the winner.
        assertEquals("a", race.getResult());
    }

    @Test
    public void firstFailureWins() {
        IllegalStateException failure = new IllegalStateException();
        b.setException(failure);
        a.setResult("a");
        // b failed first, so its exception stands even though a then succeeds.
        assertSame(failure, race.getException());
    }

    @Test
    public void oneCancellationLeavesTheOtherOutcome() {
        tokenA.cancel();
        // Runs the posted cancellation, so the check below sees the race after a's cancellation
        // has reached it.
        idle();
        assertFalse(race.isComplete());
        b.setResult("b");
        assertEquals("b", race.getResult());
    }

    @Test
    public void cancelledOnlyWhenBothAreCancelled() {
        tokenA.cancel();
        idle();
        assertFalse(race.isComplete());
        tokenB.cancel();
        idle();
        // Only once both sides are cancelled does the race end as cancelled rather than failed or
        // unfinished.
        assertTrue(race.isCanceled());
    }

    /** Cancellation is delivered on the main thread. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
