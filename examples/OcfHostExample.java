import com.sun.opencard.terminal.sunray.SRCOM;
import com.sun.opencard.terminal.sunray.SunRayCardTerminalFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Does the card framework's and the reader device's part for the terminal factory. Each line of
 * standard input, a device event "code termID termIP readerName" or an empty line, is handed to
 * SRCOM; 1.5 s later the registered terminals are printed.
 * Usage: OcfHostExample [readerBaseName [modelName [deviceBaseName]]]
 */
public class OcfHostExample {
	public static void main(String[] args) throws Exception {
		CardTerminalRegistry registry = new CardTerminalRegistry();
		SunRayCardTerminalFactory factory = new SunRayCardTerminalFactory();
		factory.open();
		factory.createCardTerminals(registry, args);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = ""; line != null; line = in.readLine()) {
			StringTokenizer st = new StringTokenizer(line);
			if (st.countTokens() == 4) {
				SRCOM.event(Integer.parseInt(st.nextToken()), st.nextToken(), st.nextToken(), st.nextToken());
			}
			Thread.sleep(1500);
			System.out.println("after [" + line + "]:");
			for (Enumeration e = registry.getCardTerminals(); e.hasMoreElements(); ) {
				CardTerminal terminal = (CardTerminal) e.nextElement();
				System.out.println("  " + terminal.getName() + (terminal.isCardPresent(0) ? " card" : " no card"));
			}
		}
		factory.close();
	}
}
