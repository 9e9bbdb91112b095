package auth.module.ServerSelect;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.utauthd.GroupManager;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class ServerSelect implements Authentication {
	private String instanceName;
	private static String version = "@(#) ServerSelect.java 1.12@(#)";
	private static String name = "ServerSelect";

	/**
	 * No-argument constructor
	 */
	public ServerSelect() { }

	/**
	 * Constructor called from getAuthenticationObject; stores instance name
	 */
	public ServerSelect(String instanceName, String optionalPassword) {
		this.instanceName = instanceName;
	}

	/**
	 * Returns an instantiated authentication object
	 *
	 * @param instanceName Name of instantiated object
	 * @param optionalPassword Optional argument; not used
	 *
	 * @return Authentication object
	 */
	public static Authentication getAuthenticationObject(String instanceName, String optionalPassword) {
		Log.debug("ServerSelect: HELLO!");
		return new ServerSelect(instanceName, optionalPassword);
	}

	/**
	 * Returns the instance name
	 */
	public String getName() {
		// Throws NullPointerException when built with the no-argument constructor.
		return new String(instanceName);
	}

	/**
	 * Returns object version
	 */
	public String getVersion() {
		// The replacement is written to the static field, so every instance reports "Development".
		if (version.equals("%A%")) {
			version = "Development";
		}
		return version;
	}

	/**
	 * Asks the group manager which server should handle the token and,
	 * if one is named, redirects the terminal there.
	 *
	 * @param attrib A hashtable of terminal parameters. The keys used are
	 *     "event", "cause", "terminalIPA", "type", "id", "rawType" and
	 *     "rawId".
	 * @param access An object used to maintain control access to the
	 *     terminal.
	 *
	 * @return A ServerSelectClient object if the terminal was redirected,
	 *     null if not.
	 */
	public AuthenticationClient isMyTokenType(Hashtable attrib, AccessControl access) {
		// With the group manager disabled, no terminal is ever redirected.
		if (!access.isGroupManagerEnabled()) {
			return null;
		}
		Hashtable message = new Hashtable();
		String event = (String)attrib.get("event");
		String cause = (String)attrib.get("cause");
		String ipa = (String)attrib.get("terminalIPA");
		// Only an insert whose cause is present and is not "redirect" is handled, so a terminal
		// that arrived through a redirect is not sent on again.
		if (event.equals("insert") && cause != null && !cause.equals("redirect")) {
			String type = (String)attrib.get("type");
			if (type == null) {
				type = "noType";
			}
			String id = (String)attrib.get("id");
			if (id == null) {
				id = "noId";
			}
			// For example, type "a" and id "7" give "a.7", and a missing type and id give
			// "noType.noId".
			String ctoken = type + "." + id;

			// Raw values fall back to the plain ones, so without them itoken equals ctoken.
			String rawType = (String)attrib.get("rawType");
			if (rawType == null) {
				rawType = type;
			}
			String rawId = (String)attrib.get("rawId");
			if (rawId == null) {
				rawId = id;
			}
			String itoken = rawType + "." + rawId;

			Log.debug("ServerSelect: isMyTokenType: type=" + type + ", id=" + id);

			// Result has the form "address:trusted"; empty means no server
			String result = GroupManager.whichServer(ctoken, itoken, ipa, "");
			Log.notice("whichServer " + ctoken + ": " + result);
			if (result.length() == 0) {
				return null;
			}
			message.put("realType", type);
			message.put("realId", id);
			// The result splits on ':' into an address and a flag. Boolean.parseBoolean gives true only
			// for "true" in any case, and any further tokens are ignored.
			StringTokenizer st = new StringTokenizer(result, ":");
			String authipa = st.nextToken();
			message.put("authipa", authipa);
			boolean isTrusted = Boolean.parseBoolean(st.nextToken());
			// The port comes from the access object, not from the group manager result.
			message.put("authport", access.getAuthPort().toString());

			access.cleanUpOnRedirect();
			access.redirect(message, isTrusted);
			Log.debug("At end of Worker.redirect: " + message);
			ServerSelectClient client = new ServerSelectClient(access, this, ctoken);
			if (client == null) {
				return null;
			} else {
				Log.debug(instanceName + ": accept " + type + "." + id);
				return(client);
			}
		} else {
			return null;
		}
	}

	/**
	 * Exits with status 1; the message is ignored
	 */
	private static void usage(String msg) {
		System.exit(1);
	}
}
