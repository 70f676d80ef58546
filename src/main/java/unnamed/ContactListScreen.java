/*
 * Implicit list screen that shows contact names in alphabetical order, keeps their records in a
 * hashtable keyed by integer id, and persists them in the "mlcontacts" record store.
 * reloadContacts fills the table from the store, and setContacts and the ContactListener callbacks
 * add entries through insertContact. The table starts null, so reloadContacts must run before
 * anything is inserted or saved. commandAction saves before leaving through Back or Select,
 * deletes the highlighted row, and on Synchronize asks MailController to fetch contacts and to
 * upload the names still marked unsynced.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import evdera.Evdera;

public final class ContactListScreen extends List implements CommandListener,
		ContactListener {

	private Command selectCommand = null;
	private Command backCommand = null;
	private Command newCommand = null;
	private Command deleteCommand = null;
	private Command syncCommand = null;
	private Command okCommand = null;
	private Command cancelCommand = null;

	// contacts keyed by id
	private Hashtable contacts = null;

	/**
	 * waitAlert is only given a timeout in setContacts. syncAlert asks the user to confirm a
	 * synchronisation and sends the OK or Cancel choice back to commandAction.
	 */
	private Alert waitAlert = null;
	private Alert syncAlert = null;

	private Evdera navigator = null;

	public ContactListScreen(Evdera navigator) {
		super("Addresses", List.IMPLICIT);
		this.navigator = navigator;

		waitAlert = new Alert("Please wait",
				"Synchronizing contacts on device", null,
				AlertType.INFO);

		syncAlert = new Alert("Synchronize",
				"Do you want to synchronize your contacts?", null,
				AlertType.CONFIRMATION);

		// Create the sync alert options
		okCommand = new Command("OK", Command.OK, 0);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);

		// Add the commands
		syncAlert.addCommand(okCommand);
		syncAlert.addCommand(cancelCommand);

		// Set the command listener
		syncAlert.setCommandListener(this);

		// create the MIDP 2.0 commands

		selectCommand = new Command("Select", Command.OK, 0);

		addCommand(selectCommand);

		backCommand = new Command("Back", Command.EXIT, 1);

		addCommand(backCommand);

		newCommand = new Command("New", Command.ITEM, 2);

		addCommand(newCommand);

		deleteCommand = new Command("Delete", Command.ITEM, 3);

		addCommand(deleteCommand);

		syncCommand = new Command("Synchronize", Command.ITEM, 4);

		addCommand(syncCommand);

		// Set the select command listener
		setSelectCommand(selectCommand);

		// add the command listener for the list
		setCommandListener(this);
	}

	/**
	 * Load errors are swallowed. The table is still created, or cleared, before the store is
	 * opened, so a missing or empty store leaves an empty, non-null table.
	 */
	public final void reloadContacts() {
		try {
			loadFromRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * A new id is enabled, stored, and its name inserted before the first row that compares
	 * greater with String.compareTo, which keeps the rows sorted case-sensitively. For example,
	 * "bob" inserted into ["alice", "carol"] lands at index 1. A known id only updates the stored
	 * record's flags.
	 */
	private synchronized void insertContact(TabSeparatedRecord contact) {
		Integer id = new Integer(contact.id);
		if (!contacts.containsKey(id)) {

			// We ensure that the contact is enabled, selected does not need
			// Checking
			contact.enabled = true;

			contacts.put(id, contact);

			// we need to add it in the list
			int size = size();

			// We insert alphabetically
			for (int i = 0; i < size; i++) {
				String s = getString(i);
				if (s.compareTo(contact.name) > 0) {
					this.insert(i, contact.name, null);
					break;
				}

			}

			// An unchanged size means the loop inserted nothing, because the name sorts after
			// every row or the list was empty, so the name goes at the end.
			if (size == size())
				append(contact.name, null);
		} else {
			// The contact already exists: enable it and take over the new flag
			TabSeparatedRecord old = (TabSeparatedRecord)contacts.get(id);
			old.enabled = true;
			old.selected = contact.selected;
		}

	}

	/**
	 * Uses the hash code of the displayed name as the key, which is the same id that setContacts
	 * derives from name.hashCode().
	 */
	private void removeContact(String contact) {
		Integer id = new Integer(contact.hashCode());
		contacts.remove(id);
	}

	public static boolean isValidEmail(String address) {
		if (address == null || address.length() < 6
				|| address.indexOf('@') == -1 || address.indexOf('.') == -1) {
			return false;
		}

		return true;
	}

	/**
	 * Null or empty input returns without changing the screen. Each id is overwritten with its
	 * name's hash code before insertion, so records with the same name merge into one entry.
	 */
	public final void setContacts(TabSeparatedRecord[] addresses) {
		if (addresses == null || addresses.length == 0) {
			return;
		}

		System.out.println("Contacts list length: " + addresses.length);

		for (int i = 0; i < addresses.length; i++) {
			addresses[i].id = addresses[i].name.hashCode();
			addContact(addresses[i]);
		}

		waitAlert.setTimeout(10);
		navigator.display(this);
	}

	/**
	 * Joins with commas the names whose selected flag is false and sets that flag on each one, so
	 * each name is returned only once. For example, unsynced "a" and "b" give "a,b" in hashtable
	 * order, and no unsynced names give an empty string.
	 */
	private String collectUnsynced() {
		String contact = null;

		StringBuffer buff = new StringBuffer();

		Enumeration elements = contacts.elements();

		TabSeparatedRecord contactRecord = null;

		while (elements.hasMoreElements()) {
			contactRecord = (TabSeparatedRecord)elements.nextElement();

			if (!contactRecord.selected) {
				contact = contactRecord.name;

				System.out.println("address " + contact
						+ " needs to get on the server");
				buff.append(contact);
				buff.append(',');

				contactRecord.selected = true;
			}
		}

		if (buff.length() > 0) {
			// Drops the comma left after the last name.
			buff.setLength(buff.length() - 1);
		}

		return buff.toString();
	}

	public final void commandAction(Command c, Displayable d) {

		// Commands from this list and from syncAlert both arrive here and are told apart by the
		// displayable.
		if (d == this) {

			if (c == backCommand) {
				try {
					// A failed save is only printed; the navigator is still told that no address
					// was chosen (null).
					saveToRecordStore();
				} catch (Exception e) {
					System.out.println(" => commandAction.saveToRMS(): " + e.toString());
				}

				navigator.addressSelected(null, 0);

				return;
			}

			// Matches either the list's default select command or the one installed with
			// setSelectCommand.
			if ((c == List.SELECT_COMMAND || c == selectCommand)) {

				// save the contacts, then report the selected address
				try {
					saveToRecordStore();
				} catch (Exception e) {
					System.out.println(" => commandAction.saveToRMS(): " + e.toString());
				}

				// The index is -1 when nothing is selected, and that case is reported as null.
				int index = getSelectedIndex();
				if (index >= 0) {
					String item = getString(index);

					navigator.addressSelected(item, 0);

				} else {
					navigator.addressSelected(null, 0);
				}

				return;
			}

			if (c == newCommand) {
				navigator.display(new NewContactForm(this));
				return;
			}

			if (c == deleteCommand) {

				boolean[] indices = new boolean[size()];
				// the highlighted row of this implicit list is the selected one
				if (getSelectedIndex() >= 0) setSelectedIndex(getSelectedIndex(), true);
				getSelectedFlags(indices);

				int deleted = 0;
				for (int i = 0; i < indices.length; i++) {

					if (indices[i]) {
						// Each deletion shifts later rows up by one, so the original index is
						// reduced by the number of rows already deleted. For example, flags at 1
						// and 3 delete row 1 and then row 2.
						int index = i - deleted;
						deleted++;
						String item = getString(index);
						removeContact(item);

						delete(index);

					}
				}

				return;
			}

			if (c == this.syncCommand) {
				// Download new contacts, then upload unsynced ones
				MailController.getInstance().fetchContacts();
				MailController.getInstance().uploadContacts(collectUnsynced());

				return;
			}

		} else if (d == syncAlert) {

			// The list is shown again whichever button was pressed, before any synchronisation
			// starts.
			syncAlert.setTimeout(10);
			navigator.display(this);
			// Do nothing if cancel has been selected
			if (c == okCommand) {

				// Download new contacts if any
				MailController.getInstance().fetchContacts();

				// Upload new
				MailController.getInstance().uploadContacts(collectUnsynced());
			}

		}

	}

	/**
	 * Reads record 1, which holds an int count followed by that many UTF strings; each string is
	 * parsed and passed through insertContact. A missing store is logged and rethrown, and a store
	 * with no records is closed and reported with an exception. Once the store is open, finally
	 * closes it.
	 */
	private void loadFromRecordStore() throws Exception {
		RecordStore rs = null;

		if (contacts == null) {
			contacts = new Hashtable();
		} else {
			contacts.clear();
		}

		try {
			rs = RecordStore.openRecordStore("mlcontacts", false);
		} catch (RecordStoreNotFoundException e) {
			Log.error("EmailList.loadFromRMS(): " + e.toString());
			throw e;
		}

		if (rs.getNumRecords() == 0) {
			rs.closeRecordStore();
			throw new Exception("LevelValues record store has no records");
		}
		ByteArrayInputStream is = null;
		DataInputStream dis = null;
		try {
			byte[] largest = rs.getRecord(1);
			is = new ByteArrayInputStream(largest);
			dis = new DataInputStream(is);
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {

				insertContact(TabSeparatedRecord.parse(dis.readUTF()));
			}

			is.close();
			dis.close();

		} catch (RecordStoreNotOpenException e) {
			Log.error("EmailList.loadFromRMS(): " + e.toString());
			throw e;
		} catch (Exception e) {
			Log.error("EmailList.loadFromRMS(): " + e.toString());
			throw e;
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Rebuilds the store from scratch. The delete failing, for example because the store does not
	 * exist yet, is only logged. The store is then recreated with a single record, so
	 * loadFromRecordStore finds it as record 1.
	 */
	private void saveToRecordStore() throws Exception {
		try {
			RecordStore.deleteRecordStore("mlcontacts");
		} catch (Exception e) {
			Log.error("EmailList.saveToRMS(): " + e.toString());
		}

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("mlcontacts", true);
		} catch (Exception e) {
			Log.error("EmailList.saveToRMS(): " + e.toString());
			throw e;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		DataOutputStream dos = new DataOutputStream(os);

		// The count comes first and must equal the number of strings that follow, because the
		// reader loops exactly that many times.
		dos.writeInt(contacts.size());
		Enumeration keys = contacts.keys();
		while (keys.hasMoreElements()) {

			Integer key = (Integer)keys.nextElement();
			dos.writeUTF(((TabSeparatedRecord)contacts.get(key)).toString());
		}

		dos.close();

		byte[] outArray = os.toByteArray();
		try {
			rs.addRecord(outArray, 0, outArray.length);
			os.close();

			rs.closeRecordStore();

		} catch (Exception e) {
			Log.error("EmailList.saveToRMS(): " + e.toString());
			rs.closeRecordStore();
			throw e;
		}
	}

	/**
	 * Entry point for NewContactForm through ContactListener; an address whose id already exists
	 * is merged, not duplicated.
	 */
	public final void addContact(TabSeparatedRecord contact) {
		insertContact(contact);
	}

	/**
	 * Called by the new-contact form on both OK and Back to return to this list.
	 */
	public final void nextScreenNewContact() {
		navigator.display(this);
	}

	public final void newContactError(String errorMessage, String type) {
		navigator.emailListError(errorMessage, type);
	}

}
