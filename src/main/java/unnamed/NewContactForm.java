/*
 * Text box for entering a single email address, with its own OK and Back commands. OK checks the
 * text with ContactListScreen.isValidEmail. A valid address becomes a new record that is passed to
 * the ContactListener, which is then told to move on. An invalid address is reported through
 * newContactError. Back returns without adding anything.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class NewContactForm extends TextBox implements
		CommandListener {

	// localized strings
	private static final String emailLabel = Localizer
			.localize("Email address");
	private static final String okLabel = Localizer.localize("OK");
	private static final String backLabel = Localizer.localize("Back");

	private Command okCommand = null;
	private Command backCommand = null;

	private ContactListener listener = null;

	public NewContactForm(ContactListener listener) {
		// Empty at first, limited to 100 characters, and restricted to email-address input.
		super(emailLabel, "", 100, TextField.EMAILADDR);
		this.listener = listener;
		 
		okCommand = new Command(okLabel, Command.OK, 0);
		backCommand = new Command(backLabel, Command.BACK, 1);

		addCommand(okCommand);
		addCommand(backCommand);

		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == this) {
			if (c == okCommand) {
				String email = getString();
				if (ContactListScreen.isValidEmail(email)) {
				    // The id is the hash code of the typed address, and the remaining fields are
				    // null.
				    TabSeparatedRecord address = new TabSeparatedRecord(email.hashCode(), email, null, null, null, null, null, null);
					listener.addContact(address);
					listener.nextScreenNewContact();
				} else {
					listener.newContactError(
							Localizer.localize("Error"),
							Localizer.localize("Email address you entered is invalid."));
				}
				return;
			}
			if (c == backCommand) {
				listener.nextScreenNewContact();
				return;
			}
		}
	}

}
