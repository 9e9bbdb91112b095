/*
 * Plain holder of one user's fields, as getUser returns it, read directly through its public
 * fields.
 */
package auth.admin;

/**
 * A user record as the admin store returns it.
 */
public class User {
    public String userID;
    public String hashedPasswd;
    public int accessLevel;
    public String description;
    public String phoneNumber;

    /**
     * Assigns each argument to the field of the same name, with no checks.
     */
    public User(String userID, String hashedPasswd, int accessLevel,
                String description, String phoneNumber) {
        this.userID = userID;
        this.hashedPasswd = hashedPasswd;
        this.accessLevel = accessLevel;
        this.description = description;
        this.phoneNumber = phoneNumber;
    }
}
