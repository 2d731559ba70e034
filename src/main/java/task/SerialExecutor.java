package task;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * An {@link Executor} backed by a delegate {@link ExecutorService}. Work submitted through
 * {@link #submit} or {@link #submitCallable} is chained so that each submission starts only after
 * the previous one has completed, whether it succeeded or not.
 */
public class SerialExecutor implements Executor {
  private final ExecutorService delegate;
  /**
   * Reading and replacing lastTask under one lock keeps two submissions from chaining onto the
   * same predecessor.
   */
  private final Object lock = new Object();

  // Guarded by lock.
  private Task<?> lastTask = Tasks.forResult(null);

  /** Creates an executor running delegate tasks on the given {@code delegate}. */
  SerialExecutor(ExecutorService delegate) {
    this.delegate = delegate;
  }

  /** Returns the underlying {@link ExecutorService} where delegate tasks are actually run. */
  public ExecutorService getDelegate() {
    return delegate;
  }

  /**
   * Runs the given {@code command} directly on the delegate, without waiting for submitted work.
   */
  @Override
  public void execute(Runnable command) {
    // This bypasses the chain, so the command may run alongside submitted work.
    delegate.execute(command);
  }

  /** Invokes the given {@code command} once all previously submitted commands have completed. */
  @SuppressWarnings("CheckReturnValue")
  public Task<Void> submit(Runnable command) {
    synchronized (lock) {
      // continueWithTask runs whatever the previous outcome was, so one failed submission does not
      // block later ones.
      Task<Void> typedLastTask =
          lastTask.continueWithTask(delegate, task -> runAndReturn(command, task));
      lastTask = typedLastTask;
      return typedLastTask;
    }
  }

  /** Invokes the given {@code callable} once all previously submitted commands have completed. */
  @SuppressWarnings("CheckReturnValue")
  public <T> Task<T> submitCallable(Callable<Task<T>> callable) {
    synchronized (lock) {
      Task<T> typedLastTask =
          lastTask.continueWithTask(delegate, task -> callAndReturn(callable, task));
      lastTask = typedLastTask;
      return typedLastTask;
    }
  }

  /**
   * Runs {@code runnable} and ignores the outcome of the prior {@code task} in the task chain.
   */
  private static Task<Void> runAndReturn(Runnable runnable, Task<?> task) throws Exception {
    // An exception here fails only this submission's task.
    runnable.run();
    return Tasks.forResult(null);
  }

  /**
   * Calls the {@code callable} method and returns its result. However, the returned result will not
   * include any dependency on the prior {@code task} -- that prior task is simply part of a
   * serialized execution of tasks where all that matters is that each task completes before the
   * next task is started.
   */
  private static <T> Task<T> callAndReturn(Callable<Task<T>> callable, Task<?> task)
      throws Exception {
    // The chain waits for the returned Task to finish, not just for call() to return.
    return callable.call();
  }
}
