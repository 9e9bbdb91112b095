// Stand-in for the card framework's terminal layer: what the framework calls on a terminal factory.
package opencard.core.terminal;

public interface CardTerminalFactory {
	void createCardTerminals(CardTerminalRegistry ctr, String[] terminalInfo)
		throws CardTerminalException, TerminalInitException;

	void open();

	void close();
}
