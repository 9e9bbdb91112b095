/*
 * Carries one card event for a SunRayCardTerminal so that it can be handled later, when run() is
 * called. Code 1 calls cardInserted with the stored termIP and code 2 calls cardRemoved(0). The
 * reader name is captured once at construction and used as the prefix for log messages.
 */
package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import opencard.core.terminal.TerminalInitException;

/**
 * Instances of this class are used to defer handling of card insertion
 * and removal events.
 */

public class SunRayDeferredEventHandler
	implements Runnable
{

	private static final String		SCCS_ID	= "@(#)SunRayDeferredEventHandler.java\t1.1 02/12/03 SMI";

	private SunRayCardTerminal		cardTerminal;
	private int						event;
	private String					termIP;
	private String					readerName;

public
SunRayDeferredEventHandler(SunRayCardTerminal	cardTerminal,
							int					event,
							String				termIP)
{
	this.cardTerminal = cardTerminal;
	this.event = event;
	this.termIP = termIP;
	// This is read once here, so log lines keep the name the terminal had when the event was
	// created.
	readerName = this.cardTerminal.getReaderName();
}

private void
debug (String method, String message)
{
	try {
	    OCFDebug.debugln("SunRayDeferredEventHandler: <" + method + "> " + message);
	} catch (Exception e) {
		// debug output failures are ignored
	}
}

private void
debugRN (String method, String message)
{
	debug (method + "(" + readerName + ")", message);
}

public void 
run()
{
	switch (event) {

	case 1:		// card inserted
		debug("<run>/CARD_INSERTED_EVENT", "termIP = [" + termIP + "]");
		// run() cannot throw these checked exceptions, so a failed insertion is only written to
		// the debug log.
		try {
			this.cardTerminal.cardInserted(termIP);
		} catch (TerminalInitException e) {
			debugRN("cardInsertedCallback/TerminalInitException",
					"termIP: [" + termIP + "] " +
					"[" + e.getMessage() +"]");
		} catch (CardNotPresentException e) {
			debugRN("cardInsertedCallback/CardNotPresentException",
					"termIP: [" + termIP + "] " +
					"[" + e.getMessage() +"]");
		} catch (TerminalUnavailableException e) {
			debugRN("cardInsertedCallback/TerminalUnavailableException",
					"termIP: [" + termIP + "] " +
					"[" + e.getMessage() +"]");
		}
		break;

	case 2:		// card removed
		debug("<run>/CARD_REMOVED_EVENT", "<nothing more to say>");
		this.cardTerminal.cardRemoved(0);
		break;

	default:
		debug("<run>", "(unknown event: " + this.event + ")");
		break;
	}
}

}
