package task;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link Task} racing utility methods.
 */
public final class TaskRace {
  /**
   * Continuations run on whichever thread completes the task, with no executor hop.
   */
  private static final Executor directExecutor = Runnable::run;

  /**
   * Returns a task which completes with the result or the exception of whichever of the given
   * tasks finishes first. The returned task is cancelled only when both given tasks are cancelled.
   */
  public static <T> Task<T> race(Task<T> task1, Task<T> task2) {
    CancellationTokenSource cancellationSource = new CancellationTokenSource();
    // The result task is tied to the token, so cancelling the source cancels the returned task.
    TaskCompletionSource<T> resultCompletionSource =
        new TaskCompletionSource<>(cancellationSource.getToken());
    // The first cancelled task only sets this flag. The second cancellation sees it already true
    // and cancels the result.
    AtomicBoolean isFirstTaskSet = new AtomicBoolean(false);

    Continuation<T, Task<Void>> propagateResult =
        task -> propagateResult(resultCompletionSource, isFirstTaskSet, cancellationSource, task);

    task1.continueWithTask(directExecutor, propagateResult);
    task2.continueWithTask(directExecutor, propagateResult);
    return resultCompletionSource.getTask();
  }

  @SuppressWarnings("CheckReturnValue")
  private static <T> Task<Void> propagateResult(
      TaskCompletionSource<T> resultCompletionSource,
      AtomicBoolean isFirstTaskSet,
      CancellationTokenSource cancellationSource,
      Task<T> task) throws Exception {
    // trySet calls return false once a result exists, so only the first outcome counts. If one
    // task is cancelled and the other succeeds or fails, the result takes the success or failure.
    if (task.isSuccessful()) {
      // There is a race and this is OK. We only need to set the first result.
      @SuppressWarnings("unused") // consuming returned value
          boolean unused = resultCompletionSource.trySetResult(task.getResult());
    } else if (task.getException() != null) {
      // There is a race and this is OK. We only need to set the first result.
      @SuppressWarnings("unused") // consuming returned value
          boolean unused = resultCompletionSource.trySetException(task.getException());
    } else if (isFirstTaskSet.getAndSet(true)) {
      // Both tasks were cancelled.
      cancellationSource.cancel();
    }
    return Tasks.forResult(null);
  }
}
