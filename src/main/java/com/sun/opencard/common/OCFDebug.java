package com.sun.opencard.common;

/**
 * Debug output of the card terminal classes.
 */
public class OCFDebug
{

public static void
debugln(String	message)
{
	System.err.println(message);
}

}
