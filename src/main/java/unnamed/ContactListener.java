/*
 * Declares callbacks for adding a contact record, advancing screens and reporting errors.
 */
package unnamed;

public interface ContactListener {
	
	public void addContact(TabSeparatedRecord contact);
	public void nextScreenNewContact();
	public void newContactError(String title, String description);

}
