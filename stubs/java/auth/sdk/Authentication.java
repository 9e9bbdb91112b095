// Stand-in for the auth host SDK's interface of an authentication module.
package auth.sdk;

import java.util.Hashtable;

public interface Authentication {
	String getName();

	String getVersion();

	AuthenticationClient isMyTokenType(Hashtable attrib, AccessControl access);
}
