package com.sun.opencard.terminal.sunray;

import opencard.core.terminal.CardTerminalException;

/**
 * No reader is paired with the terminal's IP address.
 */
public class TerminalUnavailableException
	extends CardTerminalException
{

public
TerminalUnavailableException(String	message)
{
	super(message);
}

}
