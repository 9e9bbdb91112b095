/*
 * Keeps one SunRayCardTerminal per Sun Ray X display session and adds it to or removes it from the
 * CardTerminalRegistry as sessions start and exit. createCardTerminals must run first: it sets the
 * naming parameters, initialises the native SRCOM layer with this factory as its event listener,
 * stores the registry, constructs a SunRaySessionEventHandler with this factory, and then replays
 * a SessionCreated event for every session already listed in the displays directory. Session
 * details come from small "NAME=value" files read by getTokenFromFile. Three static maps are
 * shared by all instances. Reader connect and disconnect events fill termIDsByIP, allocateReader
 * fills handlesByID, and card events reach a terminal through termID, then its handle, then its
 * reader name.
 */
package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

/**
 * This class' primary task is to register and deregister client CardTerminal 
 * objects with the CardTerminalRegistry as corresponding client sessions
 * become active and inactive.
 */
public class SunRayCardTerminalFactory 
	implements CardTerminalFactory, SRCOMeventListener {


	private static final String	SCCS_ID = "@(#)SunRayCardTerminalFactory.java\t1.21 02/12/03 SMI";

	/**
	 * These maps are static, so every factory instance shares them: reader name to terminal here,
	 * termIP to termID in termIDsByIP, and termID to reader handle in handlesByID.
	 */
	private static Hashtable		terminalsByName = new Hashtable();		// String, SunRayCardTerminal
	private static Properties		termIDsByIP = new Properties();		// String, String
	private static Hashtable		handlesByID = new Hashtable();		// String, SunRayReaderHandle

	/**
	 * These defaults are static, so the parameters passed to any later createCardTerminals call
	 * replace them for every instance.
	 */
	private static String			readerBaseName = "SunRayDTU";
	private static String			modelName = "SunRayDTU Internal Reader";
	private static String			deviceBaseName = "DTU@";
	private static String			deviceInstance = "0";

	/**
	 * These names are compared with the "event" property in sessionEvent. Only SessionExit and
	 * SessionCreated lead to any action.
	 */
	public static final String		SunRay_CTevent_SessionCreated = "SessionCreated";
	public static final String		SunRay_CTevent_SessionDestroyed = "SessionDestroyed";
	public static final String		SunRay_CTevent_SessionExit = "SessionExit";
	public static final String		SunRay_CTevent_SessionConnect = "SessionConnect";
	public static final String		SunRay_CTevent_SessionDisconnect = "SessionDisconnect";

	/**
	 * Each of these directories holds one file per X display number. The displays file supplies
	 * SESSION, the dispinfo file supplies TERMINAL_ID, and the session_proc file supplies uid.
	 */
	static final String			dispinfoFileDir = "/var/opt/SUNWut/dispinfo/";
	static final String			displaysFileDir = "/var/opt/SUNWut/displays/";
	static final String			sessionProcDir = "/tmp/SUNWut/session_proc/";

	private static final String		nativeLibPath = "/opt/SUNWut/lib";
	private static final String		libSRCOMname = "libsrcom.so.2";
	private static final String		libSCBUSname = "libutscr.so.2";

	/**
	 * Set only by createCardTerminals. sessionCreated and sessionDestroyed need it, so it is null
	 * until that call.
	 */
	CardTerminalRegistry			ctr;


/**
 * Handles events from the native layer, where 1 to 4 mean reader connected, reader disconnected,
 * card inserted and card removed. Card events are delivered only if allocateReader has registered
 * a handle for that termID; otherwise they are logged as not sent.
 */
public void 
SRCOMevent (int			event, 
			String		termID,
			String		termIP, 
			String		SRCOMreaderName)
{
	debug("SRCOMevent",
		"event: [" + SRCOM.SRCOMeventS[event] + "] " +
		"termID: [" + termID + "] " +
		"termIP: [" + termIP + "] " +
		"SRCOMreaderName: [" + SRCOMreaderName + "]");

	switch (event) {

	case 1:		// reader connected
		synchronized (termIDsByIP) {
			// A reconnect from the same IP replaces the termID stored earlier.
			termIDsByIP.setProperty(termIP, termID);
		}
		break;

	case 2:		// reader disconnected
		synchronized (termIDsByIP) {
			termIDsByIP.remove(termIP);
		}
		break;

	case 3: {	// card inserted
		SunRayCardTerminal	ct = null; 

		if ((ct = getCardTerminal(termID)) != null) {
			ct.cardInsertedCallback(termIP);
		}
		debug("EVENT_CARD_INSERTED",
			(ct == null ? "did not send" : "sent") + " event to CT instance");
		}
		break;

	case 4: {	// card removed
		SunRayCardTerminal	ct = null; 

		if ((ct = getCardTerminal(termID)) != null) {
			ct.cardRemovedCallback();
		}
		debug("EVENT_CARD_REMOVED",
			(ct == null ? "did not send" : "sent") + " event to CT instance");
		}
		break;
	}
}

public void 
close()
{
	debug ("close", "here");
}

/** 
 * Called by a CardTerminal which needs to verify that the supplied termIP still 
 * represents the same termID as when the pairing was discovered.
 *
 */
public static void allocateReader(String termIP, SunRayReaderHandle sunrayRH)
	throws	TerminalInitException, 
			CardNotPresentException, 
			TerminalUnavailableException
{
	// This is null until a reader-connected event has paired this IP with a termID, or after that
	// reader disconnects.
	String	termID = getTermIDfromIP(termIP);

	if (termID == null) {
		throw new TerminalUnavailableException(
			"no matching termID found for termIP: [" + termIP + "]");
	}

	// An already allocated handle is returned as is, so repeated calls do nothing further.
	if (sunrayRH.isAllocated()) {
		return;
	}

	String	errorMessage = null;

	// A missing card is caught rather than thrown at once, so the handle is still recorded in
	// handlesByID. getCardTerminal can then route a later card-inserted event for this termID.
	try {
		sunrayRH.setSRCOMreaderHandle(SRCOM.allocate(termID));
	} catch (CardNotPresentException cnpe) {
		errorMessage = cnpe.getMessage();
	}

	// Set info before it might be needed below
	sunrayRH.setTermIP(termIP);
	sunrayRH.setTermID(termID);
	synchronized (handlesByID) {
		handlesByID.put(termID, sunrayRH);
	}

	// The handle is marked allocated only when the native allocation succeeded.
	if (errorMessage == null) {
		sunrayRH.allocate();
	} else {
		throw new CardNotPresentException(errorMessage);
	}
}

public static String
constructReaderName (String readerNameXdisplay)
{
	// With the default base name, display "3" gives "SunRayDTU|:3".
	return readerBaseName + "|:" + readerNameXdisplay;
}

/**
 * Create CardTerminal objects which may be associated with the Registry
 * at this time.
 */
public void 
createCardTerminals(CardTerminalRegistry		ctr,
					String[]				s )
	throws 	CardTerminalException,
			TerminalInitException
{
	debug("createCardTerminals", 
			"Found: " + s.length + " parameters");

	// The cases fall through. For s = {"A","B"}, case 2 sets modelName to "B", then case 1 sets
	// readerBaseName to "A", and deviceBaseName keeps its default. With more than three parameters
	// the default branch falls into case 3, so the extra entries are ignored.
	switch (s.length) {
		default:
		case 3:
			deviceBaseName	= s[2];
		case 2:
			modelName		= s[1];
		case 1:
			readerBaseName	= s[0];
		case 0:
			// keep the defaults
	}

	try {
		// If this fails, the exception is rethrown before ctr is stored, so no terminals are
		// created.
		SRCOM.init(this, 
			nativeLibPath + "/" + libSRCOMname,
			nativeLibPath + "/" + libSCBUSname);
	} catch (TerminalInitException tie) {
		debug("createCardTerminals", "TerminalInitException: [" +
			tie.getMessage() + "]");
		throw new TerminalInitException(tie.getMessage());
	}

	debug ("createCardTerminals", "readerBaseName: [" + readerBaseName + "] " +
		"modelName: [" + modelName + "] " +
		"deviceBaseName: [" + deviceBaseName + "]");

	// This must happen before createExistingSessionCT, because sessionCreated calls ctr.add.
	this.ctr = ctr;

	// register for session events
	new SunRaySessionEventHandler(this);

	/*
	 * Create and register the terminals for the currently active
	 * sessions.
	 */
	createExistingSessionCT();
}

private void
createExistingSessionCT ()
{
	File		displaysDir = new File(displaysFileDir);
	// File.list returns null when the directory is missing or cannot be read.
	String		files[] = displaysDir.list();
	Properties	eventProps;

	if (files == null) {
		debug("createExistingSessionCT", "no files in displays directory");
		return;
	}

	// One Properties object is reused for every display. sessionCreated reads only Xdisplay from
	// it and builds its own Properties, so overwriting the keys on each pass does not change
	// terminals already made.
	eventProps = new Properties();
	eventProps.setProperty("event", SunRay_CTevent_SessionCreated);

	for (int i=0; i < files.length; i++) {
		String	Xdisplay;

		// File names are normalised to a display number, so "3" or ":3.0" becomes "3".
		if ((Xdisplay = getXdisplayNumber(files[i])) == null) {
			debug ("createExistingSessionCT", "file not in X display format: [" +
				files[i] + "]");
			continue;
		}

		if (getSessionID(Xdisplay) == null) {
			debug ("createExistingSessionCT", "Not a Sun Ray X display: [" +
				Xdisplay + "]");
		} else {
			eventProps.setProperty("Xdisplay", Xdisplay);
			eventProps.setProperty("readerName", constructReaderName(Xdisplay));
			sessionEvent(eventProps);
		}
	}
}

/** 
 * Releases the reader allocated for the given handle, if any.
 * 
 */
public static void
deallocateReader(SunRayReaderHandle	sunrayRH)
	throws CardTerminalException
{
	// handlesByID is cleared first, so card events stop reaching this terminal before the native
	// reader is released.
	if (!sunrayRH.isAllocated()) {
		return;
	}

	synchronized (handlesByID) {
		handlesByID.remove(sunrayRH.getTermID());
	}
	sunrayRH.deallocate();
	SRCOM.deallocate(sunrayRH.getSRCOMreaderHandle());
}

static private void
debug (String method, String message)
{
	try {
	    OCFDebug.debugln("SunRayCardTerminalFactory: <" + method + "> " + message);
	} catch (Exception e) {
		// debug output failures are ignored
	}
}

/**
 * Return a reference to the CardTerminal which corresponds to the
 * supplied termID.
 */
public static SunRayCardTerminal 
getCardTerminal(String		termID)
{
	SunRayReaderHandle	sunrayRH = null;
	String				readerName = null;

	// Each link in the chain termID, handle, reader name, terminal can be missing, and any gap
	// yields null.
	if (((sunrayRH = (SunRayReaderHandle)handlesByID.get(termID)) == null) ||
		((readerName = sunrayRH.getReaderName()) == null)) {
		return null;
	}

	return (SunRayCardTerminal) terminalsByName.get(readerName);
}

/**
 * Get a string representing the session ID number
 * associated with the specified X Display ID (Xdisplay).
 */
public static String
getSessionID(String	Xdisplay)
{
	return getTokenFromFile((displaysFileDir + Xdisplay), "SESSION");
}

/**
 * Given a terminal IP address, return the associated unique terminal ID number (termID) 
 */
public static String 
getTermIDfromIP(String	IP)
{
	synchronized (termIDsByIP) {
		return termIDsByIP.getProperty(IP);
	}
}

/**
 * Given a unique terminal ID number (termID), return the terminal IP address paired with it
 */
public static String
getTermIPfromTermID(String	termID)
{
	synchronized (termIDsByIP) {
		// This is a linear scan that returns the first IP mapped to termID. If several IPs share
		// one termID, the result depends on enumeration order.
		for (Enumeration e = termIDsByIP.propertyNames(); e.hasMoreElements(); ) {
			String	IP = (String) e.nextElement();
			if (termIDsByIP.getProperty(IP).equals(termID)) {
				return IP;
			}
		}
	}
	return null;
}

/**
 * Get a string representing the unique number identifying a 
 * Sun Ray DTU (or whatever) to which the session associated with the
 * given X display number (Xdisplay) is currently attached.
 */
public static String
getTermIDfromXdisplay(String	Xdisplay)
{
	return getTokenFromFile((dispinfoFileDir + Xdisplay), "TERMINAL_ID");
}

private static String
getTokenFromFile(String	path, String	tokenName)
{
	// Lines look like "SESSION=12", and asking for "SESSION" yields "12" with whitespace trimmed.
	// A blank line, or a matching name with no value, throws NoSuchElementException. That ends the
	// scan, and null is returned even if the token appears further down.
	if (new File(path).canRead() == false){
		debug("getTokenFromFile", "can't read file: [" + path + "]");
		return null;
	}

	FileReader rdr = null;

	try {
		rdr = new FileReader(path);

		BufferedReader in = new BufferedReader(rdr);
		String line;

		try {
			while(null != (line = in.readLine())) {
				StringTokenizer st = new StringTokenizer(line, "=");
				String name = st.nextToken().trim();
				if(name.equals(tokenName)) {
					// The reader is closed here because this return skips the close after the
					// loop.
					rdr.close();
					return st.nextToken().trim();
				} 
			}
		} catch (IOException ie) {
			debug("getTokenFromFile", "IOException");
		} catch (NoSuchElementException nse) {
			debug("getTokenFromFile", "NoSuchElementException");
		}

		rdr.close();

	} catch (FileNotFoundException fe) {
		debug("getTokenFromFile", "FileNotFoundException");
	} catch (IOException ie) {
		// could be thrown by rdr.close()
	}

	debug("getTokenFromFile", "token: [" + tokenName + "] not found " + 
				"in file: [" + path + "]");

	return null;
}

public static long
getUIDfromXdisplay(String	Xdisplay)
	throws CardTerminalException
{
	String		uidString = null;
	long		uid; 

	uidString = getTokenFromFile(sessionProcDir + Xdisplay, "uid");
	if (uidString == null) {
		throw new CardTerminalException(
			"no UID for X display: [" + Xdisplay + "]");
	}

	try {
		// A uid that is not numeric is reported as a CardTerminalException rather than returned.
		uid = Long.parseLong(uidString);
	} catch (NumberFormatException nfe) {
		throw new CardTerminalException(
			"bad UID: [" + uidString + "] " +
			"for X display: [" + Xdisplay + "]");
	}

	return uid;
}

/**
 * Given an X display designation of the form "#.#" (optionally preceded
 * by ':'), return a string representing the X display number.
 */
public static String
getXdisplayNumber (String	Xdisplay)
{
	String		Xdisplaynum = null;

	if (Xdisplay == null) {
		debug("getXdisplayNumber", "No X display!");
		return null;
	}

	try {
		// For ":3.0" the part before any colon is "3.0", which parseFloat accepts. The part before
		// the dot is "3", and parseInt turns it into "3". Leading zeros are dropped, so "03.0"
		// also gives "3". For "host:3" the first part fails parseFloat, so null is returned.
		StringTokenizer st1 = new StringTokenizer(Xdisplay, ":");
		String token1 = st1.nextToken();
		Float.parseFloat(token1);		// check syntax

		StringTokenizer st = new StringTokenizer(token1, ".");
		Xdisplaynum = Integer.toString(Integer.parseInt(st.nextToken()));
	} catch (NoSuchElementException nse) {
		Xdisplaynum = null;
		debug("getXdisplayNumber", "NoSuchElementException");
	} catch (NumberFormatException nfe) {
		Xdisplaynum = null;
		debug("getXdisplayNumber", "NumberFormatException");
	} 

	if (Xdisplaynum == null) {
		debug ("getXdisplayNumber", 
			"malformed X display: [" + Xdisplay + "]");
		return null;
	}

	return Xdisplaynum;
}

public void 
open()
{
	debug ("open", "here");
}

public void
sessionCreated(Properties	eventProps)
{
	debug ("sessionCreated", "eventProps: [" + eventProps.toString() + "]"); 

	String Xdisplay = eventProps.getProperty("Xdisplay");
	if (Xdisplay == null) {
		debug ("sessionCreated", "No X display!"); 
		return;
	}

	String sessionID = getSessionID(Xdisplay);
	if (sessionID == null) {
		debug ("sessionCreated", 
			"can't get session ID for X display: [" + Xdisplay + "]"); 
		return;
	}

	debug ("sessionCreated", 
		"Xdisplay: [" + Xdisplay + "] " + 
		"sessionID: [" + sessionID + "]"); 

	// With the defaults and display "3" this is "DTU@0:3", and the filterKey set below is ":3".
	String deviceAddress = deviceBaseName + deviceInstance + ":" + Xdisplay;
	String readerName = constructReaderName(Xdisplay);

	Properties	p = new Properties();

	p.setProperty("readerName", readerName);
	p.setProperty("modelName", modelName);
	p.setProperty("deviceAddress", deviceAddress);
	p.setProperty("Xdisplay", Xdisplay);
	p.setProperty("filterKey", ":" + Xdisplay);
	p.setProperty("sessionID", sessionID);

	// A terminal kept from an earlier session is told about the new session but is not added to
	// the registry again.
	if (terminalsByName.containsKey(readerName)) {
		SunRayCardTerminal	ct =
			(SunRayCardTerminal) terminalsByName.get(readerName);
		debug ("sessionCreated", "existing CT found for client");
		ct.sessionCreated(p);
	} else {
		try {
			// The map entry is made before the terminal is added to the registry. If any step
			// throws CardTerminalException, the entry is removed, so a later SessionCreated event
			// builds a new terminal.
			SunRayCardTerminal	ct = new SunRayCardTerminal(p);
			synchronized (terminalsByName) {
				terminalsByName.put(readerName, ct);
			}

			ct.sessionCreated(p);
			ct.addSessionListener(this);
			ctr.add(ct);

			debug ("sessionCreated", 
				"added to CardTerminalRegistry: " +
				"readerName: [" + readerName + "] " +
				"modelName: [" + modelName + "] " +
				"deviceAddress: [" + deviceAddress + "]"); 
		} catch (CardTerminalException cte) {
			synchronized (terminalsByName) {
				terminalsByName.remove(readerName);
			}
			debug ("sessionCreated", "error adding: [" +	readerName + "] " +
				" [" + cte.getMessage() + "]"); 
		}
	}
}

private void
sessionDestroyed(Properties	eventProps)
{
	debug ("sessionDestroyed", "eventProps: [" + eventProps.toString() + "]"); 

	String	Xdisplay = eventProps.getProperty("Xdisplay");
	if (Xdisplay == null) {
		debug ("sessionDestroyed", "No X display!"); 
		return;
	}

	// The reader name is taken from the event rather than built from Xdisplay, so the event must
	// carry it.
	String	readerName = eventProps.getProperty("readerName");

	if (!terminalsByName.containsKey(readerName)) {
		debug ("sessionDestroyed", "terminal not found: [" + readerName + "]"); 
		return;
	}

	SunRayCardTerminal	ct =
		(SunRayCardTerminal) terminalsByName.get(readerName);

	ct.sessionDestroyed(eventProps);

	try {
		// A registry failure is only logged, and the terminal is still dropped from
		// terminalsByName below.
		ctr.remove(readerName);
	} catch (CardTerminalException cte) {
		debug ("sessionDestroyed", "can't remove CT from Card Terminal Registry: [" +	
			cte.getMessage() + "]"); 
	}

	synchronized (terminalsByName) {
		terminalsByName.remove(readerName);
	}

	debug ("sessionDestroyed", 
			"readerName: [" + readerName + "] " + 
			"Xdisplay: [" + Xdisplay + "]"); 
}

/**
 * Dispatch a session event to the matching handler.
 */
public void 
sessionEvent(Properties	eventProps)
{
	String	readerName = eventProps.getProperty("readerName");
	String	event = eventProps.getProperty("event");

	debug ("sessionEvent", "readerName: [" + readerName + "] " + 
							"event: [" + event + "] " + 
							"eventProps: [" + eventProps.toString() + "]"); 

	// Only SessionExit tears a terminal down. The SessionDestroyed notice is advisory and is
	// ignored.
	if (event.equals(SunRay_CTevent_SessionExit)) {
		sessionDestroyed(eventProps); 
	} else if (event.equals(SunRay_CTevent_SessionCreated)) { 
		sessionCreated(eventProps); 
	} else if (event.equals(SunRay_CTevent_SessionDestroyed)) { 
		debug("sessionEvent", "Advisory Session Destroyed event ignored.");
	} else if (event.equals(SunRay_CTevent_SessionConnect) ||
			   event.equals(SunRay_CTevent_SessionDisconnect)) {
		// ignore these events
	} else {
		debug("sessionEvent", "invalid event!"); 
	}
}

}
