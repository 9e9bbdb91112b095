// Stand-in for the auth host SDK's interface of a module's accepted client.
package auth.sdk;

public interface AuthenticationClient {
}
