package auth.module.ServerSelect;

import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;

/**
 * The client that ServerSelect hands back for a redirected terminal.
 */
public class ServerSelectClient implements AuthenticationClient {
	private AccessControl access;
	private ServerSelect serverSelect;
	private String token;

	/**
	 * Keeps the terminal's access object, the module and the token
	 *
	 * @param access The access object of the redirected terminal
	 * @param serverSelect The module that redirected it
	 * @param token The token, "type.id", that was redirected
	 */
	public ServerSelectClient(AccessControl access, ServerSelect serverSelect, String token) {
		this.access = access;
		this.serverSelect = serverSelect;
		this.token = token;
	}
}
