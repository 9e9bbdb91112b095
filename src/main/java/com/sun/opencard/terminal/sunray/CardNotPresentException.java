package com.sun.opencard.terminal.sunray;

import opencard.core.terminal.CardTerminalException;

/**
 * The reader holds no card.
 */
public class CardNotPresentException
	extends CardTerminalException
{

public
CardNotPresentException(String	message)
{
	super(message);
}

}
