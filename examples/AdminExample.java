import auth.admin.AdminImpl;
import auth.admin.User;

/**
 * Opens the admin store for a config file, adds each user given and reads it back.
 * Usage: AdminExample configFile userID...
 */
public class AdminExample {
    public static void main(String[] args) {
        AdminImpl admin = AdminImpl.getAdminImpl(args[0]);
        for (int i = 1; i < args.length; i++) {
            admin.addSimpleUser2(args[i], "hash-" + args[i], 1, "user " + args[i], "555-0100");
            User user = admin.getUser(args[i]);
            System.out.println(user.userID + " " + user.hashedPasswd + " " + user.accessLevel
                + " \"" + user.description + "\" " + user.phoneNumber
                + " exists=" + admin.userExists(args[i])
                + " generation=" + admin.incGeneration(args[i]));
        }
        System.out.println("same path, same instance: " + (AdminImpl.getAdminImpl(args[0]) == admin));
        System.out.println("another path: " + AdminImpl.getAdminImpl(args[0] + ".other"));
    }
}
