package jp.co.syrodex.secondscreen.util;

/**
 * Log utility. All logging methods are no-ops.
 */
public class LogUtil {
	
	/** Tag */
	static final String TAG = LogUtil.class.getSimpleName();
	/** Log enabled */
	static final boolean LOG_ENABLED = true;
	
	/**
	 * Debug
	 * @param msg text
	 * @param e {@link Throwable}
	 */
	public static void d(String msg, Throwable e) {
	}
	
	/**
	 * Debug
	 * @param msg text
	 */
	public static void d(String msg) {
	}
	
	/**
	 * Error
	 * @param msg text
	 * @param e {@link Throwable}
	 */
	public static void e(String msg, Throwable e) {
	}
	
	/**
	 * Error
	 * @param e {@link Throwable}
	 */
	public static void e(Throwable e) {
	}
	
	/**
	 * Error
	 * @param msg text
	 */
	public static void e(String msg) {
	}
	
	/**
	 * Info
	 * @param msg text
	 * @param e {@link Throwable}
	 */
	public static void i(String msg, Throwable e) {
	}
	
	/**
	 * Info
	 * @param msg text
	 */
	public static void i(String msg) {
	}
	
	/**
	 * Log.getCaller().
	 *
	 * @return string array, 0: tag, 1: caller class name, method name and line number
	 */
	private static String[] getCaller() {
		// Index 4 assumes a fixed call depth between the logging call site and this method. Adding
		// or removing a wrapper layer selects the wrong frame.
		StackTraceElement callerStackTraceElement = Thread.currentThread().getStackTrace()[4];
		
		String[] tagAndMessage = new String[2];
		String callerClassName = callerStackTraceElement.getClassName();
		
		tagAndMessage[0] = TAG;
		tagAndMessage[1] = callerClassName.substring(callerClassName.lastIndexOf(".") + 1) + "#" + callerStackTraceElement.getMethodName() + "(" + callerStackTraceElement.getLineNumber() + ")";
		
		return tagAndMessage;
	}
}
