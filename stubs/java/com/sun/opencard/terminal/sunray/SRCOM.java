// Stand-in for SRCOM, the reader device library that the factory loads from its native library
// path: it keeps which readers are connected and which hold a card, and hands the device's
// events to the listener once init has run. event() is the device's side.
package com.sun.opencard.terminal.sunray;

import java.util.Enumeration;
import java.util.Hashtable;

import opencard.core.terminal.TerminalInitException;

public class SRCOM
{
	public static final String[]	SRCOMeventS = { "EVENT_NONE", "EVENT_READER_CONNECTED",
		"EVENT_READER_DISCONNECTED", "EVENT_CARD_INSERTED", "EVENT_CARD_REMOVED" };

	private static SRCOMeventListener	listener;
	private static Hashtable			readers = new Hashtable();	// termID, String[] {termIP, readerName}
	private static Hashtable			cards = new Hashtable();	// termID, termID
	private static int					lastHandle = 0;

/**
 * Takes the listener and reports each reader already connected to it; the libraries are not loaded.
 */
public static synchronized void
init(SRCOMeventListener	l, String	srcomLib, String	scbusLib)
	throws TerminalInitException
{
	listener = l;
	for (Enumeration e = readers.keys(); e.hasMoreElements(); ) {
		String		termID = (String) e.nextElement();
		String[]	reader = (String[]) readers.get(termID);
		listener.SRCOMevent(1, termID, reader[0], reader[1]);
	}
}

public static void
event(int	code, String	termID, String	termIP, String	readerName)
{
	SRCOMeventListener	l;

	synchronized (SRCOM.class) {
		switch (code) {
		case 1:	readers.put(termID, new String[] { termIP, readerName }); break;
		case 2:	readers.remove(termID); cards.remove(termID); break;
		case 3:	cards.put(termID, termID); break;
		case 4:	cards.remove(termID); break;
		}
		l = listener;
	}
	if (l != null) {
		l.SRCOMevent(code, termID, termIP, readerName);
	}
}

public static synchronized int
allocate(String	termID)
	throws CardNotPresentException
{
	if (!cards.containsKey(termID)) {
		throw new CardNotPresentException("no card in reader of termID: [" + termID + "]");
	}
	return ++lastHandle;
}

/**
 * The stand-in holds no reader, so there is nothing to release.
 */
public static void
deallocate(int	handle)
{
}

}
