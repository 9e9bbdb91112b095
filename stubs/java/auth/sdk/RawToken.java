// Stand-in for the auth host SDK's raw token type.
package auth.sdk;

public class RawToken {
	public String tokenID;
	public String logicalTokenID;

	public RawToken(String tokenID, String logicalTokenID) {
		this.tokenID = tokenID;
		this.logicalTokenID = logicalTokenID;
	}
}
