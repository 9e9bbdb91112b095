import auth.module.ServerSelect.ServerSelect;
import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.utauthd.GroupManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Does the auth daemon's part for the ServerSelect module: fills the group manager's table from
 * a properties file (token = address:trusted) and hands the module one terminal's attributes.
 * Usage: AuthHostExample servers.properties key=value...
 */
public class AuthHostExample implements AccessControl {
	public boolean isGroupManagerEnabled() {
		return true;
	}

	public Integer getAuthPort() {
		return new Integer(7000);
	}

	public void cleanUpOnRedirect() {
		System.out.println("cleanUpOnRedirect");
	}

	public void redirect(Hashtable message, boolean isTrusted) {
		System.out.println("redirect " + message + " trusted=" + isTrusted);
	}

	public static void main(String[] args) throws IOException {
		Properties servers = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		servers.load(in);
		in.close();
		GroupManager.servers.putAll(servers);

		Hashtable attrib = new Hashtable();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			attrib.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Authentication module = ServerSelect.getAuthenticationObject("ServerSelect", null);
		AuthenticationClient client = module.isMyTokenType(attrib, new AuthHostExample());
		System.out.println(module.getName() + " " + module.getVersion());
		System.out.println(client == null ? "terminal not redirected" : "client: " + client);
	}
}
