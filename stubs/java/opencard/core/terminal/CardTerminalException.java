// Stand-in for the card framework's terminal layer: the error of a card terminal.
package opencard.core.terminal;

public class CardTerminalException extends Exception {
	public CardTerminalException(String message) {
		super(message);
	}
}
