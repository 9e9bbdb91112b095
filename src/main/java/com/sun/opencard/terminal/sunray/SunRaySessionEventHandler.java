package com.sun.opencard.terminal.sunray;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Watches the displays folder each second and hands the factory a SessionCreated event for each
 * X display that comes with a session, and a SessionExit event for each that goes.
 */
public class SunRaySessionEventHandler
	implements Runnable
{

	private SunRayCardTerminalFactory	factory;
	private Hashtable					Xdisplays = new Hashtable();		// String, String

public
SunRaySessionEventHandler(SunRayCardTerminalFactory	factory)
{
	this.factory = factory;
	Xdisplays = scan(false);

	Thread	watcher = new Thread(this, "SunRaySessionEventHandler");
	watcher.setDaemon(true);
	watcher.start();
}

public void
run()
{
	while (true) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie) {
			return;
		}
		Xdisplays = scan(true);
	}
}

/**
 * Returns the X displays that hold a session now; with report set, sends an event for each that
 * came or went since the last scan.
 */
private Hashtable
scan(boolean	report)
{
	String		files[] = new File(SunRayCardTerminalFactory.displaysFileDir).list();
	Hashtable	now = new Hashtable();

	for (int i = 0; files != null && i < files.length; i++) {
		String	Xdisplay = SunRayCardTerminalFactory.getXdisplayNumber(files[i]);

		if (Xdisplay == null) {
			continue;
		}
		if (Xdisplays.containsKey(Xdisplay)) {
			now.put(Xdisplay, Xdisplay);
		} else if (SunRayCardTerminalFactory.getSessionID(Xdisplay) != null) {
			now.put(Xdisplay, Xdisplay);
			if (report) {
				send(SunRayCardTerminalFactory.SunRay_CTevent_SessionCreated, Xdisplay);
			}
		}
	}
	for (Enumeration e = Xdisplays.keys(); e.hasMoreElements(); ) {
		String	Xdisplay = (String) e.nextElement();

		if (!now.containsKey(Xdisplay)) {
			send(SunRayCardTerminalFactory.SunRay_CTevent_SessionExit, Xdisplay);
		}
	}
	return now;
}

private void
send(String	event, String	Xdisplay)
{
	Properties	eventProps = new Properties();

	eventProps.setProperty("event", event);
	eventProps.setProperty("Xdisplay", Xdisplay);
	eventProps.setProperty("readerName", SunRayCardTerminalFactory.constructReaderName(Xdisplay));
	factory.sessionEvent(eventProps);
}

}
