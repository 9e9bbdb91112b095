// Stand-in for the auth host SDK's logical token type.
package auth.sdk;

public class LogicalToken {
	public String tokenID;
	public String description;

	public LogicalToken(String tokenID, String description) {
		this.tokenID = tokenID;
		this.description = description;
	}
}
