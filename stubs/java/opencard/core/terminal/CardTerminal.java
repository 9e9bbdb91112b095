// Stand-in for the card framework's terminal layer: a named terminal that records which of its
// slots hold a card.
package opencard.core.terminal;

import java.util.BitSet;

public abstract class CardTerminal {
	private String name;
	private BitSet cards = new BitSet();

	protected CardTerminal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	protected synchronized void cardInserted(int slot) {
		cards.set(slot);
	}

	protected synchronized void cardRemoved(int slot) {
		cards.clear(slot);
	}

	public synchronized boolean isCardPresent(int slot) {
		return cards.get(slot);
	}
}
