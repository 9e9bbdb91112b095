// Stand-in for the auth daemon's group manager, which asks the other servers of the group: it
// answers from a table, token to "address:trusted", that the daemon's side fills.
package auth.utauthd;

import java.util.Hashtable;

public class GroupManager {
	public static Hashtable servers = new Hashtable();

	/**
	 * Returns the server for ctoken, else for itoken, else ""; ipa and hint are not used here.
	 */
	public static String whichServer(String ctoken, String itoken, String ipa, String hint) {
		String result = (String)servers.get(ctoken);
		if (result == null) {
			result = (String)servers.get(itoken);
		}
		return result == null ? "" : result;
	}
}
