package com.sun.opencard.terminal.sunray;

/**
 * Receives the reader device library's events: 1 reader connected, 2 reader disconnected,
 * 3 card inserted, 4 card removed.
 */
public interface SRCOMeventListener
{

public void
SRCOMevent(int	event, String	termID, String	termIP, String	SRCOMreaderName);

}
