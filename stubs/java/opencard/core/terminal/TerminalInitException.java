// Stand-in for the card framework's terminal layer: a terminal or its factory failed to start.
package opencard.core.terminal;

public class TerminalInitException extends CardTerminalException {
	public TerminalInitException(String message) {
		super(message);
	}
}
