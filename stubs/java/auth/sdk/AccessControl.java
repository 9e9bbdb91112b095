// Stand-in for the auth host SDK's terminal access interface, which the auth daemon hands in.
package auth.sdk;

import java.util.Hashtable;

public interface AccessControl {
	boolean isGroupManagerEnabled();

	Integer getAuthPort();

	void cleanUpOnRedirect();

	void redirect(Hashtable message, boolean isTrusted);
}
