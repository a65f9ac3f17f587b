/*
 * Runs a method, found by name through reflection, on a fresh thread and waits for it up to a time
 * limit. If the call is still running when the wait ends, the result is marked timed out and the
 * thread is interrupted. The whole call is then started again on a new thread, up to retryCount
 * more times. Reflection failures are stored in the returned ExecutionResult rather than thrown.
 */
package pl.prinodex.cpgo.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Klasa wykonująca wywołania metod obiektów/klas w odrębnym, kontrolowanym wątku.
 * Umożliwia wykonywanie wywołań (retry) i ustawianie czasu oczekiwania na odpowiedź
 * (timeout).
 */
public class SafeExecutor {

  /**
   * With the defaults, a call that hangs blocks the caller for about 4 seconds in total: two
   * attempts of 2 seconds each.
   */
  private int timeoutMillis = 2000;
  private int retryCount = 1;

  // -------------------------------------------------------------------------
  // PUBLIC
  // -------------------------------------------------------------------------

  /**
   * Public API
   */
  public ExecutionResult executeStatic(Class<?> targetClass, String methodName, Object ...args) {
    // cnt counts attempts, and the loop repeats while cnt is at most retryCount, so retryCount 1
    // allows two attempts. A success that came after a timeout is logged with the attempt count.
    int cnt = 0;
    ExecutionResult retval;
    do {
      retval = startInvocation(targetClass, null, methodName, args);
      cnt++;
    } while (retval.timedOut && cnt <= retryCount);

    if (!retval.timedOut && cnt > 1)
      AppUtils.logError("deadlock_safe_execute_retry_success", new Exception("retries: " + cnt));
    return retval;
  }

  public ExecutionResult executeInstance(Object targetObj, String methodName, Object ...args) {
    int cnt = 0;
    ExecutionResult retval;
    do {
      // The method is looked up on the runtime class of targetObj, not on a declared type.
      retval = startInvocation(null, targetObj, methodName, args);
      cnt++;
    } while (retval.timedOut && cnt <= retryCount);

    if (!retval.timedOut && cnt > 1)
      AppUtils.logError("deadlock_safe_execute_retry_success", new Exception("retries: " + cnt));
    return retval;
  }

  private ExecutionResult startInvocation(Class<?> targetClass, Object targetObj, String methodName, Object ...args) {
    ExecutionResult retval = new ExecutionResult();
    InvocationThread thread = new InvocationThread(retval, targetClass, targetObj, methodName, args);
    thread.start();

    try {
      // Returns when the thread finishes or the wait ends. An interrupt of the waiting thread is
      // ignored and falls through to the isAlive check.
      thread.join(timeoutMillis);
    } catch (InterruptedException e) {}

    if (thread.isAlive()) {
      retval.timedOut = true;
      // Interrupting only asks the thread to stop. A method that ignores it keeps running, and it
      // can still write into this abandoned result later.
      thread.interrupt();
    }
    return retval;
  }

  public void setTimeoutMillis(int millis) {
    this.timeoutMillis = millis;
  }

  public void setRetryCount(int count) {
    this.retryCount = count;
  }

  // -------------------------------------------------------------------------
  // INNERCLASS
  // -------------------------------------------------------------------------

  /**
   * Wątek wykonujący właściwe wywołanie.
   */
  private class InvocationThread extends Thread {
    private ExecutionResult result;
    private Class<?> targetClass;
    private Object target;
    private String methodName;
    private Object[] args;

    /**
     * Throws RuntimeException unless exactly one of target and targetClass is given and methodName
     * is not null. Because startInvocation builds the thread, this exception escapes executeStatic
     * and executeInstance.
     */
    public InvocationThread(ExecutionResult result, Class<?> targetClass, Object target, String methodName, Object ...args) {
      super();
      // exactly one of target and targetClass must be given
      if (!((target == null) ^ (targetClass == null)) || methodName == null)
        throw new RuntimeException();

      this.result = result;
      this.targetClass = targetClass;
      this.target = target;
      this.methodName = methodName;
      this.args = args;
    }

    @Override
    public void run() {
      // Parameter types are each argument's exact runtime class, so getMethod finds only public
      // methods declared with those exact types. An Integer argument does not match an int or
      // Number parameter, and a null argument leaves its slot null. A null args array is treated
      // as no parameters.
      Class<?>[] paramTypes = null;
      if (args != null) {
        paramTypes = new Class<?>[args.length];
        for (int i = 0; i < paramTypes.length; i++)
          if (args[i] != null)
            paramTypes[i] = args[i].getClass();
      }

      Method method;
      try {
        if (target == null)
          method = targetClass.getMethod(methodName, paramTypes);
        else
          method = target.getClass().getMethod(methodName, paramTypes);

        // For static calls the target is null, which invoke accepts for static methods. An
        // exception thrown by the method arrives wrapped in InvocationTargetException, and
        // getCause holds the original.
        result.value = method.invoke(target, args);
      } catch (NoSuchMethodException e1) {
        result.error = e1;
      } catch (IllegalAccessException e2) {
        result.error = e2;
      } catch (IllegalArgumentException e3) {
        result.error = e3;
      } catch (InvocationTargetException e4) {
        result.error = e4;
      }
    }
  }

  /**
   * Klasa opisująca rezultat wykonania wywołania metody obiektu/klasy.
   */
  public class ExecutionResult {
    /**
     * Stays null for void methods, on error and on timeout, so check timedOut and error before
     * reading it.
     */
    public Object value;
    public Exception error;
    /**
     * The returned result belongs to the last attempt, so true means every attempt timed out.
     */
    public boolean timedOut;
  }
}
