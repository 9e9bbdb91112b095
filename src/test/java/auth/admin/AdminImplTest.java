/*
 * Exercises the admin store through one AdminImpl opened on an empty temporary config file,
 * checking what each call returns for users, logical and raw tokens, desktops, terminal groups,
 * generations and listings. The instance and its contents are static and shared by every test, so
 * entries one test adds stay visible to the others, and the tests mostly use IDs of their own. One
 * test instead runs AdminExample in a child Java process to see how an unreadable config file ends
 * the process.
 */
package auth.admin;

import static org.junit.Assert.*;

import auth.sdk.LogicalToken;
import auth.sdk.RawToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdminImplTest {
    private static String config;
    private static AdminImpl admin;

    @BeforeClass
    public static void open() throws Exception {
        // An empty temporary file is enough for the store to open, and deleteOnExit removes it
        // when the JVM ends.
        File file = File.createTempFile("utadmin", ".conf");
        file.deleteOnExit();
        config = file.getPath();
        admin = AdminImpl.getAdminImpl(config);
    }

    @Test
    public void oneInstanceForTheFirstConfigFile() {
        assertNotNull(admin);
        assertEquals(config, AdminImpl.getConfigFile());
        assertSame(admin, AdminImpl.getAdminImpl(config));
        // Only the first path opened is accepted, so a different path yields null rather than a
        // second instance.
        assertNull(AdminImpl.getAdminImpl(config + ".other"));
    }

    @Test
    public void unreadableConfigFileEndsTheProcess() throws Exception {
        // A fresh JVM is needed because the one-instance rule would turn any other path into null
        // here; the child gets this JVM's library path and class path.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-cp", System.getProperty("java.class.path"), "AdminExample", "/nonexistent/utadmin.conf", "u")
            .redirectErrorStream(true).start();
        // redirectErrorStream merges standard error into this stream, so the first line read is
        // the configError line that Log writes to standard error.
        String line = new BufferedReader(new InputStreamReader(java.getInputStream())).readLine();
        assertEquals(1, java.waitFor());
        assertEquals("configError AdminImpl:utjadmin.so or configuration error in /nonexistent/utadmin.conf", line);
    }

    @Test
    public void users() {
        assertEquals("u1", admin.addSimpleUser2("u1", "h1", 2, "first", "555"));
        // Adding an existing user ID returns null and keeps the first record, which the next
        // assertion checks as h1, 2, first, 555.
        assertNull(admin.addSimpleUser2("u1", "h2", 3, "again", "556"));
        User user = admin.getUser("u1");
        assertEquals("h1 2 first 555", user.hashedPasswd + " " + user.accessLevel + " " + user.description + " " + user.phoneNumber);
        assertEquals(1, admin.userExists("u1"));
        assertEquals(0, admin.userExists("nobody"));
        assertNull(admin.getUser("nobody"));
        // At least one status entry is expected because u1 was just added; other tests may have
        // added more users, such as t1.
        assertTrue(admin.getUstatus().length >= 1);
        admin.userEvent("u1", "login", "test", 1, "first", 0L);
    }

    @Test
    public void logicalAndRawTokens() {
        assertEquals(AdminImpl.SUCCESS, admin.addSimpleLogicalToken("t1", "card"));
        // A second add with the same ID reports NO_CHANGE instead of SUCCESS.
        assertEquals(AdminImpl.NO_CHANGE, admin.addSimpleLogicalToken("t1", "card"));
        LogicalToken logical = admin.getLogicalToken("t1");
        assertEquals("t1 card", logical.tokenID + " " + logical.description);
        assertEquals(1, admin.logicalTokenExists("t1"));
        // The logical token maps to no user until a user with the same ID, t1, is added.
        assertNull(admin.logicalTokenIDtoUserID("t1"));
        admin.addSimpleUser2("t1", "h", 0, "owner", "");
        assertEquals("t1", admin.logicalTokenIDtoUserID("t1"));

        // Adding logical token t1 is expected to give a raw token t1 linked to it, so raw lookups
        // lead through to user t1.
        RawToken raw = admin.getRawToken("t1");
        assertEquals("t1 t1", raw.tokenID + " " + raw.logicalTokenID);
        assertEquals(1, admin.rawTokenExists("t1"));
        assertEquals("t1", admin.rawTokenIDtoLogicalTokenID("t1"));
        assertEquals("t1", admin.rawTokenIDtoUserID("t1"));
        // A known token with no crypto entries gives an empty array, while the unknown t2 gives
        // null.
        assertEquals(0, admin.getCryptoEntByTokenID("t1").length);
        assertNull(admin.getRawToken("t2"));
        assertEquals(0, admin.rawTokenExists("t2"));
        assertNull(admin.getCryptoEntByTokenID("t2"));
    }

    @Test
    public void desktops() {
        assertEquals(0, admin.desktopExists("d1"));
        admin.desktopEvent("d1", "connect", "u1", "1.0", "2.0", 0L);
        assertEquals(1, admin.desktopExists("d1"));
    }

    @Test
    public void terminalGroups() {
        String[] members = { "c1", "c2", "c3" };
        // With 2 as the final argument the group holds two of the three members: subassemblies has
        // length 2, c2 finds the group and c3 finds none.
        assertEquals(AdminImpl.SUCCESS, admin.addDtuGrp("g1", "root", "sig", 1, 2, members, 2));
        assertEquals(AdminImpl.NO_CHANGE, admin.addDtuGrp("g1", "root", "sig", 1, 2, members, 2));
        UTDtuGroup group = admin.getDtuGrpByDtuGID("g1", null)[0];
        assertEquals("root sig 1 2 2", group.parentGid + " " + group.dtuDigSig + " " + group.objectInfo + " "
            + group.type + " " + group.subassemblies.length);
        assertEquals("g1", admin.getDtuGrpByDtuCID("c2", null)[0].gid);
        assertEquals(0, admin.getDtuGrpByDtuCID("c3", null).length);
        assertEquals("g1", admin.getDtuGrpPrimByDtuCID("c1", null));
        assertNull(admin.getDtuGrpPrimByDtuCID("c3", null));

        assertEquals(0, admin.getTrustedGMHosts("c1").length);
        // syncGroup sets the trusted hosts that a member's lookup returns; before it c1 has none,
        // and the unknown group g9 gives ERROR.
        assertEquals(AdminImpl.SUCCESS, admin.syncGroup("g1", new String[] { "h1", "h2" }));
        assertArrayEquals(new String[] { "h1", "h2" }, admin.getTrustedGMHosts("c1"));
        assertEquals(AdminImpl.ERROR, admin.syncGroup("g9", new String[0]));

        // A name is valid only if it is not empty and not among the names passed in.
        assertTrue(admin.isValidGroupName("g2", new String[] { "g1" }));
        assertFalse(admin.isValidGroupName("g1", new String[] { "g1" }));
        assertFalse(admin.isValidGroupName("", new String[0]));

        // Deleting works once; the second delete of g1 gives ERROR and a lookup then finds no
        // group.
        assertEquals(AdminImpl.SUCCESS, admin.delDtuGrpByDtuGID("g1", null));
        assertEquals(AdminImpl.ERROR, admin.delDtuGrpByDtuGID("g1", null));
        assertEquals(0, admin.getDtuGrpByDtuGID("g1", null).length);
    }

    @Test
    public void generations() {
        // An unseen object starts at generation 0, each incGeneration returns the new value, and
        // only the current value, 2, counts as valid.
        assertEquals(0, admin.getGeneration("o1"));
        assertEquals(1, admin.incGeneration("o1"));
        assertEquals(2, admin.incGeneration("o1"));
        assertTrue(admin.isGenerationValid("o1", 2));
        assertFalse(admin.isGenerationValid("o1", 1));
    }

    @Test
    public void listingsAndClose() {
        // A fresh config file is expected to have no probe order timestamp and no config files
        // listed; getPolicyAttributes is only called, not checked.
        assertNull(admin.getProbeOrderTimestamp());
        admin.getPolicyAttributes();
        assertEquals(0, admin.getConfigFiles().length);
        admin.closeConnection();
    }
}
