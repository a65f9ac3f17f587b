/*
 * Calls a method by reflection on a worker thread and waits at most timeoutMillis for it, retrying
 * after a timeout up to retryCount more times. invokeOnce starts an InvokeThread, which writes the
 * return value or a caught reflection exception into a shared InvokeResult. The caller then joins
 * the thread, marks timedOut if it is still alive and interrupts it. SystemInfo.exec relies on
 * this to bound Runtime.exec.
 */
package pl.prinodex.commonutils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TimeoutInvoker {
	private int timeoutMillis = 2000;
	private int retryCount = 1;
	
	public class InvokeResult {
		public Object value;
		public Exception error;
		public boolean timedOut;
	};
	
	private class InvokeThread extends Thread {
		private InvokeResult result;
		private Class<?> targetClass;
		private Object target;
		private String methodName;
		private Object[] args;
		
		public InvokeThread(InvokeResult result, Class<?> targetClass, Object target, String methodName, Object... args) {
			// exactly one of targetClass and target must be given
			if ((targetClass != null) ^ (target == null)) {
				throw new RuntimeException();
			}
			if (methodName == null) {
				throw new RuntimeException();
			}
		    this.result = result;
		    this.targetClass = targetClass;
		    this.target = target;
		    this.methodName = methodName;
		    this.args = args;
		}

		@Override
		public void run() {
			// Parameter types are the runtime classes of the arguments, so a null argument leaves
			// a null entry. getMethod only finds public methods whose declared types match
			// exactly; for example, a String argument matches exec(String).
			Class<?>[] paramTypes = null;
			if (args != null) {
				paramTypes = new Class[args.length];
				for (int i = 0; i < paramTypes.length; i ++) {
					if (args[i] != null) {
						paramTypes[i] = args[i].getClass();
					}
				}
			}
			try {
				if (target == null) {
					Method m = targetClass.getMethod(methodName, paramTypes);
					result.value = m.invoke(target, args);
				} else {
					Method m = target.getClass().getMethod(methodName, paramTypes);
					result.value = m.invoke(target, args);
				}
			} catch (NoSuchMethodException e) {
				result.error = e;
			} catch (IllegalAccessException e) {
				result.error = e;
			} catch (IllegalArgumentException e) {
				result.error = e;
			} catch (InvocationTargetException e) {
				result.error = e;
			}
		}
	}

	public TimeoutInvoker() {
	}

	public InvokeResult invokeStatic(Class<?> targetClass, String methodName, Object... args) {
		InvokeResult ret = null;
		int attempt = 0;
		do {
			ret = invokeOnce(targetClass, null, methodName, args);
			attempt ++;
		} while (ret.timedOut && attempt <= retryCount);
		return ret;
	}
	
	public InvokeResult invoke(Object target, String methodName, Object... args) {
		InvokeResult ret = null;
		int attempt = 0;
		do {
			ret = invokeOnce(null, target, methodName, args);
			attempt ++;
		} while (ret.timedOut && attempt <= retryCount);
		return ret;
	}
	
	private InvokeResult invokeOnce(Class<?> targetClass, Object target, String methodName, Object... args) {
		InvokeResult ret = new InvokeResult();
		InvokeThread invoke = new InvokeThread(ret, targetClass, target, methodName, args);
		invoke.start();
		try {
			invoke.join(timeoutMillis);
		} catch (InterruptedException e) {
			// ignore
		}
		// The interrupt only requests a stop; a thread that ignores it keeps running and may still
		// write into the returned result.
		if (invoke.isAlive()) {
			ret.timedOut = true;
			invoke.interrupt();
		}
		return ret;
	}
	
	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	};

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
}
