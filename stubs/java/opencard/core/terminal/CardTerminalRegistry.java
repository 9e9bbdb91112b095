// Stand-in for the card framework's terminal layer: the registry of the terminals in use, by name.
package opencard.core.terminal;

import java.util.Enumeration;
import java.util.Hashtable;

public class CardTerminalRegistry {
	private Hashtable terminals = new Hashtable();

	public synchronized void add(CardTerminal terminal) throws CardTerminalException {
		if (terminals.containsKey(terminal.getName())) {
			throw new CardTerminalException("terminal already registered: " + terminal.getName());
		}
		terminals.put(terminal.getName(), terminal);
	}

	public synchronized void remove(String name) throws CardTerminalException {
		if (terminals.remove(name) == null) {
			throw new CardTerminalException("no terminal registered: " + name);
		}
	}

	public Enumeration getCardTerminals() {
		return terminals.elements();
	}
}
