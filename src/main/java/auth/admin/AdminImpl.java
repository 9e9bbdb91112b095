/*
 * Exposes a native administration library, loaded as "utjadmin" when the class loads, through one
 * lazily created instance tied to a single configuration file. Callers obtain that instance only
 * through getAdminImpl, which opens the native connection on first use and records the path in a
 * static field. Later calls return the same instance only for that same path. The remaining
 * methods are native calls covering users, desktops, raw and logical tokens, generation counters,
 * terminal groups and smart card config files.
 */
package auth.admin;

import auth.sdk.Log;
import auth.sdk.LogicalToken;
import auth.sdk.RawToken;

public class AdminImpl {
    /**
     * Holds the shared instance; it is assigned before the connection is opened and cleared again
     * if no config path can be resolved.
     */
    private static AdminImpl theAdminImpl = null;
    private static String configFile = null;
    private static boolean fail = false;

    public static final int NO_CHANGE = -2;
    public static final int ERROR = -1;
    public static final int SUCCESS = 0;

    static {
        // Load the UTJAdmin shared library
        System.loadLibrary("utjadmin");
    }

    private native boolean openConnection(String configPath);
    public native void closeConnection();

    public native String getUTAdminConfigFile();

    public static String getConfigFile() { return configFile; }

    /**
     * Logs the message with an "AdminImpl:" prefix and then ends the JVM with status 1, so callers
     * never see this method return.
     */
    private static void error_exit(String message) {
        Log.configError("AdminImpl:" + message);
        System.exit(1);
    }

    // Returns the single AdminImpl instance for the given config file,
    // opening the connection on first use. A null path falls back to the
    // config file reported by the native library.
    public static AdminImpl getAdminImpl(String path) {
	// On later calls a null path is resolved through the native library first. The existing
	// instance comes back only if that path equals the one recorded at open; any other path, or
	// none, yields null and never opens a second connection.
	if (theAdminImpl != null) {
	    // we've already created an AdminImpl
	    // verify the path name is the same as it was
	    // and return the same AdminImpl instance
	    if (path == null) {
		try {
		    path = theAdminImpl.getUTAdminConfigFile();
		} catch (Exception e) {
		    error_exit(e.toString());
		}
	    }
	    if (path != null) {
	    	if (path.equals(configFile)) {
		    return theAdminImpl;
	    	} else {
		    // a different config file than the one already opened
		    return null;
	    	}
	    } else {
		return null;
	    }
	}

	// The instance is created before the path is known because getUTAdminConfigFile is an instance
	// native method.
	theAdminImpl = new AdminImpl();

	if (theAdminImpl != null) {
	    if (path == null) {
		try {
		    path = theAdminImpl.getUTAdminConfigFile();
		} catch (Exception e) {
		    error_exit(e.toString());
		}
	    }
	    if (path != null) {
		// When openConnection fails the process exits, so a non-null result has always had a
		// successful open and a recorded configFile.
		if (theAdminImpl.openConnection(path)) {
		    // success
		    configFile = path;
	    	} else {
		    // failed - there is a error in utjadmin.so or the configuration file
		    error_exit("utjadmin.so or configuration error in " + path);
		}
	    } else {
		// path == null
		theAdminImpl = null;
	    }
	}
	
	// Null here means no path could be resolved; since the singleton was cleared, the next call
	// tries creation again.
	return theAdminImpl;
    }

    /**
     * Being private, the constructor leaves getAdminImpl as the only way to obtain an instance.
     */
    private AdminImpl() {}

    public native User getUser(String userID);
    public native int userExists(String userID);
    
    public native int desktopExists(String desktopId);
    public native void desktopEvent(String desktopId,
       String eventType, String userId, String desktopVersion,
       String serverVersion, long time);

    public native RawToken getRawToken(String tokenID);
    public native int rawTokenExists(String tokenID);
    public native String rawTokenIDtoUserID(String tokenID);
    public native String rawTokenIDtoLogicalTokenID(String tokenID);

    public native LogicalToken getLogicalToken(String tokenID);
    public native int logicalTokenExists(String tokenID);
    public native String logicalTokenIDtoUserID(String tokenID);
    public native int addSimpleLogicalToken(String tokenID, String description);

    public native String[] getCryptoEntByTokenID(String tokenID);

    public native String addSimpleUser2(String userID, String hashedPasswd,
                                       int accessLevel, String description,
                                       String phoneNumber);

    public native int addDtuGrp(String newDtuGrpGid, String parentGId,
        String dtuDigSig, int newObjectInfo, int type,
        String[] subassemblies, int numSubassemblies);

    public native int incGeneration(String objectPrimaryId);

    public native int getGeneration(String objectPrimaryId);

    public native boolean isGenerationValid(String objectPrimaryId,
                                           int generation);

    public native void userEvent(String userId, String eventType, String comment,
                                 int generation, String description, long time);

    public native String getProbeOrderTimestamp();

    public native void getPolicyAttributes();

    /**
     * The argument order differs between these lookups: the GID form takes dtuId first, while the
     * CID form takes cuId first.
     */
    public native UTDtuGroup[] getDtuGrpByDtuGID(String dtuId, String cuId);
    public native UTDtuGroup[] getDtuGrpByDtuCID(String cuId, String dtuId);

    public native String[] getTrustedGMHosts(String cuId);
    
    public native String getDtuGrpPrimByDtuCID(String cuId, String dtuId);
      
    public native int delDtuGrpByDtuGID(String dtuId, String cuid);

    public native SmartCardConfigFile[] getConfigFiles();

    public native boolean isValidGroupName(String gName, String[] existingFilesStr);

    public native int syncGroup(String dtuId, String[] gmHosts);

    public native User[] getUstatus();
}
