/*
 * Stand-in for a door lock, a device that can't be had here. Made with its passphrase (and the
 * cards it already knows), it hears the phone's sound command through SndApi on channel 1 and
 * answers with the samples of SndApi.Make(answer, 0):
 * "5", the passphrase's length as one hex digit, the passphrase: 1.
 * "5", "F" or "E", the sort, the passphrase, the card as 8 hex digits: sort 1 enrolls the card and
 * answers 1; sort 2 answers 1 for a known card, and enrolls an unknown one and answers its slot
 * number, 2 upward. Anything else, a wrong passphrase among it, gets no answer.
 */
package lock;

import com.key18.sndapi.SndApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DoorLock {
	private final String passphrase;
	private final List<String> cards = new ArrayList<>();
	private String lastCommand;

	public DoorLock(String passphrase, String... cards) {
		this.passphrase = passphrase;
		this.cards.addAll(Arrays.asList(cards));
	}

	/** Hears the next samples; the answer's samples once a whole command is heard, else null. */
	public synchronized short[] hear(short[] samples) {
		SndApi.OnMic(samples, 1);
		String command = SndApi.Heard(1);
		if (command == null) {
			return null;
		}
		lastCommand = command;
		String answer = answer(command);
		return answer == null ? null : SndApi.Make(answer, 0);
	}

	public synchronized String lastCommand() {
		return lastCommand;
	}

	private String answer(String command) {
		if (command.equals("5" + Integer.toHexString(passphrase.length()).toUpperCase() + passphrase)) {
			return "1";
		}
		int cardAt = 3 + passphrase.length();
		if (command.length() != cardAt + 8 || !command.startsWith("5")
				|| "FE".indexOf(command.charAt(1)) < 0 || !command.startsWith(passphrase, 3)) {
			return null;
		}
		String card = command.substring(cardAt).toLowerCase();
		char sort = command.charAt(2);
		if (sort == '1') {
			if (!cards.contains(card)) {
				cards.add(card);
			}
			return "1";
		}
		if (sort != '2') {
			return null;
		}
		if (cards.contains(card)) {
			return "1";
		}
		cards.add(card);
		return String.valueOf(cards.size() + 1);
	}
}
