// Stand-in for the auth host SDK's log: each call writes one line, level then message, to
// standard error.
package auth.sdk;

public class Log {
	public static void configError(String message) { System.err.println("configError " + message); }

	public static void debug(String message) { System.err.println("debug " + message); }

	public static void notice(String message) { System.err.println("notice " + message); }
}
