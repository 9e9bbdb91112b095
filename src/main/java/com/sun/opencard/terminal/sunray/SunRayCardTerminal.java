package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import java.util.Properties;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.TerminalInitException;

/**
 * The card terminal of one session's reader. Card events reach it through the factory and are
 * handled on threads of their own by SunRayDeferredEventHandler.
 */
public class SunRayCardTerminal
	extends CardTerminal
{

	private SunRayReaderHandle			sunrayRH;
	private SunRayCardTerminalFactory	sessionListener;

public
SunRayCardTerminal(Properties	p)
{
	super(p.getProperty("readerName"));
	sunrayRH = new SunRayReaderHandle(getName());
}

public void
addSessionListener(SunRayCardTerminalFactory	factory)
{
	sessionListener = factory;
}

public void
cardInsertedCallback(String	termIP)
{
	new Thread(new SunRayDeferredEventHandler(this, 1, termIP)).start();
}

public void
cardRemovedCallback()
{
	new Thread(new SunRayDeferredEventHandler(this, 2, null)).start();
}

/**
 * Allocates the reader at termIP; with no card there, the handle stays registered so that the
 * next card inserted is routed here.
 */
public void
cardInserted(String	termIP)
	throws	TerminalInitException,
			CardNotPresentException,
			TerminalUnavailableException
{
	SunRayCardTerminalFactory.allocateReader(termIP, sunrayRH);
	cardInserted(0);
}

/**
 * Releases the reader, then registers the handle again so that the next card is routed here.
 */
protected void
cardRemoved(int	slot)
{
	try {
		SunRayCardTerminalFactory.deallocateReader(sunrayRH);
		super.cardRemoved(slot);
		SunRayCardTerminalFactory.allocateReader(sunrayRH.getTermIP(), sunrayRH);
	} catch (CardTerminalException cte) {
		debug("cardRemoved", cte.getMessage());
	}
}

static private void
debug (String method, String message)
{
	try {
	    OCFDebug.debugln("SunRayCardTerminal: <" + method + "> " + message);
	} catch (Exception e) {
		// debug output failures are ignored
	}
}

public String
getReaderName()
{
	return getName();
}

/**
 * Looks for a card in the reader of the terminal that the session's X display is attached to.
 */
public void
sessionCreated(Properties	p)
{
	String	termID = SunRayCardTerminalFactory.getTermIDfromXdisplay(p.getProperty("Xdisplay"));
	String	termIP = SunRayCardTerminalFactory.getTermIPfromTermID(termID);

	debug("sessionCreated", "termID: [" + termID + "] termIP: [" + termIP + "]");
	if (termIP != null) {
		cardInsertedCallback(termIP);
	}
}

public void
sessionDestroyed(Properties	p)
{
	try {
		SunRayCardTerminalFactory.deallocateReader(sunrayRH);
	} catch (CardTerminalException cte) {
		debug("sessionDestroyed", cte.getMessage());
	}
}

}
