/*
 * Runs one static factory and registry for all tests against session files that write and session
 * create, checking that terminals follow X display sessions and that SRCOM card events set card
 * presence. The session watcher and the card handling run on other threads, so tests wait with
 * settle before they assert.
 */
package com.sun.opencard.terminal.sunray;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writes session files under the folders that the factory names (X displays 91 to 94) and
 * removes them again.
 */
public class SunRayCardTerminalFactoryTest
{

	private static CardTerminalRegistry		registry = new CardTerminalRegistry();
	private static SunRayCardTerminalFactory	factory = new SunRayCardTerminalFactory();
	private static Vector					made = new Vector();

/**
 * Makes the folder if needed, writes one line and records the file so removeFiles can delete it; a
 * later write to the same path overwrites it.
 */
private static void
write(String	dir, String	name, String	line)
	throws Exception
{
	new File(dir).mkdirs();
	File		file = new File(dir, name);
	FileWriter	out = new FileWriter(file);
	out.write(line + "\n");
	out.close();
	made.addElement(file);
}

private static void
session(String	Xdisplay, String	termID)
	throws Exception
{
	// The dispinfo file pairs the display with its terminal ID, and the displays file gives the
	// session ID "9" followed by the display, for example 994 for display 94.
	write(SunRayCardTerminalFactory.dispinfoFileDir, Xdisplay, "TERMINAL_ID=" + termID);
	write(SunRayCardTerminalFactory.displaysFileDir, Xdisplay, "SESSION = 9" + Xdisplay);
}

/**
 * The session handler looks each second and card events run on threads of their own.
 */
private static void
settle()
	throws InterruptedException
{
	// Two seconds gives the watcher, which sleeps one second between scans, time for a full scan
	// after the change.
	Thread.sleep(2000);
}

private static boolean
registered(String	readerName)
{
	for (Enumeration e = registry.getCardTerminals(); e.hasMoreElements(); ) {
		if (((CardTerminal) e.nextElement()).getName().equals(readerName)) {
			return true;
		}
	}
	return false;
}

@BeforeClass
public static void
start()
	throws Exception
{
	// Session 91 exists before createCardTerminals, so its terminal must come from the first scan
	// rather than from an event; the arguments give reader names such as TestDTU|:91.
	session("91", "T91");
	factory.createCardTerminals(registry, new String[] { "TestDTU", "Test Reader", "TEST@" });
}

@AfterClass
public static void
removeFiles()
{
	for (int i = 0; i < made.size(); i++) {
		((File) made.elementAt(i)).delete();
	}
}

@Test
public void
startRegistersTheSessionsAlreadyThere()
{
	assertTrue(registered("TestDTU|:91"));
}

@Test
public void
sessionsComeAndGo()
	throws Exception
{
	session("92", "T92");
	settle();
	assertTrue(registered("TestDTU|:92"));

	Properties	p = new Properties();
	p.setProperty("Xdisplay", "92");
	p.setProperty("readerName", "TestDTU|:92");
	// These events are expected to leave the terminal registered; only the display file going away
	// removes it.
	String[]	ignored = { "SessionDestroyed", "SessionConnect", "SessionDisconnect" };
	for (int i = 0; i < ignored.length; i++) {
		p.setProperty("event", ignored[i]);
		factory.sessionEvent(p);
	}
	assertTrue(registered("TestDTU|:92"));

	// Deleting only the displays file ends the session for the watcher, while the dispinfo file
	// stays.
	new File(SunRayCardTerminalFactory.displaysFileDir, "92").delete();
	settle();
	assertFalse(registered("TestDTU|:92"));
}

@Test
public void
cardEventsReachTheSessionsTerminal()
	throws Exception
{
	// The reader connects before the session, so the new session's terminal finds the reader but
	// no card and starts without one.
	SRCOM.event(1, "T93", "127.0.0.93", "reader93");
	session("93", "T93");
	settle();
	SunRayCardTerminal	ct = SunRayCardTerminalFactory.getCardTerminal("T93");
	assertEquals("TestDTU|:93", ct.getName());
	assertFalse(ct.isCardPresent(0));

	SRCOM.event(3, "T93", "127.0.0.93", "reader93");
	settle();
	assertTrue(ct.isCardPresent(0));
	SRCOM.event(4, "T93", "127.0.0.93", "reader93");
	settle();
	assertFalse(ct.isCardPresent(0));
	// Inserting again after a removal shows that cardRemoved registered the handle again for the
	// next card.
	SRCOM.event(3, "T93", "127.0.0.93", "reader93");
	settle();
	assertTrue(ct.isCardPresent(0));
}

@Test(expected = TerminalUnavailableException.class)
public void
allocateReaderNeedsAPairedTermIP()
	throws Exception
{
	SunRayCardTerminalFactory.allocateReader("127.0.0.250", new SunRayReaderHandle("none"));
}

@Test
public void
XdisplayNumbers()
{
	assertEquals("3", SunRayCardTerminalFactory.getXdisplayNumber(":3.0"));
	// Leading zeros are dropped, so 03 gives 3; each rejected string is also the assertion
	// message, so a failure names its input.
	assertEquals("3", SunRayCardTerminalFactory.getXdisplayNumber("03"));
	String[]	rejected = { "host:3.0", "1e2", ":", null };
	for (int i = 0; i < rejected.length; i++) {
		assertNull(rejected[i], SunRayCardTerminalFactory.getXdisplayNumber(rejected[i]));
	}
}

@Test
public void
lookupsFromSessionFiles()
	throws Exception
{
	session("94", "T94");
	// The session ID comes from the SESSION line, here 9 followed by 94, and display 95 has no
	// files and gives null.
	assertEquals("994", SunRayCardTerminalFactory.getSessionID("94"));
	assertEquals("T94", SunRayCardTerminalFactory.getTermIDfromXdisplay("94"));
	assertNull(SunRayCardTerminalFactory.getSessionID("95"));

	write(SunRayCardTerminalFactory.sessionProcDir, "94", "uid=1001");
	assertEquals(1001L, SunRayCardTerminalFactory.getUIDfromXdisplay("94"));
	// A uid that is not a number is reported as a CardTerminalException whose message starts with
	// bad UID.
	write(SunRayCardTerminalFactory.sessionProcDir, "94", "uid=abc");
	try {
		SunRayCardTerminalFactory.getUIDfromXdisplay("94");
		fail("bad uid accepted");
	} catch (CardTerminalException cte) {
		assertTrue(cte.getMessage().startsWith("bad UID"));
	}
}

}
