/*
 * Drives ServerSelect.isMyTokenType with hand-built terminal attributes, with the test class
 * itself acting as the terminal's AccessControl: it records cleanUpOnRedirect and redirect calls
 * in order and keeps the last redirect message. Which server a token goes to comes from the static
 * GroupManager.servers table, keyed "type.id" with values "address:trusted", and each test puts in
 * keys of its own.
 */
package auth.module.ServerSelect;

import static org.junit.Assert.*;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.utauthd.GroupManager;

import java.util.Hashtable;

import org.junit.Test;

public class ServerSelectTest implements AccessControl {
	private boolean enabled = true;
	private StringBuffer calls = new StringBuffer();
	private Hashtable message;

	public boolean isGroupManagerEnabled() {
		return enabled;
	}

	public Integer getAuthPort() {
		return new Integer(7000);
	}

	public void cleanUpOnRedirect() {
		calls.append("cleanUp ");
	}

	public void redirect(Hashtable message, boolean isTrusted) {
		this.message = message;
		calls.append("redirect " + isTrusted);
	}

	private static Hashtable attributes(String event, String cause, String type, String id) {
		Hashtable attrib = new Hashtable();
		attrib.put("event", event);
		attrib.put("terminalIPA", "127.0.0.2");
		if (cause != null) {
			attrib.put("cause", cause);
		}
		if (type != null) {
			attrib.put("type", type);
			attrib.put("id", id);
		}
		return attrib;
	}

	@Test
	public void redirectsToTheServerTheGroupManagerNames() {
		GroupManager.servers.put("a.7", "127.0.0.1:true");
		Authentication module = ServerSelect.getAuthenticationObject("ss1", null);
		assertEquals("ss1", module.getName());
		assertNotNull(module.isMyTokenType(attributes("insert", "insert", "a", "7"), this));
		// cleanUpOnRedirect must come before redirect, and trusted is true from the ":true" part
		// of the table entry.
		assertEquals("cleanUp redirect true", calls.toString());
		// The message carries the token's type and id, the address from the table and the port
		// from getAuthPort.
		assertEquals("a 7 127.0.0.1 7000", message.get("realType") + " " + message.get("realId") + " "
			+ message.get("authipa") + " " + message.get("authport"));
	}

	@Test
	public void missingTypeAndIdGiveNoTypeNoId() {
		// Without type and id the module looks up the key noType.noId, and ":false" makes the
		// redirect untrusted.
		GroupManager.servers.put("noType.noId", "127.0.0.1:false");
		assertNotNull(new ServerSelect("ss", null).isMyTokenType(attributes("insert", "x", null, null), this));
		assertEquals("cleanUp redirect false", calls.toString());
		assertEquals("noType", message.get("realType"));
	}

	@Test
	public void noRedirectOtherwise() {
		ServerSelect module = new ServerSelect("ss", null);
		GroupManager.servers.put("b.8", "127.0.0.1:true");
		// These cases are not redirected: a remove event, an insert with no cause, and an insert
		// whose cause is already redirect.
		assertNull(module.isMyTokenType(attributes("remove", "x", "b", "8"), this));
		assertNull(module.isMyTokenType(attributes("insert", null, "b", "8"), this));
		assertNull(module.isMyTokenType(attributes("insert", "redirect", "b", "8"), this));
		// b.9 has no table entry, so no server is named.
		assertNull(module.isMyTokenType(attributes("insert", "x", "b", "9"), this));
		enabled = false;
		// With the group manager disabled even a known token is not redirected, and the empty
		// calls shows that no rejected case began a redirect.
		assertNull(module.isMyTokenType(attributes("insert", "x", "b", "8"), this));
		assertEquals("", calls.toString());
	}
}
