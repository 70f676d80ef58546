/*
 * Drives the user interface of a mobile mail client running as a MIDP MIDlet. The constructor
 * probes optional device APIs, and the first startApp shows a splash canvas and registers this
 * object with MailController, HttpUtil and Screens. Each form, list, text box and command is built
 * lazily by its own get_ method and cached in a field. This object is the command listener for
 * almost every screen. commandAction finds the screen by identity, then the command, checks the
 * typed values and hands them to the MailController singleton or to the static fields of Storage.
 * The cached screens share state: the mailbox type picked in the account-type list, together with
 * the POP, IMAP, webmail and SMTP fields, is read again on later screens.
 */
package evdera;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AttachmentView;
import unnamed.ContactListScreen;
import unnamed.ContactListener;
import unnamed.HttpUtil;
import unnamed.Localizer;
import unnamed.Log;
import unnamed.MailController;
import unnamed.MainCanvas;
import unnamed.NewContactForm;
import unnamed.Screens;
import unnamed.SplashCanvas;
import unnamed.Storage;
import unnamed.TabSeparatedRecord;

/**
 * Acts both as the MIDlet and as the listener for the screens it builds. As a CommandListener it
 * receives every command from the forms and lists it registers itself on. As a ContactListener it
 * receives the callbacks near the end of the class, which either return to the main canvas or show
 * timed error alerts.
 */
public class Evdera extends MIDlet implements CommandListener, ContactListener {

    /**
     * Most fields below stay null until their get_ method first runs, and from then on they hold
     * that same instance. commandAction compares the incoming Displayable and Command with these
     * fields using ==. That comparison only matches because each getter returns the cached object,
     * so new screens or commands should be reached through their getters, not built again.
     */
    private Form welcomeForm;
    private StringItem welcomeText;
    /**
     * A single OK command is shared by most forms. commandAction tests which screen raised it
     * before it tests the command, so one instance can mean different things on different screens.
     */
    private Command okCommand;
    private Form userInfoForm;
    private TextField emailAddressField;
    private TextField mobileNumberField;
    private Command homeCommand;
    private Form createAccountForm;
    private StringItem userInfoStatus;
    private StringItem createAccountStatus;
    private TextField createLoginField;
    private TextField createPasswordField;
    private Command backCommand;
    private Form loginForm;
    private StringItem editAccountStatus;
    private TextField changeLoginField;
    private TextField changePasswordField;
    private Command cancelCommand;
    /**
     * Kept separate from okCommand so the login form's OK is labelled "Login" and is matched on
     * its own in the loginForm branch.
     */
    private Command loginOkCommand;
    private Command cancelCommand3;
    private Form settingsForm;
    private ChoiceGroup fontSizeChoice;
    private ChoiceGroup messageSizeChoice;
    private Font smallFont;
    private Command backCommand2;
    private Font largeFont;
    private ChoiceGroup checkNewChoice;
    private ChoiceGroup pageSizeChoice;
    private Command loginHomeCommand;
    private Command forgotPasswordCommand;
    private List serviceList;
    private Command backCommand3;
    private Command deleteCommand;
    private Command newMailboxCommand;
    private Command editCommand;
    private Command updateListCommand;
    private Command backCommand5;
    private Command backCommand6;
    private Form popServiceForm;
    private Form newAccountWelcomeForm;
    /**
     * Stays null when the splash resource cannot be loaded, because get_splashscreen swallows the
     * IOException. Callers must accept a null image.
     */
    private Image splashImage;
    private ChoiceGroup listTypeChoice;
    private Form forgotPasswordForm;
    private StringItem forgotPasswordStatus;
    private TextField forgotPasswordEmailField;
    private StringItem forgotPasswordNote;
    private SplashCanvas splashCanvas;
    private MainCanvas mainCanvas;
    private Command itemCommand4;
    private TextField confirmPasswordField;
    private StringItem accountCreatedItem;
    private StringItem deleteConfirmItem;
    private Form composeForm;
    private TextBox messageBodyBox;
    private Command composeCancelCommand;
    private Command textBoxBackCommand;
    private TextField msgComposeField;
    private Command contactsCommand;
    private Form imapForm;
    private Form webmailForm;
    private TextField popLoginField;
    private TextField popPasswordField;
    private TextField popHostnameField;
    private ChoiceGroup popOptionsChoice;
    private TextField imapLoginField;
    private TextField imapPasswordField;
    private TextField imapHostnameField;
    private ChoiceGroup imapOptionsChoice;
    private StringItem phoneNote;
    private Form cannotConnectForm;
    private Command cannotConnectHomeCommand;
    private StringItem cannotConnectText;
    private TextField webmailEmailField;
    private TextField webmailPasswordField;
    private StringItem webmailStatus;
    private StringItem imapStatus;
    private StringItem popStatus;
    private List imapFoldersList;
    private List createServiceList;
    private Form createServiceEmailForm;
    private Command backCreateServiceCommand;
    private Command backAccountCommand;
    private StringItem createEmailStatus;
    private TextField createEmailField;
    private Command viewCommand;
    private Command signCommand;
    private Command makeDefaultCommand;
    private TextBox signatureBox;
    private Command setCommand;
    private Form helpForm;
    private Command backCommand8;

    /**
     * Reports the flag the constructor set from the File Connection version property; it is true
     * only when that property was non-null.
     */
    public boolean supportsJSR75() {
        return hasFileConnection;
    }
    
    /**
     * Reflects only whether the media API version property exists. No camera hardware is queried
     * here.
     */
    public boolean supportsCamera() {
        return hasCamera;
    }
    
    /**
     * True when the PIM version system property was present when this object was constructed.
     */
    public boolean supportsPIM() {
        return hasPim;
    }
    
    /**
     * Attachments are allowed when either the file API or the media API is present. For example, a
     * device with a File Connection version but no media version gives true || false, which is
     * true.
     */
    public boolean attachmentsSupported() {
        if (supportsJSR75() || supportsCamera()) return true;
        else return false;
    }

    /**
     * Cached list of a message's attachments, built by get_viewAttachmentList. Its selected index
     * is passed to downloadAttachment.
     */
    private List attachmentList;
    private StringItem composeStatus;
    private StringItem attachedFileLabel;
    private Form filtersForm;
    private ChoiceGroup filterOptionsChoice;
    private TextField toFilterField;
    private TextField fromFilterField;
    private TextField subjectFilterField;
    private StringItem filtersNote;
    private Command imapFiltersCommand;
    private Command popFiltersCommand;
    private Command webmailFiltersCommand;
    private Form paymentForm;
    private Form paymentCardForm;
    private List paymentChoice;
    private Form upgradeForm;
    private StringItem upgradeText;
    private StringItem billingStatus;
    private StringItem billingRateText;
    private TextField billingMobileField;
    private StringItem billingCardStatus;
    private TextField cardNumberField;
    private TextField cardExpiryField;
    private TextField cardNameField;
    private Command paymentHomeCommand;
    private Form genericErrorForm;
    private StringItem genericErrorText;
    private Form changePasswordForm;
    private StringItem changePasswordText;
    private TextField oldPasswordField;
    private TextField newPassword1Field;
    private TextField newPassword2Field;
    private Command homeCommandCP;
    private Alert questionAlert;
    private Command alertYesCommand;
    private Command alertNoCommand;
    private Form knownServiceForm;
    private Command okKnownCommand;
    private StringItem knownServiceStatus;
    private TextField knownServicePasswordField;
    /**
     * Holds the account form (POP, IMAP or webmail) that opened the shared filters form, so the
     * filters form's OK can return to it. It is set only by the three Filters command branches.
     */
    private Form previousForm;
    
    private Form blankForm = null;
    /**
     * The email list screen's email text field.
     */
    private TextField emailFieldItem = null;
    /**
     * The email list screen's name text field.
     */
    private TextField nameFieldItem = null;
    /**
     * The email list screen's address text field.
     */
    private TextField addressFieldItem = null;
    /**
     * The email list screen's address SELECT command.
     */
    private Command addrSelectCommand = null;
    /**
     * The email list screen's address BACK command.
     */
    private Command addrBackCommand = null;

    /**
     * Contact list screen
     */
    private ContactListScreen contactList = null;

    // The version string of the File Connection API.
    private String fileConnectionVersion = null;

    // Indicates whether the device has File Connection.
    private boolean hasFileConnection = false;

    // The version string of the Camera API.
    private String mediaVersion = null;

    // Indicates whether the device has a camera.
    private boolean hasCamera = false;

    // The version string of the PIM API.
    private String pimVersion = null;

    // Indicates whether the device has PIM.
    private boolean hasPim = false;

    /**
     * Probes three optional device APIs by reading their version system properties. A property
     * that is absent comes back as null, and each has-flag records that null check. The flags are
     * fixed for the life of the MIDlet.
     */
    public Evdera() {
        // Get version information about the File Connection API.
        fileConnectionVersion = System.getProperty(
                "microedition.io.file.FileConnection.version");
        // Only the null-ness of the version string is used for the flag; the string itself is kept
        // in a field.
        hasFileConnection = (fileConnectionVersion != null);

        // Get version information about the Media API.
        mediaVersion = System.getProperty("microedition.media.version");
        hasCamera = (mediaVersion != null);

        // Get version information about the PIM API.
        pimVersion = System.getProperty("microedition.pim.version");
        hasPim = (pimVersion != null);
    }

    /**
     * Guards initialize. startApp can be called again after the MIDlet resumes from a pause, and
     * this flag keeps the splash screen and the registrations from running a second time.
     */
    private boolean started = false;

    /**
     * Runs the startup sequence once. It creates the OK command, puts the splash canvas on screen,
     * and passes this MIDlet to the controller, HTTP and screen helpers. It hooks up the
     * attachment view and then starts the splash canvas loading.
     */
    private void initialize() {
        if (!started) {
            // Built directly here, before any screen exists. Later get_okCommand calls find it
            // non-null and return this same instance.
            okCommand = new Command(Localizer.localize("Ok"), Command.OK, 1);           
            // The splash canvas goes on screen before the helpers are registered and loading
            // begins, so the user sees it while loadAll runs.
            display(get_splashCanvas());
            // MailController, HttpUtil and Screens are handed this object before loadAll starts,
            // so any of them reached during loading can already call back into it.
            MailController.getInstance().setEvdera(this);
            HttpUtil.setEvdera(this);
            Screens.setEvdera(this);
            // Sets a field on the cached AttachmentView directly; the getter creates the view
            // first if needed.
            get_attachmentView().controller = this;
            // started becomes true only after loadAll returns. If loadAll throws, the flag stays
            // false and the next startApp runs the whole sequence again.
            get_splashCanvas().loadAll();
            started = true;
        }
    }

    /**
     * Shows the message under the fixed title "Error". The title is passed unlocalized, while
     * callers usually localize the message itself.
     */
    public void showError(String err) {
        showAlert("Error", err);
    }

    /**
     * Builds a modal error alert over the current screen. If the alert icon fails to load for any
     * reason, the exception is swallowed and the alert is built with a null image.
     */
    private void showAlert(String title, String text) {
        Image loadImage = null;
        try {
            loadImage = Image.createImage("/icon-alert.png");
        } catch (Exception e) {
        }
        Alert errorAlert = new Alert(title, text, loadImage, AlertType.ERROR);
        // With Alert.FOREVER the alert stays until the user dismisses it, rather than timing out.
        errorAlert.setTimeout(Alert.FOREVER);
        AlertType.ERROR.playSound(getDisplay());
        // Passing the current screen as the next displayable means dismissing the alert returns
        // the user to the screen they were on.
        getDisplay().setCurrent(errorAlert, getDisplay().getCurrent());
    }

    /**
     * Routes every command by checking the source screen with == against the cached fields, then
     * the command. The checks run in a fixed else-if chain, so only the first matching screen's
     * branch runs. A screen that has not been built yet has a null field and can never match. Any
     * command on the question alert that is not Yes counts as No.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == welcomeForm) {
            if (command == okCommand) {
                // The welcome screen leads straight into the new-account flow by showing the
                // user-info form.
                display(get_userInfo());
            }
        } else if (displayable == userInfoForm) {
            if (command == homeCommand) {
                display(get_homeList());
            } else if (command == okCommand) {
                // checkEmail returns an empty string when the address passes, so a non-empty
                // result is the message to show.
                String err = checkEmail(get_emailAddress().getString());
                if (err.length() > 0) {
                    showError(err);
                } else {
                    // The email and mobile number stay in the cached user-info fields. The
                    // create-account OK branch reads them back from there, not from anything
                    // passed along.
                    display(get_createAccountForm());
                }
            }
        } else if (displayable == createAccountForm) {
            if (command == backCommand) {
                display(get_userInfo());
            } else if (command == okCommand) {
                // The login and password must each be at least 5 characters. The fields hold at
                // most 16, so valid values are 5 to 16 characters long. For example, "abcd" is
                // rejected with the login message and the password is not checked.
                if (get_createLogin().getString().length() < 5) {
                    showError(Localizer.localize("Your new Login must be at least 5 characters."));
                    return;
                }
                if (get_createPassword().getString().length() < 5) {
                    showError(Localizer.localize("Your new password must be at least 5 characters."));
                    return;
                }
                // The password is confirmed only after both length checks pass. An exact string
                // comparison is used, so case differences count as a mismatch.
                if (!get_createPassword().getString().equals(get_confirmPassword().getString())) {
                    showError(Localizer.localize("Your passwords do not match."));
                    return;
                }
                // The email and mobile come from the user-info form shown earlier, which is still
                // cached. The login and password come from this form.
                String email = get_emailAddress().getString();
                String mobile = get_mobileNumber().getString();
                String login = get_createLogin().getString();
                String pass = get_createPassword().getString();
                // The new credentials go into Storage's static fields before the account is
                // created. userKey is cleared so no key from an earlier login is reused.
                Storage.userName = login;
                Storage.userPassword = pass;
                Storage.userKey = null;
                MailController.getInstance().createAccount(login, pass, email, mobile);
                // Runs only after createAccount has returned, so connectWithSettings sees the
                // Storage fields set just above.
                MailController.getInstance().connectWithSettings();
            }
        } else if (displayable == loginForm) {
            if (command == loginOkCommand) {
                // The password is checked before the login, so when both are too short the user
                // sees only the password message.
                if (get_changePassword().getString().length() < 5) {
                    showError(Localizer.localize("Your password must be at least 5 characters."));
                    return;
                }
                if (get_changeLogin().getString().length() < 5) {
                    showError(Localizer.localize("Your login must be at least 5 characters."));
                    return;
                }
                // The typed login and password replace the stored ones in memory, and userKey is
                // cleared so the next login starts without a key.
                Storage.userName = get_changeLogin().getString();
                Storage.userPassword = get_changePassword().getString();
                Storage.userKey = null;
                // A failure to save is ignored on purpose. Login still goes ahead with the
                // in-memory values, which then last only for this session.
                try {
                    Storage.saveUserInfo();
                } catch (Exception e) {
                }
                MailController.getInstance().logIn();
            } else if (command == loginHomeCommand) {
                display(get_homeList());
            } else if (command == forgotPasswordCommand) {
                display(get_forgotPasswordForm());
            }
        } else if (displayable == settingsForm) {
            if (command == okCommand) {
                // Home is shown before the preferences are saved. A save error therefore appears
                // as an alert over the home screen.
                display(get_homeList());
                // The array order is font size, list type, message size, check-new and page size.
                // This is the same order get_settings uses to restore them. For example, Large,
                // Expanded, 2000, Never and 20 per page give {2, 1, 1, 0, 1}.
                int[] prefs = {get_settingsFontSize().getSelectedIndex(), get_settingsListType().getSelectedIndex(), get_settingsMessageSize().getSelectedIndex(),
                    get_settingsCheckNew().getSelectedIndex(), get_settingsPageSize().getSelectedIndex()};
                // All three steps share one try. If savePrefs throws, neither apply step runs, and
                // the only sign is the error alert.
                try {
                    Storage.savePrefs(prefs);
                    Storage.applyPrefs(prefs, get_mainCanvas());
                    Storage.applyTimingPrefs(prefs);
                } catch (Exception e) {
                    showError(Localizer.localize("Your settings could not be saved."));
                }
            }
        } else if (displayable == popServiceForm) {
            // Requires a login, a server and a password in that order. Each empty field stops the
            // branch with its own message before anything is saved.
            if (command == okCommand) {
                String popUser = get_popServerLogin().getString();
                String popServer = get_popServerHostname().getString();
                String popPass = get_popServerPassword().getString();
                if (popUser.length() == 0) {
                    showError(Localizer.localize("Please provide the login name for the mailbox."));
                    return;
                }
                if (popServer.length() == 0) {
                    showError(Localizer.localize("Please provide the server name for the mailbox."));
                    return;
                }
                if (popPass.length() == 0) {
                    showError(Localizer.localize("Please provide the password for the mailbox."));
                    return;
                }
                // Option 1 of the POP options group is SMTP authentication and option 0 is SSL,
                // following the item order in get_popServerOptions.
                boolean smtpAuth = get_popServerOptions().isSelected(1);
                if (smtpAuth) {
                    // The SMTP form is pre-filled with the POP credentials, since the same account
                    // often serves both. Saving then happens later from the smtpForm branch.
                    get_smtpUser().setString(popUser);
                    get_smtpPassword().setString(popPass);
                    get_smtpServer().setString(popServer);
                    display(get_smtpService());
                } else {
                    // The mailbox address is the one typed on the create-mailbox form. The POP
                    // login can be a different string.
                    String popMail = get_createEmailServiceEmail().getString();
                    boolean popSsl = get_popServerOptions().isSelected(0);
                    // Folder -1 stands for the folder index the IMAP path passes. SMTP
                    // authentication is off, so the three SMTP arguments are empty strings.
                    MailController.getInstance().saveMailbox("pop", popMail, popUser, popPass, popServer, -1, popSsl, false, "", "", "");
                }
            } else if (command == popFiltersCommand) {
                display(get_emailFilters());
                // Remembers which form to return to. The filters form's OK reads this field to go
                // back.
                this.previousForm = popServiceForm;
            } else if (command == backAccountCommand) {
                // The "backaccount" tag tells the controller which question is being answered when
                // onQuestionAnswered later fires from the confirmation alert.
                MailController.getInstance().showQuestion("backaccount", Localizer.localize("Do you want to cancel account setup?"), Localizer.localize("Cancel Account Setup"), "/icon-alert.png");
            }
        } else if (displayable == serviceList) {
            // The index is read once for all the branches below. On an empty list,
            // List.getSelectedIndex returns -1.
            int id = get_serviceList().getSelectedIndex();
            if (command == backCommand3) {
                display(get_homeList());
            } else if (command == updateListCommand) {
                MailController.getInstance().fetchMailboxList();
            } else if (command == editCommand) {
                // Editing needs a real selection (id >= 0) that the controller agrees can be
                // opened. The create-mailbox form is shown only when editService reports success.
                if (id >= 0 && MailController.getInstance().canOpenFolder(id)) {
                    if (MailController.getInstance().editService(id)) {
                        display(get_createServiceEmail());
                    }
                }
            } else if (command == deleteCommand) {
                if (MailController.getInstance().canOpenFolder(id)) {
                    // The question text embeds the selected mailbox's label, for example "Do you
                    // want to delete mailbox Work ?". The actual deletion waits for the
                    // "deleteservice" answer.
                    MailController.getInstance().showQuestion("deleteservice", new StringBuffer().
                            append(Localizer.localize("Do you want to delete mailbox ")).append(get_serviceList().getString(id)).append(" ?").toString(), Localizer.localize("Delete Mailbox"), "/icon-alert.png");
                }
            } else if (command == newMailboxCommand) {
                // The service form is cleared first so a new mailbox does not inherit values left
                // in the cached fields by an earlier edit.
                MailController.getInstance().clearServiceForm();
                display(get_createServiceEmail());
            } else if (command == viewCommand) {
                // Reached both from the View menu command and from the list's select action,
                // because get_serviceList makes View the select command.
                MailController.getInstance().openSelectedService();
            } else if (command == signCommand) {
                this.display(get_signature());
            } else if (command == makeDefaultCommand) {
                MailController.getInstance().setDefaultMailbox(id);
            }
        } else if (displayable == signatureBox) {
            if (command == setCommand) {
                // The whole text of the signature box is passed on, including an empty string.
                String sig = get_signature().getString();
                MailController.getInstance().setSignature(sig);
            } else if (command == textBoxBackCommand) {
                display(get_serviceList());
            }
        } else if (displayable == newAccountWelcomeForm) {
            if (command == okCommand) {
                // Ends the first-run state. The controller is reset and its newAccount flag
                // cleared before the first list entry is selected and opened.
                MailController.getInstance().resetState();
                MailController.getInstance().newAccount = false;
                // Selects entry 0 so that openSelectedService, which works on the current
                // selection, opens the first mailbox.
                get_serviceList().setSelectedIndex(0, true);
                MailController.getInstance().openSelectedService();
            }
        } else if (displayable == forgotPasswordForm) {
            if (command == okCommand) {
                // Uses the same checkEmail rules as account creation; a request is sent only when
                // the address passes.
                String err = checkEmail(get_forgotPasswordEmail().getString());
                if (err.length() > 0) {
                    showError(err);
                } else {
                    MailController.getInstance().requestPasswordReset(get_forgotPasswordEmail().getString());
                }
            }
        } else if (displayable == composeForm) {
            if (command == okCommand) {
                // Copies the single-line edit field's text into the main canvas, then returns to
                // it. Cancel returns without copying.
                get_mainCanvas().setText(get_msgCompose().getString());
                display(get_mainCanvas());
            } else if (command == composeCancelCommand) {
                display(get_mainCanvas());
            }
        } else if (displayable == messageBodyBox) {
            if (command == okCommand) {
                // Same hand-off as the compose form, but from the larger message-body text box.
                get_mainCanvas().setText(this.get_messageBody().getString());
                display(get_mainCanvas());
            } else if (command == textBoxBackCommand) {
                display(get_mainCanvas());
            }
        } else if (displayable == webmailForm) {
            if (command == okCommand) {
                // The webmail address is checked as an email before the password is checked for
                // emptiness, so a bad address hides a missing password.
                String wEmail = get_webmailEmail().getString();
                String wPass = get_webmailPassword().getString();
                String err = checkEmail(wEmail);
                if (err.length() > 0) {
                    showError(err);
                } else if (wPass.length() == 0) {
                    showError(Localizer.localize("Please provide the password for the mailbox."));
                } else {
                    String popMail = get_createEmailServiceEmail().getString();
                    // For webmail the address serves as both the login and the server argument.
                    // There is no folder, SSL or SMTP data.
                    MailController.getInstance().saveMailbox("webmail", popMail, wEmail, wPass, wEmail, -1, false, false, "", "", "");
                }
            } else if (command == webmailFiltersCommand) {
                display(get_emailFilters());
                this.previousForm = webmailForm;
            } else if (command == backAccountCommand) {
                MailController.getInstance().showQuestion("backaccount", Localizer.localize("Do you want to cancel account setup?"), Localizer.localize("Cancel Account Setup"), "/icon-alert.png");
            }
        } else if (displayable == cannotConnectForm) {
            if (command == okCommand) {
                // OK on the connection-failure screen defers to the controller; Home returns to
                // the home list.
                MailController.getInstance().openFailurePage();
            } else if (command == cannotConnectHomeCommand) {
                display(get_homeList());
            }
        } else if (displayable == imapForm) {
            if (command == okCommand) {
                String imapUser = get_imapLogin().getString();
                String imapServer = get_imapHostname().getString();
                String imapPass = get_imapPassword().getString();
                if (imapUser.length() == 0) {
                    showError(Localizer.localize("Please provide the login name for the mailbox."));
                    return;
                }
                if (imapServer.length() == 0) {
                    showError(Localizer.localize("Please provide the server name for the mailbox."));
                    return;
                }
                if (imapPass.length() == 0) {
                    showError(Localizer.localize("Please provide the password for the mailbox."));
                    return;
                }
                // Uses the same option order as POP: index 1 is SMTP authentication and index 0 is
                // SSL.
                boolean smtpAuth = get_imapOptions().isSelected(1);
                if (smtpAuth) {
                    get_smtpUser().setString(imapUser);
                    get_smtpPassword().setString(imapPass);
                    get_smtpServer().setString(imapServer);
                    this.display(get_smtpService());
                } else {
                    boolean imapSsl = get_imapOptions().isSelected(0);
                    // IMAP is not saved here. The folders are fetched first, and the save happens
                    // when a folder is chosen in imapFoldersList.
                    MailController.getInstance().retrieveImapFolders(imapUser, imapPass, imapServer, imapSsl);
                }
            } else if (command == this.imapFiltersCommand) {
                display(get_emailFilters());
                this.previousForm = imapForm;
            } else if (command == backAccountCommand) {
                MailController.getInstance().showQuestion("backaccount", Localizer.localize("Do you want to cancel account setup?"), Localizer.localize("Cancel Account Setup"), "/icon-alert.png");
            }
        } else if (displayable == imapFoldersList) {
            if (command == okCommand) {
                // Every value is re-read from the cached IMAP and SMTP fields, so what the user
                // typed on the earlier forms reaches saveMailbox. The SMTP fields are read even
                // when authentication is off; in that case they hold whatever was last typed or
                // pre-filled.
                String imapUser = get_imapLogin().getString();
                String imapServer = get_imapHostname().getString();
                String imapPass = get_imapPassword().getString();
                boolean iAuth = get_imapOptions().isSelected(1);
                String iSMTPUser = get_smtpUser().getString();
                String iSMTPPass = get_smtpPassword().getString();
                String iSMTPServer = get_smtpServer().getString();
                // The chosen folder's index is passed to saveMailbox, where the POP and webmail
                // paths pass -1.
                int selected = imapFoldersList.getSelectedIndex();
                String iEmail = get_createEmailServiceEmail().getString();
                boolean imapSsl = get_imapOptions().isSelected(0);
                MailController.getInstance().saveMailbox("imap", iEmail, imapUser, imapPass, imapServer, selected, imapSsl, iAuth, iSMTPServer, iSMTPUser, iSMTPPass);
            } else if (command == backAccountCommand) {
                MailController.getInstance().showQuestion("backaccount", Localizer.localize("Do you want to cancel account setup?"), Localizer.localize("Cancel Account Setup"), "/icon-alert.png");
            }
        } else if (displayable == createServiceEmailForm) {
            if (command == okCommand) {
                String ev = get_createEmailServiceEmail().getString();
                String err = checkEmail(ev);
                if (err.length() > 0) {
                    showError(err);
                } else {
                    // The controller decides which screen follows the address, and that screen is
                    // shown without further checks here.
                    Displayable nd = MailController.getInstance().chooseServiceScreen(ev);
                    display(nd);
                }
            } else if (command == backCreateServiceCommand) {
                MailController.getInstance().showQuestion("backaccount", Localizer.localize("Do you want to cancel account setup?"), Localizer.localize("Cancel Account Setup"), "/icon-alert.png");
            }
        } else if (displayable == createServiceList) {
            if (command == List.SELECT_COMMAND) {
                // Index 0 is POP3, 1 is IMAP and 2 is webmail, matching the item order in
                // get_createServiceList. The same selected index is read again in the knownService
                // and smtp branches.
                switch (get_createServiceList().getSelectedIndex()) {
                    case 0:
                        display(get_popService());
                        break;
                    case 1:
                        display(get_imapService());
                        break;
                    case 2:
                        display(get_webmailService());
                        break;
                }
            }
        } else if (displayable == helpForm) {
            if (command == okCommand) {
                display(get_mainCanvas());
            }
        } else if (displayable == blankForm) {
        } else if (displayable == attachmentList) {
            if (command == backCommandAttach) {
                display(get_mainCanvas());
            } else if (command == displayAttachCommand) {
                // The list index is passed as is to the controller, which matches it against the
                // attachments it filled the list with.
                int sel = get_viewAttachmentList().getSelectedIndex();
                MailController.getInstance().downloadAttachment(sel);
            }
        } else if (displayable == this.filtersForm) {
            if (command == okCommand) {
                // Returns to the account form recorded in previousForm. The filter fields keep
                // their values because the filters form is cached.
                display(this.previousForm);
            }
        } else if (displayable == paymentChoice) {
            if (command == List.SELECT_COMMAND) {
                // Index 0 is SMS billing and 1 is credit card, following the item order in
                // get_paymentChoose.
                switch (get_paymentChoose().getSelectedIndex()) {
                    case 0:
                        display(get_paymentForm());
                        break;
                    case 1:
                        display(get_paymentCardForm());
                        break;
                }
            }
        } else if (displayable == paymentForm) {
            if (command == okCommand) {
                String phoneNumber = get_billingMobileNumber().getString();
                // The only check is a length of at least 5 characters. For example, "1234" is
                // rejected and "12345" is sent.
                if (phoneNumber.length() < 5) {
                    showError(Localizer.localize("Please provide a valid mobile number."));
                    return;
                }
                MailController.getInstance().sendPaymentInfo(phoneNumber);
            } else if (command == paymentHomeCommand) {
                // Home on both payment forms goes to the login form rather than the home list.
                this.display(this.get_loginForm());
            }
        } else if (displayable == paymentCardForm) {
            if (command == okCommand) {
                String cardN = get_billingCardNumber().getString();
                String cardE = get_billingCardExpiry().getString();
                String cardO = get_billingCardName().getString();
                // Each card field is only checked for emptiness, in the order number, expiry,
                // owner name. No format is checked.
                if (cardN.length() == 0) {
                    showError(Localizer.localize("Please provide the credit card number."));
                    return;
                }
                if (cardE.length() == 0) {
                    showError(Localizer.localize("Please provide the expiry date."));
                    return;
                }
                if (cardO.length() == 0) {
                    showError(Localizer.localize("Please provide the credit card owner's name."));
                    return;
                }
                MailController.getInstance().sendPaymentDetails(cardN, cardE, cardO);
            } else if (command == paymentHomeCommand) {
                this.display(this.get_loginForm());
            }
        } else if (displayable == upgradeForm) {
            if (command == okCommand) {
                MailController.getInstance().openInfoUrl();
            }
        } else if (displayable == genericErrorForm) {
            if (command == okCommand) {
                // OK on the generic error form asks the splash canvas to restore the screen.
                get_splashCanvas().restoreScreen();
            }
        } else if (displayable == changePasswordForm) {
            if (command == homeCommandCP) {
                this.display(get_homeList());
            } else if (command == okCommand) {
                // Checks run in order: a non-empty current password, a new password of at least 5
                // characters, then an exact match of the two new entries. For example, "abc12" and
                // "abc13" pass the length check and then fail the match.
                String op = get_oldPassword().getString();
                String p1 = get_newPassword1().getString();
                String p2 = get_newPassword2().getString();
                if (op.length() == 0) {
                    showError(Localizer.localize("You must provide your current password."));
                    return;
                }
                if (p1.length() < 5) {
                    showError(Localizer.localize("Your new password must have at least 5 characters."));
                    return;
                }
                if (!p1.equals(p2)) {
                    showError(Localizer.localize("Your passwords do not match."));
                    return;
                }
                MailController.getInstance().changePassword(op, p1);
            }
        } else if (displayable == knownServiceForm) {
            // The password is the only value typed here. The other details come from the cached
            // POP, IMAP or webmail fields, chosen by the index selected in the account-type list.
            if (command == okKnownCommand) {
                String passw = get_knownServicePassword().getString();
                if (passw.length() == 0) {
                    showError(Localizer.localize("Please provide the password for your email account."));
                    return;
                }
                int serviceIndex = this.get_createServiceList().getSelectedIndex();
                switch (serviceIndex) {
                    case 0: {
                        //pop
                        String popUser = get_popServerLogin().getString();
                        String popServer = get_popServerHostname().getString();
                        String popMail = get_createEmailServiceEmail().getString();
                        boolean popSsl = get_popServerOptions().isSelected(0);
                        MailController.getInstance().saveMailbox("pop", popMail, popUser, passw, popServer, -1, popSsl, false, "", "", "");
                    }
                    break;
                    case 1: {
                        //imap
                        String imapUser = get_imapLogin().getString();
                        String imapServer = get_imapHostname().getString();
                        boolean imapSsl = get_imapOptions().isSelected(0);
                        // The password is written back into the IMAP field because the
                        // imapFoldersList OK branch later reads get_imapPassword when it saves the
                        // mailbox.
                        get_imapPassword().setString(passw);
                        MailController.getInstance().retrieveImapFolders(imapUser, passw, imapServer, imapSsl);
                    }
                    break;
                    case 2: {
                        //webmail
                        String wEmail = get_webmailEmail().getString();
                        String popMail = get_createEmailServiceEmail().getString();
                        MailController.getInstance().saveMailbox("webmail", popMail, wEmail, passw, wEmail, -1, false, false, "", "", "");
                    }
                    break;
                }
            }
            // This is a separate if rather than an else-if. OK and Back are distinct commands, so
            // at most one of the two blocks runs.
            if (command == backAccountCommand) {
                MailController.getInstance().showQuestion("backaccount", Localizer.localize("Do you want to cancel account setup?"), Localizer.localize("Cancel Account Setup"), "/icon-alert.png");
            }
        } else if (displayable == smtpForm) {
            // Validates the password, then the login, then the server, and stops at the first
            // empty one. The selected account type then decides how to continue.
            if (command == okCommand) {
                String user = get_smtpUser().getString();
                String pass = get_smtpPassword().getString();
                String server = get_smtpServer().getString();
                if (pass.length() == 0) {
                    showError(Localizer.localize("Please provide the password for your SMTP account."));
                    return;
                }
                if (user.length() == 0) {
                    showError(Localizer.localize("Please provide the login name for your SMTP account."));
                    return;
                }
                if (server.length() == 0) {
                    showError(Localizer.localize("Please provide the server for your SMTP account."));
                    return;
                }
                // Only the POP and IMAP forms open this SMTP form, so only indices 0 and 1 are
                // handled here.
                int serviceIndex = this.get_createServiceList().getSelectedIndex();
                switch (serviceIndex) {
                    case 0://pop
                        String popUser = get_popServerLogin().getString();
                        String popPass = get_popServerPassword().getString();
                        String popServer = get_popServerHostname().getString();
                        String popMail = get_createEmailServiceEmail().getString();
                        boolean popSsl = get_popServerOptions().isSelected(0);
                        // This is the only POP save that enables SMTP authentication, and it
                        // passes the SMTP server, login and password typed on this form.
                        MailController.getInstance().saveMailbox("pop", popMail, popUser, popPass, popServer, -1, popSsl, true, server, user, pass);
                        break;
                    case 1://imap
                        String imapUser = get_imapLogin().getString();
                        String imapPass = get_imapPassword().getString();
                        String imapServer = get_imapHostname().getString();
                        boolean imapSsl = get_imapOptions().isSelected(0);
                        // For IMAP the SMTP values are not passed yet. The imapFoldersList OK
                        // branch reads them from the cached SMTP fields after a folder is chosen.
                        MailController.getInstance().retrieveImapFolders(imapUser, imapPass, imapServer, imapSsl);
                        break;
                }
            }
            if (command == backAccountCommand) {
                MailController.getInstance().showQuestion("backaccount", Localizer.localize("Do you want to cancel account setup?"), Localizer.localize("Cancel Account Setup"), "/icon-alert.png");
            }
        } else if (displayable == searchForm) {
            if (command == okCommand) {
                String sFrom = get_searchFrom().getString();
                String sTo = get_searchTo().getString();
                String sCc = get_searchCc().getString();
                String sSubj = get_searchSubj().getString();
                // The search is rejected only when all four fields are empty. For example, lengths
                // 0, 3, 0 and 0 give 3, which is allowed.
                int len = sFrom.length() + sTo.length() + sCc.length() + sSubj.length();
                if (len == 0) {
                    showError(Localizer.localize("Please enter at least one search string."));
                    return;
                }
                // The arguments are passed in the order to, from, cc, subject, which differs from
                // the order the fields are read in.
                MailController.getInstance().setSearch(sTo, sFrom, sCc, sSubj);
            } else if (command == cancelCommand) {
                this.display(this.get_canvasMenu());
            }
        } else if (displayable == questionAlert) {
            if (command == this.alertYesCommand) {
                // The controller decides what the answer means, using the tag it gave to the last
                // showQuestion.
                MailController.getInstance().onQuestionAnswered(true);
            } else {
                MailController.getInstance().onQuestionAnswered(false);
            }
        }
    }

    /**
     * Returns an initiliazed instance of welcomeForm component.
     * @return the initialized component instance
     */
    public Form get_welcomeForm() {
        // Creates the form on first call with the welcome text and the shared OK command, and
        // routes its commands to this object.
        if (welcomeForm == null) {
            welcomeForm = new Form(Localizer.localize("Welcome"), new Item[]{get_welcomeText()});
            welcomeForm.addCommand(get_okCommand());
            welcomeForm.setCommandListener(this);
        }
        return welcomeForm;
    }

    /**
     * Returns an initialized instance of welcomeText component.
     * @return the initialized component instance
     */
    public StringItem get_welcomeText() {
        if (welcomeText == null) {
            // The long explanatory text uses the small font so more of it fits on screen.
            welcomeText = new StringItem(null, Localizer.localize("You must create an account with Mobile Mail before you are able to access your email.  This account is seperate from your email account.\n\nWe recommend using POP3 or IMAP over Webmail access if your email account supports it.  POP3 provides considerably faster and more reliable mobile access to your email.\n\nGMail Users: You MUST first enable POP3 access in your GMail settings to use Mobile Mail. To enable POP3: login to GMail, click Settings, Forwarding and POP, enable POP Download. Once this is done you can create your Mobile Mail account here.\n\nBy creating a Mobile Mail Account you acknowledge that you have read, understand and accept the Mobile Mail Terms of Use found on the Mobile Mail website.\n\nIf you already have a Mobile Mail Account and want to enter your existing Login and Password, press Home on the next screen."));
            welcomeText.setFont(get_smallFont());
        }
        return welcomeText;
    }

    /**
     * Returns an initialized instance of okCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand() {
        if (okCommand == null) {
            // initialize normally creates this command first, so this branch only runs when a
            // getter is called before startApp.
            okCommand = new Command(Localizer.localize("Ok"), Command.OK, 1);
        }
        return okCommand;
    }

    /**
     * Returns an initiliazed instance of userInfo component.
     * @return the initialized component instance
     */
    public Form get_userInfo() {
        if (userInfoForm == null) {
            // The status text, email field, mobile field and note are passed in at construction,
            // so they appear in that order.
            userInfoForm = new Form(Localizer.localize("Your Email Account"), new Item[]{get_userInfoStatus(), get_emailAddress(), get_mobileNumber(), get_phoneNote()});
            userInfoForm.addCommand(get_okCommand());
            userInfoForm.addCommand(get_homeCommand());
            userInfoForm.setCommandListener(this);
        }
        return userInfoForm;
    }

    /**
     * Returns an initialized instance of emailAddress component.
     * @return the initialized component instance
     */
    public TextField get_emailAddress() {
        if (emailAddressField == null) {
            // Holds at most 96 characters, and the EMAILADDR constraint lets the device offer an
            // email keypad. Its value is read again later when the account is created.
            emailAddressField = new TextField(Localizer.localize("Your Email Address"), "", 96, TextField.EMAILADDR);
        }
        return emailAddressField;
    }

    /**
     * Returns an initialized instance of mobileNumber component.
     * @return the initialized component instance
     */
    public TextField get_mobileNumber() {
        if (mobileNumberField == null) {
            // The PHONENUMBER constraint limits input to phone characters, up to 32 of them.
            mobileNumberField = new TextField(Localizer.localize("Your Mobile Number"), "", 32, TextField.PHONENUMBER);
        }
        return mobileNumberField;
    }

    /**
     * Returns an initialized instance of homeCommand component.
     * @return the initialized component instance
     */
    public Command get_homeCommand() {
        if (homeCommand == null) {
            // Labelled Home but typed CANCEL, so the device may place it where it usually puts
            // cancel actions.
            homeCommand = new Command(Localizer.localize("Home"), Command.CANCEL, 1);
        }
        return homeCommand;
    }

    /**
     * Returns an initiliazed instance of createAccountForm component.
     * @return the initialized component instance
     */
    public Form get_createAccountForm() {
        if (createAccountForm == null) {
            // The back and OK commands are added; Back returns to the user-info form without
            // clearing it.
            createAccountForm = new Form(Localizer.localize("Create Movamail Account"), new Item[]{get_createAccountStatus(), get_createLogin(), get_createPassword(), get_confirmPassword()});
            createAccountForm.addCommand(get_backCommand());
            createAccountForm.addCommand(get_okCommand());
            createAccountForm.setCommandListener(this);
        }
        return createAccountForm;
    }

    /**
     * Returns an initialized instance of userInfoStatus component.
     * @return the initialized component instance
     */
    public StringItem get_userInfoStatus() {
        if (userInfoStatus == null) {
            userInfoStatus = new StringItem(null, Localizer.localize("Please provide us with your email address and phone number:"));
            userInfoStatus.setFont(get_smallFont());
        }
        return userInfoStatus;
    }

    /**
     * Returns an initialized instance of createAccountStatus component.
     * @return the initialized component instance
     */
    public StringItem get_createAccountStatus() {
        if (createAccountStatus == null) {
            createAccountStatus = new StringItem(null, Localizer.localize("Please decide on a Login and Password for a new Movamail account.  This is different than your email account."));
            createAccountStatus.setFont(get_smallFont());
        }
        return createAccountStatus;
    }

    /**
     * Returns an initialized instance of createLogin component.
     * @return the initialized component instance
     */
    public TextField get_createLogin() {
        if (createLoginField == null) {
            // A 16-character cap; together with the 5-character minimum in commandAction, a new
            // login is 5 to 16 characters.
            createLoginField = new TextField(Localizer.localize("Create Login"), "", 16, TextField.NON_PREDICTIVE);
        }
        return createLoginField;
    }

    /**
     * Returns an initialized instance of createPassword component.
     * @return the initialized component instance
     */
    public TextField get_createPassword() {
        if (createPasswordField == null) {
            // A null initial text gives an empty field. PASSWORD masks the input and
            // NON_PREDICTIVE turns off word prediction.
            createPasswordField = new TextField(Localizer.localize("Create Password"), null, 16, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return createPasswordField;
    }

    /**
     * Returns an initialized instance of backCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand() {
        if (backCommand == null) {
            // This Back command is used only on the create-account form.
            backCommand = new Command(Localizer.localize("Back"), Command.BACK, 1);
        }
        return backCommand;
    }

    /**
     * Returns an initiliazed instance of login component.
     * @return the initialized component instance
     */
    public Form get_loginForm() {
        if (loginForm == null) {
            // Uses its own login OK command, a Home command and a Forgot Password command.
            loginForm = new Form(Localizer.localize("Login & Password"), new Item[]{get_editAccountStatus(), get_changeLogin(), get_changePassword()});
            loginForm.addCommand(get_okCommandLogin());
            loginForm.addCommand(get_loginHomeCommand());
            loginForm.addCommand(get_forgotPasswordCommand());
            loginForm.setCommandListener(this);
            // The stored login and password are filled in only when the form is first built. Later
            // changes to Storage do not update the cached fields.
            if (Storage.userName != null) {
                get_changeLogin().setString(Storage.userName);
                get_changePassword().setString(Storage.userPassword);
            }
        }
        return loginForm;
    }

    /**
     * Returns an initialized instance of editAccountStatus component.
     * @return the initialized component instance
     */
    public StringItem get_editAccountStatus() {
        if (editAccountStatus == null) {
            editAccountStatus = new StringItem(null, Localizer.localize("Set the Login and Password to use to connect to an existing account.  If you do not have a Mobile Mail account you MUST create one first.  This is NOT your email account login and password."));
            editAccountStatus.setFont(get_smallFont());
        }
        return editAccountStatus;
    }

    /**
     * Returns an initialized instance of changeLogin component.
     * @return the initialized component instance
     */
    public TextField get_changeLogin() {
        if (changeLoginField == null) {
            // Accepts up to 120 characters of any kind, more than the 16 allowed when an account
            // is created.
            changeLoginField = new TextField(Localizer.localize("Login"), null, 120, TextField.ANY);
        }
        return changeLoginField;
    }

    /**
     * Returns an initialized instance of changePassword component.
     * @return the initialized component instance
     */
    public TextField get_changePassword() {
        if (changePasswordField == null) {
            // The password entry is capped at 16 characters, the same cap as the creation form.
            changePasswordField = new TextField(Localizer.localize("Password"), "", 16, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return changePasswordField;
    }

    /**
     * Returns an initialized instance of cancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cancelCommand() {
        if (cancelCommand == null) {
            // Added to the search form, where it returns to the canvas menu.
            cancelCommand = new Command(Localizer.localize("Cancel"), Command.CANCEL, 1);
        }
        return cancelCommand;
    }

    /**
     * Returns an initialized instance of forgotPasswordCommand component.
     * @return the initialized component instance
     */
    public Command get_forgotPasswordCommand() {
        if (forgotPasswordCommand == null) {
            // Typed OK rather than ITEM, so on some devices it may compete with the login command
            // for the main soft key.
            forgotPasswordCommand = new Command(Localizer.localize("Forgot Password"), Command.OK, 1);
        }
        return forgotPasswordCommand;
    }

    /**
     * Returns an initialized instance of loginOkCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommandLogin() {
        if (loginOkCommand == null) {
            // Its label is "Login" so the user can tell it from the generic OK.
            loginOkCommand = new Command(Localizer.localize("Login"), Command.OK, 1);
        }
        return loginOkCommand;
    }

    /**
     * Returns an initialized instance of cancelCommand3 component.
     * @return the initialized component instance
     */
    public Command get_cancelCommand3() {
        if (cancelCommand3 == null) {
            cancelCommand3 = new Command(Localizer.localize("Cancel"), Command.CANCEL, 1);
        }
        return cancelCommand3;
    }

    /**
     * Returns an initiliazed instance of settings component.
     * @return the initialized component instance
     */
    public Form get_settings() {
        // On first build the form is filled from the stored preferences. Any failure while loading
        // them is ignored and the defaults stay.
        if (settingsForm == null) {
            settingsForm = new Form(Localizer.localize("Settings"), new Item[]{get_settingsFontSize(), get_settingsListType(), get_settingsMessageSize(), get_settingsCheckNew(), get_settingsPageSize()});
            settingsForm.addCommand(get_okCommand());
            settingsForm.setCommandListener(this);
            int[] prefs = null;
            try {
                // Sets the default page size to index 1, which is 20 per page, before loading. The
                // default stays when nothing is stored or loading fails.
                get_settingsPageSize().setSelectedIndex(1, true);
                // loadPrefs returns null when nothing is saved, and the stored selections are then
                // skipped. If an exception happens partway through, the selections already applied
                // stay and the rest keep their defaults.
                if ((prefs = Storage.loadPrefs()) != null) {
                    this.get_settingsFontSize().setSelectedIndex(prefs[0], true);
                    this.get_settingsListType().setSelectedIndex(prefs[1], true);
                    this.get_settingsMessageSize().setSelectedIndex(prefs[2], true);
                    this.get_settingsCheckNew().setSelectedIndex(prefs[3], true);
                    this.get_settingsPageSize().setSelectedIndex(prefs[4], true);
                }
            } catch (Exception e) {
            }
        }
        return settingsForm;
    }

    /**
     * Returns an initialized instance of settingsFontSize component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_settingsFontSize() {
        if (fontSizeChoice == null) {
            // Index 0 is Small, 1 Medium and 2 Large; Small is selected at first.
            fontSizeChoice = new ChoiceGroup(Localizer.localize("Message Font Size"), Choice.EXCLUSIVE, new String[]{Localizer.localize("Small"), Localizer.localize("Medium"), Localizer.localize("Large")}, new Image[]{null, null, null});
            fontSizeChoice.setSelectedFlags(new boolean[]{true, false, false});
        }
        return fontSizeChoice;
    }

    /**
     * Returns an initialized instance of settingsMessageSize component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_settingsMessageSize() {
        if (messageSizeChoice == null) {
            // The options are fixed numeric strings, so they are not localized. Index 0, which is
            // 1000, is selected at first.
            messageSizeChoice = new ChoiceGroup(Localizer.localize("Message Characters"), Choice.EXCLUSIVE, new String[]{"1000", "2000", "5000"}, new Image[]{null, null, null});
            messageSizeChoice.setSelectedFlags(new boolean[]{true, false, false});
        }
        return messageSizeChoice;
    }

    /**
     * Returns an initialized instance of smallFont component.
     * @return the initialized component instance
     */
    public Font get_smallFont() {
        if (smallFont == null) {
            // Used by most status and note items in this class.
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return smallFont;
    }

    /**
     * Returns an initialized instance of backCommand2 component.
     * @return the initialized component instance
     */
    public Command get_backCommand2() {
        if (backCommand2 == null) {
            backCommand2 = new Command(Localizer.localize("Back"), Command.BACK, 1);
        }
        return backCommand2;
    }

    /**
     * Returns an initialized instance of largeFont component.
     * @return the initialized component instance
     */
    public Font get_largeFont() {
        // Cached like the small font.
        if (largeFont == null) {
            largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
        return largeFont;
    }

    /**
     * Returns an initialized instance of settingsCheckNew component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_settingsCheckNew() {
        if (checkNewChoice == null) {
            // All flags are false, but in an EXCLUSIVE group MIDP selects the first element when
            // none is marked, so "Never" ends up chosen.
            checkNewChoice = new ChoiceGroup(Localizer.localize("Check For New Messages"), Choice.EXCLUSIVE, new String[]{Localizer.localize("Never"), Localizer.localize("Every 5 minutes"), Localizer.localize("Every 15 minutes")}, new Image[]{null, null, null});
            checkNewChoice.setSelectedFlags(new boolean[]{false, false, false});
        }
        return checkNewChoice;
    }

    /**
     * Returns an initialized instance of settingsPageSize component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_settingsPageSize() {
        if (pageSizeChoice == null) {
            // Four page sizes with no flag set, so index 0 is selected until get_settings moves
            // the default to index 1.
            pageSizeChoice = new ChoiceGroup(Localizer.localize("Viewed Messages"), Choice.EXCLUSIVE, new String[]{Localizer.localize("10 per page"), Localizer.localize("20 per page"), Localizer.localize("50 per page"), Localizer.localize("100 per page")}, new Image[]{null, null, null, null});
            pageSizeChoice.setSelectedFlags(new boolean[]{false, false, false, false});
        }
        return pageSizeChoice;
    }

    /**
     * Returns an initialized instance of loginHomeCommand component.
     * @return the initialized component instance
     */
    public Command get_loginHomeCommand() {
        if (loginHomeCommand == null) {
            // Labelled Home and typed CANCEL; on the login form it returns to the home list.
            loginHomeCommand = new Command(Localizer.localize("Home"), Command.CANCEL, 1);
        }
        return loginHomeCommand;
    }

    /**
     * Returns an initiliazed instance of homeList component.
     * @return the initialized component instance
     */
    public Displayable get_homeList() {
        // Not cached here. Screens builds or returns the home list, using the MIDlet registered in
        // initialize.
        return Screens.homeList();
    }

    /**
     * Returns an initiliazed instance of serviceList component.
     * @return the initialized component instance
     */
    public List get_serviceList() {
        if (serviceList == null) {
            // An IMPLICIT list that starts empty; its entries are filled in elsewhere. Eight
            // commands are added, and View also becomes the select action.
            serviceList = new List(Localizer.localize("Mailboxes"), Choice.IMPLICIT, new String[]{}, new Image[]{});
            serviceList.addCommand(get_backCommand3());
            serviceList.addCommand(get_updateListCommand());
            serviceList.addCommand(get_newMailboxCommand());
            serviceList.addCommand(get_editCommand());
            serviceList.addCommand(get_viewCommand());
            serviceList.addCommand(get_signCommand());
            serviceList.addCommand(get_makeDefaultCommand());
            serviceList.addCommand(get_deleteCommand());
            serviceList.setCommandListener(this);
            // Calling the getter inside its own initializer is safe because serviceList is already
            // assigned, so the inner call returns it at once.
            get_serviceList().setSelectCommand(this.get_viewCommand());
        }
        return serviceList;
    }

    /**
     * Returns an initialized instance of backCommand3 component.
     * @return the initialized component instance
     */
    public Command get_backCommand3() {
        if (backCommand3 == null) {
            // Labelled Home but typed BACK; on the mailbox list it returns to the home list.
            backCommand3 = new Command(Localizer.localize("Home"), Command.BACK, 1);
        }
        return backCommand3;
    }

    /**
     * Returns an initialized instance of deleteCommand component.
     * @return the initialized component instance
     */
    public Command get_deleteCommand() {
        if (deleteCommand == null) {
            // Delete is an ITEM command, so it acts on the highlighted mailbox after a
            // confirmation question.
            deleteCommand = new Command(Localizer.localize("Delete"), Command.ITEM, 1);
        }
        return deleteCommand;
    }

    /**
     * Returns an initialized instance of newMailboxCommand component.
     * @return the initialized component instance
     */
    public Command get_newMailboxCommand() {
        if (newMailboxCommand == null) {
            // Clears the service form before opening the create-mailbox form.
            newMailboxCommand = new Command(Localizer.localize("New Mailbox"), Command.ITEM, 1);
        }
        return newMailboxCommand;
    }

    /**
     * Returns an initialized instance of editCommand component.
     * @return the initialized component instance
     */
    public Command get_editCommand() {
        if (editCommand == null) {
            // Editing is refused unless a row is selected and the controller allows opening it.
            editCommand = new Command(Localizer.localize("Edit"), Command.ITEM, 1);
        }
        return editCommand;
    }

    /**
     * Returns an initialized instance of updateListCommand component.
     * @return the initialized component instance
     */
    public Command get_updateListCommand() {
        if (updateListCommand == null) {
            // Asks the controller to fetch the mailbox list again.
            updateListCommand = new Command(Localizer.localize("Update List"), Command.ITEM, 1);
        }
        return updateListCommand;
    }

    /**
     * Returns an initialized instance of backCommand5 component.
     * @return the initialized component instance
     */
    public Command get_backCommand5() {
        if (backCommand5 == null) {
            backCommand5 = new Command(Localizer.localize("Back"), Command.BACK, 1);
        }
        return backCommand5;
    }

    /**
     * Returns an initialized instance of backCommand6 component.
     * @return the initialized component instance
     */
    public Command get_backCommand6() {
        if (backCommand6 == null) {
            backCommand6 = new Command(Localizer.localize("Back"), Command.BACK, 1);
        }
        return backCommand6;
    }

    /**
     * Returns an initiliazed instance of popService component.
     * @return the initialized component instance
     */
    public Form get_popService() {
        // The status text comes first, then login, password, hostname and the options group.
        // Commands are OK, Back and Filters.
        if (popServiceForm == null) {
            popServiceForm = new Form(Localizer.localize("POP3 Account"), new Item[]{get_popStatus(), get_popServerLogin(), get_popServerPassword(), get_popServerHostname(), get_popServerOptions()});
            popServiceForm.addCommand(get_okCommand());
            popServiceForm.addCommand(get_backAccount());
            popServiceForm.addCommand(get_popFiltersCommand());
            popServiceForm.setCommandListener(this);
        }
        return popServiceForm;
    }

    /**
     * Returns an initiliazed instance of newAccountWelcome component.
     * @return the initialized component instance
     */
    public Form get_newAccountWelcome() {
        if (newAccountWelcomeForm == null) {
            // Built with a null title and only the account-created text. Its OK starts the first
            // mailbox view.
            newAccountWelcomeForm = new Form(null, new Item[]{get_accountCreatedItem()});
            newAccountWelcomeForm.addCommand(get_okCommand());
            newAccountWelcomeForm.setCommandListener(this);
        }
        return newAccountWelcomeForm;
    }

    /**
     * Returns an initialized instance of splashscreen component.
     * @return the initialized component instance
     */
    public Image get_splashscreen() {
        // A failed load leaves the field null, so the next call tries to load the image again.
        if (splashImage == null) {
            try {
                splashImage = Image.createImage("/splashscreen.png");
            } catch (IOException e) {
            }
        }
        return splashImage;
    }

    /**
     * Returns an initialized instance of settingsListType component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_settingsListType() {
        if (listTypeChoice == null) {
            // Index 0 is Normal and 1 is Expanded; Normal is selected at first.
            listTypeChoice = new ChoiceGroup(Localizer.localize("Message List Type"), Choice.EXCLUSIVE, new String[]{Localizer.localize("Normal"), Localizer.localize("Expanded")}, new Image[]{null, null});
            listTypeChoice.setSelectedFlags(new boolean[]{true, false});
        }
        return listTypeChoice;
    }

    /**
     * Returns an initiliazed instance of forgotPassword component.
     * @return the initialized component instance
     */
    public Form get_forgotPasswordForm() {
        // Has only an OK command, so the user leaves it by submitting an address.
        if (forgotPasswordForm == null) {
            forgotPasswordForm = new Form(Localizer.localize("Forgot Password"), new Item[]{get_forgotPasswordStatus(), get_forgotPasswordEmail(), get_forgotPasswordNote()});
            forgotPasswordForm.addCommand(get_okCommand());
            forgotPasswordForm.setCommandListener(this);
        }
        return forgotPasswordForm;
    }

    /**
     * Returns an initialized instance of forgotPasswordStatus component.
     * @return the initialized component instance
     */
    public StringItem get_forgotPasswordStatus() {
        if (forgotPasswordStatus == null) {
            // Uses an empty label rather than null.
            forgotPasswordStatus = new StringItem("", Localizer.localize("Please enter the email address that you used to create your account.  If an account is found that matches that email address it will receive an email with a link to follow to reset your password.  "));
            forgotPasswordStatus.setFont(get_smallFont());
        }
        return forgotPasswordStatus;
    }

    /**
     * Returns an initialized instance of forgotPasswordEmail component.
     * @return the initialized component instance
     */
    public TextField get_forgotPasswordEmail() {
        if (forgotPasswordEmailField == null) {
            // Any text up to 120 characters; commandAction applies checkEmail before sending.
            forgotPasswordEmailField = new TextField(Localizer.localize("Your Email Address"), null, 120, TextField.ANY);
        }
        return forgotPasswordEmailField;
    }

    /**
     * Returns an initialized instance of forgotPasswordNote component.
     * @return the initialized component instance
     */
    public StringItem get_forgotPasswordNote() {
        if (forgotPasswordNote == null) {
            forgotPasswordNote = new StringItem("", Localizer.localize("Please note that you will not receive notification if the email address is not found.  If you cannot remember your email address that you used to register you will need to create a new account, support will not be able to help you."));
            forgotPasswordNote.setFont(get_smallFont());
        }
        return forgotPasswordNote;
    }

    /**
     * Returns an initialized instance of splashCanvas component.
     * @return the initialized component instance
     */
    public SplashCanvas get_splashCanvas() {
        if (splashCanvas == null) {
            // The canvas is given this MIDlet, so it can reach the getters and the display.
            splashCanvas = new SplashCanvas(this);
        }
        return splashCanvas;
    }

    /**
     * Returns an initialized instance of mainCanvas component.
     * @return the initialized component instance
     */
    public MainCanvas get_mainCanvas() {
        if (mainCanvas == null) {
            // The main canvas is also given this MIDlet. Compose, message body, help and
            // attachment screens return to it.
            mainCanvas = new MainCanvas(this);
        }
        return mainCanvas;
    }

    /**
     * Returns an initialized instance of itemCommand4 component.
     * @return the initialized component instance
     */
    public Command get_itemCommand4() {
        if (itemCommand4 == null) {
            itemCommand4 = new Command(Localizer.localize("Item"), Command.ITEM, 1);
        }
        return itemCommand4;
    }

    /**
     * Returns an initialized instance of confirmPassword component.
     * @return the initialized component instance
     */
    public TextField get_confirmPassword() {
        if (confirmPasswordField == null) {
            // Same limits as the create password field, so the equality check compares like for
            // like.
            confirmPasswordField = new TextField(Localizer.localize("Confirm Password"), "", 16, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return confirmPasswordField;
    }

    /**
     * Returns an initialized instance of accountCreatedItem component.
     * @return the initialized component instance
     */
    public StringItem get_accountCreatedItem() {
        if (accountCreatedItem == null) {
            // Labelled and shown on the new-account welcome form.
            accountCreatedItem = new StringItem(Localizer.localize("Account Created"), Localizer.localize("Your account has been created.  Since this is the first time you have connected to your account it may take some time to download all of your email.\n\nPress OK to view your email."));
        }
        return accountCreatedItem;
    }

    /**
     * Returns an initialized instance of deleteConfirmItem component.
     * @return the initialized component instance
     */
    public StringItem get_deleteConfirmItem() {
        if (deleteConfirmItem == null) {
            // Text for confirming a mailbox deletion; an empty label is used.
            deleteConfirmItem = new StringItem("", Localizer.localize("Please confirm the deletion of the selected mailbox. \n\nThis cannot be undone,  you will lose all messages.\n\nSelect Delete to delete."));
        }
        return deleteConfirmItem;
    }

    /**
     * Returns an initiliazed instance of Compose component.
     * @return the initialized component instance
     */
    public Form get_composeForm() {
        if (composeForm == null) {
            // Shows an empty status item above the single edit field; OK copies the edit text into
            // the main canvas.
            composeForm = new Form(Localizer.localize("Edit Message Item"), new Item[]{get_composeStatus(), get_msgCompose()});
            composeForm.addCommand(get_okCommand());
            composeForm.addCommand(get_composeCancelCommand());
            composeForm.setCommandListener(this);
        }
        return composeForm;
    }

    /**
     * Returns an initialized instance of messageBody component.
     * @return the initialized component instance
     */
    public TextBox get_messageBody() {
        if (messageBodyBox == null) {
            // A full-screen text box that holds up to 2000 characters; OK sends its text to the
            // main canvas.
            messageBodyBox = new TextBox(Localizer.localize("Message Body"), null, 2000, TextField.ANY);
            messageBodyBox.addCommand(get_okCommand());
            messageBodyBox.addCommand(get_textBoxBackCommand());
            messageBodyBox.setCommandListener(this);
        }
        return messageBodyBox;
    }

    /**
     * Returns an initialized instance of composeCancelCommand component.
     * @return the initialized component instance
     */
    public Command get_composeCancelCommand() {
        // Typed CANCEL; on the compose form it returns to the main canvas without copying the
        // text.
        if (composeCancelCommand == null) {
            composeCancelCommand = new Command(Localizer.localize("Cancel"), Command.CANCEL, 1);
        }
        return composeCancelCommand;
    }

    /**
     * Returns an initialized instance of textBoxBackCommand component.
     * @return the initialized component instance
     */
    public Command get_textBoxBackCommand() {
        if (textBoxBackCommand == null) {
            // Shared by the message body box and the signature box; which screen it returns to
            // depends on the box.
            textBoxBackCommand = new Command(Localizer.localize("Back"), Command.BACK, 1);
        }
        return textBoxBackCommand;
    }

    /**
     * A single edit field labelled "To:" that holds up to 1000 characters. On OK in the compose
     * form its text goes to the main canvas.
     */
    public TextField get_msgCompose() {
        if (msgComposeField == null) {
            msgComposeField = new TextField(Localizer.localize("To:"), null, 1000, TextField.ANY);
        }
        return msgComposeField;
    }

    /**
     * Returns an initialized instance of contactsCommand component.
     * @return the initialized component instance
     */
    public Command get_contactsCommand() {
        // An ITEM command labelled Contacts, created and cached here.
        if (contactsCommand == null) {
            contactsCommand = new Command(Localizer.localize("Contacts"), Command.ITEM, 1);
        }
        return contactsCommand;
    }

    /**
     * Returns an initiliazed instance of imapService component.
     * @return the initialized component instance
     */
    public Form get_imapService() {
        if (imapForm == null) {
            // Same layout as the POP form, with IMAP labels and its own Filters command.
            imapForm = new Form(Localizer.localize("IMAP Account"), new Item[]{get_imapStatus(), get_imapLogin(), get_imapPassword(), get_imapHostname(), get_imapOptions()});
            imapForm.addCommand(get_okCommand());
            imapForm.addCommand(get_backAccount());
            imapForm.addCommand(get_imapFiltersCommand());
            imapForm.setCommandListener(this);
        }
        return imapForm;
    }

    /**
     * Returns an initiliazed instance of webmailService component.
     * @return the initialized component instance
     */
    public Form get_webmailService() {
        if (webmailForm == null) {
            // Only an address and a password; no server or options are asked for.
            webmailForm = new Form(Localizer.localize("Webmail Account"), new Item[]{get_webmailStatus(), get_webmailEmail(), get_webmailPassword()});
            webmailForm.addCommand(get_okCommand());
            webmailForm.addCommand(get_backAccount());
            webmailForm.addCommand(get_webmailFiltersCommand());
            webmailForm.setCommandListener(this);
        }
        return webmailForm;
    }

    /**
     * Returns an initialized instance of popLogin component.
     * @return the initialized component instance
     */
    public TextField get_popServerLogin() {
        if (popLoginField == null) {
            // NON_PREDICTIVE keeps the phone's word prediction from changing login names.
            popLoginField = new TextField(Localizer.localize("POP3 Login"), "", 120, TextField.NON_PREDICTIVE);
        }
        return popLoginField;
    }

    /**
     * Returns an initialized instance of popPassword component.
     * @return the initialized component instance
     */
    public TextField get_popServerPassword() {
        if (popPasswordField == null) {
            // Holds at most 32 characters and is masked.
            popPasswordField = new TextField(Localizer.localize("POP3 Password"), null, 32, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return popPasswordField;
    }

    /**
     * Returns an initialized instance of popHostname component.
     * @return the initialized component instance
     */
    public TextField get_popServerHostname() {
        if (popHostnameField == null) {
            // Combines ANY with NON_PREDICTIVE for host names.
            popHostnameField = new TextField(Localizer.localize("POP3 Hostname"), null, 120, TextField.ANY | TextField.NON_PREDICTIVE);
        }
        return popHostnameField;
    }

    /**
     * Returns an initialized instance of popOptions component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_popServerOptions() {
        if (popOptionsChoice == null) {
            // A MULTIPLE group, so both options can be on at once. commandAction reads index 0 as
            // SSL and index 1 as SMTP authentication, so the item order must not change.
            popOptionsChoice = new ChoiceGroup(Localizer.localize("Options"), Choice.MULTIPLE, new String[]{Localizer.localize("Enable SSL"), Localizer.localize("SMTP Authentication")}, new Image[]{null, null});
            popOptionsChoice.setSelectedFlags(new boolean[]{false, false});
        }
        return popOptionsChoice;
    }

    /**
     * Returns an initialized instance of imapLoginField component.
     * @return the initialized component instance
     */
    public TextField get_imapLogin() {
        if (imapLoginField == null) {
            // Unlike the POP login, this field allows predictive input.
            imapLoginField = new TextField(Localizer.localize("IMAP Login"), null, 120, TextField.ANY);
        }
        return imapLoginField;
    }

    /**
     * Returns an initialized instance of imapPasswordField component.
     * @return the initialized component instance
     */
    public TextField get_imapPassword() {
        if (imapPasswordField == null) {
            imapPasswordField = new TextField(Localizer.localize("IMAP Password"), null, 32, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return imapPasswordField;
    }

    /**
     * Returns an initialized instance of imapHostnameField component.
     * @return the initialized component instance
     */
    public TextField get_imapHostname() {
        if (imapHostnameField == null) {
            // Up to 120 characters of any kind for the IMAP host.
            imapHostnameField = new TextField(Localizer.localize("IMAP Hostname"), null, 120, TextField.ANY);
        }
        return imapHostnameField;
    }

    /**
     * Returns an initiliazed instance of imapOptions component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_imapOptions() {
        if (imapOptionsChoice == null) {
            // Uses the same index meanings as the POP options: 0 is SSL and 1 is SMTP
            // authentication.
            imapOptionsChoice = new ChoiceGroup(Localizer.localize("Options"), Choice.MULTIPLE, new String[]{Localizer.localize("Enable SSL"), Localizer.localize("SMTP Authentication")}, new Image[]{null, null});
            imapOptionsChoice.setSelectedFlags(new boolean[]{false, false});
        }
        return imapOptionsChoice;
    }

    /**
     * Returns an initialized instance of phoneNote component.
     * @return the initialized component instance
     */
    public StringItem get_phoneNote() {
        if (phoneNote == null) {
            // Shown below the phone field on the user-info form.
            phoneNote = new StringItem(null, Localizer.localize("Please ensure that your phone number includes the full area and country code.  You will need this set properly to use your account if you lose your password."));
            phoneNote.setFont(get_smallFont());
        }
        return phoneNote;
    }

    /**
     * Returns an initiliazed instance of cannotConnect component.
     * @return the initialized component instance
     */
    public Form get_cannotConnectForm() {
        if (cannotConnectForm == null) {
            // Offers Home and OK; OK hands over to the controller's failure page.
            cannotConnectForm = new Form(Localizer.localize("Cannot Connect"), new Item[]{get_cannotConnectText()});
            cannotConnectForm.addCommand(get_cannotConnectHomeCommand());
            cannotConnectForm.addCommand(get_okCommand());
            cannotConnectForm.setCommandListener(this);
        }
        return cannotConnectForm;
    }

    /**
     * Returns an initialized instance of cannotConnectHomeCommand component.
     * @return the initialized component instance
     */
    public Command get_cannotConnectHomeCommand() {
        if (cannotConnectHomeCommand == null) {
            // Labelled Home but typed BACK; it returns to the home list.
            cannotConnectHomeCommand = new Command(Localizer.localize("Home"), Command.BACK, 1);
        }
        return cannotConnectHomeCommand;
    }

    /**
     * Returns an initialized instance of cannotConnectText component.
     * @return the initialized component instance
     */
    public StringItem get_cannotConnectText() {
        if (cannotConnectText == null) {
            // Long help text in the small font.
            cannotConnectText = new StringItem(null, Localizer.localize("Cannot connect to the Mobile Mail servers. \n\nThis is typically caused by one of the following problems:\n\n- You are not subscribed to a mobile Internet data plan from your phone company.  Note that this is quite often different than WAP access.  \n- Your phone is incorrectly configured to allow Java applications to access the Internet. \n\nIt is also possible that you may not have the signal strength to connect to the Internet at this time. "));
            cannotConnectText.setFont(get_smallFont());
        }
        return cannotConnectText;
    }

    /**
     * Returns an initialized instance of webmailEmail component.
     * @return the initialized component instance
     */
    public TextField get_webmailEmail() {
        if (webmailEmailField == null) {
            // Uses ANY rather than EMAILADDR; the address is checked by checkEmail in
            // commandAction.
            webmailEmailField = new TextField(Localizer.localize("Email Address"), null, 120, TextField.ANY);
        }
        return webmailEmailField;
    }

    /**
     * Returns an initialized instance of webmailPassword component.
     * @return the initialized component instance
     */
    public TextField get_webmailPassword() {
        if (webmailPasswordField == null) {
            webmailPasswordField = new TextField(Localizer.localize("Password"), null, 32, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return webmailPasswordField;
    }

    /**
     * Returns an initialized instance of webmailStatus component.
     * @return the initialized component instance
     */
    public StringItem get_webmailStatus() {
        if (webmailStatus == null) {
            webmailStatus = new StringItem(null, Localizer.localize("Please enter the email address and password of your Webmail account (Yahoo, Hotmail, MSN, etc)."));
            webmailStatus.setFont(get_smallFont());
        }
        return webmailStatus;
    }

    /**
     * Returns an initialized instance of imapStatus component.
     * @return the initialized component instance
     */
    public StringItem get_imapStatus() {
        if (imapStatus == null) {
            imapStatus = new StringItem(null, Localizer.localize("Please enter the details of your IMAP account."));
            imapStatus.setFont(get_smallFont());
        }
        return imapStatus;
    }

    /**
     * Returns an initialized instance of popStatus component.
     * @return the initialized component instance
     */
    public StringItem get_popStatus() {
        if (popStatus == null) {
            popStatus = new StringItem(null, Localizer.localize("Please enter the details of your POP account.  Please note that GMail users MUST enable POP3 in their GMail settings on www.gmail.com."));
            popStatus.setFont(get_smallFont());
        }
        return popStatus;
    }

    /**
     * Returns an initiliazed instance of imapFolders component.
     * @return the initialized component instance
     */
    public List get_imapFolders() {
        if (imapFoldersList == null) {
            // Starts empty; the controller fills in the folder names. The chosen index is passed
            // to saveMailbox as the folder.
            imapFoldersList = new List(Localizer.localize("Select IMAP Folder"), Choice.IMPLICIT, new String[]{}, new Image[]{});
            imapFoldersList.addCommand(get_okCommand());
            imapFoldersList.addCommand(get_backAccount());
            imapFoldersList.setCommandListener(this);
            // As with the service list, the recursive call only returns the already assigned list.
            // Selecting a folder acts as OK.
            get_imapFolders().setSelectCommand(this.get_okCommand());
        }
        return imapFoldersList;
    }

    /**
     * Returns an initiliazed instance of createService component.
     * @return the initialized component instance
     */
    public List get_createServiceList() {
        if (createServiceList == null) {
            // Item order fixes the indices that commandAction and the knownService and smtp
            // branches treat as POP (0), IMAP (1) and webmail (2).
            createServiceList = new List(Localizer.localize("Email Account Type"), Choice.IMPLICIT, new String[]{Localizer.localize("POP3 Account"), Localizer.localize("IMAP Account"), Localizer.localize("Webmail Account")}, new Image[]{null, null, null});
            createServiceList.setCommandListener(this);
            // In an IMPLICIT list MIDP selects the first element when no flag is true, so POP3 is
            // the initial selection.
            createServiceList.setSelectedFlags(new boolean[]{false, false, false});
        }
        return createServiceList;
    }

    /**
     * Returns an initialized instance of createServiceEmail component.
     * @return the initialized component instance
     */
    public Form get_createServiceEmail() {
        if (createServiceEmailForm == null) {
            // The status text and the address field; the controller picks the next screen from the
            // address.
            createServiceEmailForm = new Form(Localizer.localize("Create Mailbox"), new Item[]{get_createEmailServiceStatus(), get_createEmailServiceEmail()});
            createServiceEmailForm.addCommand(get_okCommand());
            createServiceEmailForm.addCommand(get_backCreateService());
            createServiceEmailForm.setCommandListener(this);
        }
        return createServiceEmailForm;
    }

    /**
     * Returns an initialized instance of backCreateServiceCommand component.
     * @return the initialized component instance
     */
    public Command get_backCreateService() {
        if (backCreateServiceCommand == null) {
            // Used only on the create-mailbox form, and it asks before cancelling setup.
            backCreateServiceCommand = new Command(Localizer.localize("Back"), Command.BACK, 1);
        }
        return backCreateServiceCommand;
    }

    /**
     * Returns an initialized instance of backAccount component.
     * @return the initialized component instance
     */
    public Command get_backAccount() {
        if (backAccountCommand == null) {
            // Shared by the POP, IMAP, webmail, folder list, known-service and SMTP screens. Each
            // of those branches asks the same "backaccount" question.
            backAccountCommand = new Command(Localizer.localize("Back"), Command.BACK, 1);
        }
        return backAccountCommand;
    }

    /**
     * Returns an initialized instance of createEmailServiceStatus component.
     * @return the initialized component instance
     */
    public StringItem get_createEmailServiceStatus() {
        if (createEmailStatus == null) {
            createEmailStatus = new StringItem(null, Localizer.localize("Please enter the email address of your email account you wish to add."));
            createEmailStatus.setFont(get_smallFont());
        }
        return createEmailStatus;
    }

    /**
     * Returns an initialized instance of createEmailServiceEmail component.
     * @return the initialized component instance
     */
    public TextField get_createEmailServiceEmail() {
        if (createEmailField == null) {
            // Its text is the mailbox address passed to saveMailbox on every account path.
            createEmailField = new TextField(Localizer.localize("Email Address"), null, 120, TextField.ANY);
        }
        return createEmailField;
    }

    /**
     * Returns an initiliazed instance of canvasMenu component.
     * @return the initialized component instance
     */
    public Displayable get_canvasMenu() {
        // Delegates to Screens like the home list; the search form's Cancel returns here.
        return Screens.canvasMenu();
    }

    /**
     * Returns an initialized instance of viewCommand component.
     * @return the initialized component instance
     */
    public Command get_viewCommand() {
        if (viewCommand == null) {
            // Also the select command of the mailbox list.
            viewCommand = new Command(Localizer.localize("View"), Command.ITEM, 1);
        }
        return viewCommand;
    }

    /**
     * Returns an initialized instance of signCommand component.
     * @return the initialized component instance
     */
    public Command get_signCommand() {
        if (signCommand == null) {
            // Opens the signature text box from the mailbox list.
            signCommand = new Command(Localizer.localize("Set signature"), Command.ITEM, 1);
        }
        return signCommand;
    }

    /**
     * Returns an initiliazed instance of signature component.
     * @return the initialized component instance
     */
    public TextBox get_signature() {
        if (signatureBox == null) {
            // Holds up to 2000 characters. The Set command sends it to the controller and Back
            // returns to the mailbox list.
            signatureBox = new TextBox(Localizer.localize("Signature"), null, 2000, TextField.ANY);
            signatureBox.addCommand(get_setCommand());
            signatureBox.addCommand(get_textBoxBackCommand());
            signatureBox.setCommandListener(this);
        }
        return signatureBox;
    }

    /**
     * Returns an initialized instance of setCommand component.
     * @return the initialized component instance
     */
    public Command get_setCommand() {
        if (setCommand == null) {
            // Typed OK so it takes the primary soft key in the signature box.
            setCommand = new Command(Localizer.localize("Set"), Command.OK, 1);
        }
        return setCommand;
    }

    /**
     * Returns an initialized instance of makeDefaultCommand component.
     * @return the initialized component instance
     */
    public Command get_makeDefaultCommand() {
        if (makeDefaultCommand == null) {
            // Passes the selected index to the controller as the default mailbox.
            makeDefaultCommand = new Command(Localizer.localize("Make Default"), Command.ITEM, 1);
        }
        return makeDefaultCommand;
    }

    /**
     * Returns an initiliazed instance of helpForm component.
     * @return the initialized component instance
     */
    public Form get_helpForm() {
        if (helpForm == null) {
            // Built with no title and no items. Its OK returns to the main canvas.
            helpForm = new Form(null, new Item[]{});
            helpForm.addCommand(get_okCommand());
            helpForm.setCommandListener(this);
        }
        return helpForm;
    }

    /**
     * Creates the contact list once and loads its contacts straight away. get_emailList shares
     * this field, so whichever getter runs first decides how the shared screen was set up.
     */
    public ContactListScreen get_contactList() {
        if (contactList == null) {
            // Create the contact list screen.
            contactList = new ContactListScreen(this);
            contactList.reloadContacts();
        }
        return contactList;

    }
    /**
     * Labels here are literal English strings, not passed through Localizer.
     */
    public Item get_emailListEmailFld() {
        if (emailFieldItem == null) {
            emailFieldItem = new TextField("Email address", "", 100, TextField.EMAILADDR);
        }
        return emailFieldItem;
    }
    public Item get_emailListNameFld() {
        if (nameFieldItem == null) {
            nameFieldItem = new TextField("Name", "", 100, TextField.ANY);
        }
        return nameFieldItem;
    }
    public Item get_emailListAddrFld() {
        if (addressFieldItem == null) {
            addressFieldItem = new TextField("Address", "", 100, TextField.ANY);
        }
        return addressFieldItem;
    }
    /**
     * Priority 0 ranks this OK above the priority-1 commands when the device orders them.
     */
    public Command get_addrSelCmd() {
        if (addrSelectCommand == null) {
            addrSelectCommand = new Command("OK", Command.OK, 0);
        }
        return addrSelectCommand;
    }
    public Command get_addrBackCmd() {
        if (addrBackCommand == null) {
            addrBackCommand = new Command("Back", Command.BACK, 1);
        }
        return addrBackCommand;
    }

    /**
     * Reuses the contactList field. When created here it gets this object as its command listener
     * but no reloadContacts call, the reverse of get_contactList.
     */
    public ContactListScreen get_emailList() {
        if (contactList == null) {
            // Create the contact list screen.
            contactList = new ContactListScreen(this);
            contactList.setCommandListener(this);
        }
        return contactList;
    }

    /**
     * Not cached: each call builds a new contact form bound to this MIDlet.
     */
    public TextBox get_newContact() {
        return new NewContactForm(this);
    }

    /**
     * A localized Back command, cached like the others.
     */
    public Command get_backCommand8() {
        if (backCommand8 == null) {
            backCommand8 = new Command(Localizer.localize("Back"), Command.BACK, 1);
        }
        return backCommand8;
    }
    private AttachmentView attachmentView;

    /**
     * Starts empty with no title. Back returns to the main canvas, and Display asks the controller
     * to download the selected attachment.
     */
    public List get_viewAttachmentList() {
        if (attachmentList == null) {

            attachmentList = new List(null, Choice.IMPLICIT, new String[]{}, new Image[]{});
            attachmentList.addCommand(get_backCommandAttach());
            attachmentList.addCommand(get_itemCommandViewAttach());
            attachmentList.setCommandListener(this);
            // Selecting an entry acts the same as the Display command.
            attachmentList.setSelectCommand(this.get_itemCommandViewAttach());
        }
        return attachmentList;
    }

    private Command backCommandAttach;

    public Command get_backCommandAttach() {
        if (backCommandAttach == null) {
            backCommandAttach = new Command(Localizer.localize("Back"), Command.BACK, 1);
        }
        return backCommandAttach;
    }
    private Command displayAttachCommand;

    public Command get_itemCommandViewAttach() {
        if (displayAttachCommand == null) {
            displayAttachCommand = new Command(Localizer.localize("Display"), Command.ITEM, 1);
        }
        return displayAttachCommand;
    }

    /**
     * Starts with an empty string and gives the compose form a place for status text.
     */
    public StringItem get_composeStatus() {
        if (composeStatus == null) {
            composeStatus = new StringItem(null, "");
            composeStatus.setFont(get_smallFont());
        }
        return composeStatus;
    }

    /**
     * Created with no arguments. initialize sets its controller field right after this getter
     * returns it.
     */
    public AttachmentView get_attachmentView() {
        if (attachmentView == null) {
            attachmentView = new AttachmentView();
        }
        return attachmentView;
    }

    /**
     * Starts as "No attached file".
     */
    public StringItem get_attachedFileLabel() {
        if (attachedFileLabel == null) {
            attachedFileLabel = new StringItem(null, Localizer.localize("No attached file"));
            attachedFileLabel.setFont(get_smallFont());
        }
        return attachedFileLabel;
    }

    /**
     * One filters form serves all three account types, so filter values entered for one account
     * stay visible when another account's form opens it.
     */
    public Form get_emailFilters() {
        if (filtersForm == null) {
            filtersForm = new Form(Localizer.localize("Filters"), new Item[]{get_filtersNote(), get_filterOptionsChoice(), get_toFilterField(), get_fromFilterField(), get_subjectFilterField()});
            filtersForm.addCommand(get_okCommand());
            filtersForm.setCommandListener(this);
        }
        return filtersForm;
    }

    public ChoiceGroup get_filterOptionsChoice() {
        if (filterOptionsChoice == null) {
            // One MULTIPLE option, unchecked at first.
            filterOptionsChoice = new ChoiceGroup(Localizer.localize("Options"), Choice.MULTIPLE, new String[]{Localizer.localize("Must be on Contact list")}, new Image[]{null});
            filterOptionsChoice.setSelectedFlags(new boolean[]{false});
        }
        return filterOptionsChoice;
    }

    /**
     * The three filter text fields each accept up to 120 characters.
     */
    public TextField get_toFilterField() {
        if (toFilterField == null) {
            toFilterField = new TextField(Localizer.localize("To:"), null, 120, TextField.ANY);
        }
        return toFilterField;
    }

    public TextField get_fromFilterField() {
        if (fromFilterField == null) {
            fromFilterField = new TextField(Localizer.localize("From:"), null, 120, TextField.ANY);
        }
        return fromFilterField;
    }

    public TextField get_subjectFilterField() {
        if (subjectFilterField == null) {
            subjectFilterField = new TextField(Localizer.localize("Subject:"), null, 120, TextField.ANY);
        }
        return subjectFilterField;
    }

    /**
     * Explains that blank filter fields are ignored.
     */
    public StringItem get_filtersNote() {
        if (filtersNote == null) {
            filtersNote = new StringItem(null, Localizer.localize("Please enter any filters here that you would like to use to filter incoming email with.  You may leave a field blank to ignore.  Any email not matching these filters will not be downloaded."));
            filtersNote.setFont(get_smallFont());
        }
        return filtersNote;
    }

    /**
     * Each account form has its own Filters command, and each branch in commandAction checks its
     * own instance.
     */
    public Command get_imapFiltersCommand() {
        if (imapFiltersCommand == null) {
            imapFiltersCommand = new Command(Localizer.localize("Filters"), Command.ITEM, 1);
        }
        return imapFiltersCommand;
    }

    public Command get_popFiltersCommand() {
        if (popFiltersCommand == null) {
            popFiltersCommand = new Command(Localizer.localize("Filters"), Command.ITEM, 1);
        }
        return popFiltersCommand;
    }

    public Command get_webmailFiltersCommand() {
        if (webmailFiltersCommand == null) {
            webmailFiltersCommand = new Command(Localizer.localize("Filters"), Command.ITEM, 1);
        }
        return webmailFiltersCommand;
    }

    /**
     * Status text, mobile number and rate text in that order; OK submits and Home goes to the
     * login form.
     */
    public Form get_paymentForm() {
        if (paymentForm == null) {
            paymentForm = new Form(Localizer.localize("SMS Payment"), new Item[]{get_billingStatus(), get_billingMobileNumber(), get_billingRateText()});
            paymentForm.addCommand(get_okCommand());
            paymentForm.addCommand(get_paymentHomeCommand());
            paymentForm.setCommandListener(this);
        }
        return paymentForm;
    }

    public Form get_paymentCardForm() {
        if (paymentCardForm == null) {
            // The rate text is copied into a new StringItem because a MIDP Item can belong to only
            // one Form at a time, and the original already sits on the SMS payment form.
            paymentCardForm = new Form(Localizer.localize("Credit Card Payment"), new Item[]{get_billingCardStatus(), get_billingCardNumber(), get_billingCardExpiry(), get_billingCardName(), new StringItem(null, get_billingRateText().getText())});
            paymentCardForm.addCommand(get_okCommand());
            paymentCardForm.addCommand(get_paymentHomeCommand());
            paymentCardForm.setCommandListener(this);
        }
        return paymentCardForm;
    }

    public List get_paymentChoose() {
        if (paymentChoice == null) {
            // Index 0 is SMS billing and 1 is credit card; the IMPLICIT rule selects the first
            // when none is flagged.
            paymentChoice = new List(Localizer.localize("Choose Payment Type"), Choice.IMPLICIT, new String[]{Localizer.localize("SMS Billing"), Localizer.localize("Credit Card")}, new Image[]{null, null});
            paymentChoice.setCommandListener(this);
            paymentChoice.setSelectedFlags(new boolean[]{false, false});
        }
        return paymentChoice;
    }

    public Form get_upgradeVersion() {
        // OK asks the controller to open its info URL.
        if (upgradeForm == null) {
            upgradeForm = new Form(Localizer.localize("Update Version"), new Item[]{get_upgradeText()});
            upgradeForm.addCommand(get_okCommand());
            upgradeForm.setCommandListener(this);
        }
        return upgradeForm;
    }

    public StringItem get_upgradeText() {
        if (upgradeText == null) {
            upgradeText = new StringItem(null, Localizer.localize("This software is out of date, you should upgrade it.  Press OK to download a new version."));
        }
        return upgradeText;
    }

    public StringItem get_billingStatus() {
        if (billingStatus == null) {
            // Shown on the SMS payment form.
            billingStatus = new StringItem(null, Localizer.localize("The free trial of this software has expired.  You will need to pay to continue to use it unrestricted.   Please enter your mobile number to subscriber through text message."));
            billingStatus.setFont(get_smallFont());
        }
        return billingStatus;
    }

    public StringItem get_billingRateText() {
        if (billingRateText == null) {
            // Shared by both payment forms through the copy made in get_paymentCardForm.
            billingRateText = new StringItem(null, Localizer.localize("You will be billed $1 per month."));
            billingRateText.setFont(get_smallFont());
        }
        return billingRateText;
    }

    public TextField get_billingMobileNumber() {
        if (billingMobileField == null) {
            // PHONENUMBER input; commandAction requires at least 5 characters.
            billingMobileField = new TextField(Localizer.localize("Mobile Number"), null, 32, TextField.PHONENUMBER);
        }
        return billingMobileField;
    }

    public StringItem get_billingCardStatus() {
        if (billingCardStatus == null) {
            // Shown on the card payment form.
            billingCardStatus = new StringItem(null, Localizer.localize("The free trial of this software has expired.  You will need to pay to continue to use it unrestricted.   Please enter your credit card information to subscribe through text message."));
            billingCardStatus.setFont(get_smallFont());
        }
        return billingCardStatus;
    }

    public TextField get_billingCardNumber() {
        if (cardNumberField == null) {
            // Card number, expiry and owner accept any text up to 120 characters; only emptiness
            // is checked.
            cardNumberField = new TextField(Localizer.localize("Card Number"), null, 120, TextField.ANY);
        }
        return cardNumberField;
    }

    public TextField get_billingCardExpiry() {
        if (cardExpiryField == null) {
            cardExpiryField = new TextField(Localizer.localize("Expiry Date"), null, 120, TextField.ANY);
        }
        return cardExpiryField;
    }

    public TextField get_billingCardName() {
        if (cardNameField == null) {
            cardNameField = new TextField(Localizer.localize("Owner Name"), null, 120, TextField.ANY);
        }
        return cardNameField;
    }

    public Command get_paymentHomeCommand() {
        if (paymentHomeCommand == null) {
            // Typed CANCEL; on both payment forms it returns to the login form.
            paymentHomeCommand = new Command(Localizer.localize("Home"), Command.CANCEL, 1);
        }
        return paymentHomeCommand;
    }

    public Form get_genericError() {
        // Has no title and only OK, which asks the splash canvas to restore the screen.
        if (genericErrorForm == null) {
            genericErrorForm = new Form(null, new Item[]{get_genericErrorText()});
            genericErrorForm.addCommand(get_okCommand());
            genericErrorForm.setCommandListener(this);
        }
        return genericErrorForm;
    }

    public StringItem get_genericErrorText() {
        if (genericErrorText == null) {
            genericErrorText = new StringItem(Localizer.localize("Error in Request"), Localizer.localize("The web service generated an error processing your request.\n"));
        }
        return genericErrorText;
    }

    public Form get_changePasswordForm() {
        if (changePasswordForm == null) {
            // Items in order: text, old password, new password, confirm. Home and OK are added.
            changePasswordForm = new Form(Localizer.localize("Change Password"), new Item[]{get_changePasswordText(), get_oldPassword(), get_newPassword1(), get_newPassword2()});
            changePasswordForm.addCommand(get_backCommandCP());

            changePasswordForm.addCommand(get_okCommand());

            changePasswordForm.setCommandListener(this);
        }
        return changePasswordForm;
    }

    public StringItem get_changePasswordText() {
        if (changePasswordText == null) {
            changePasswordText = new StringItem(null, Localizer.localize("Please provide your current password, and the desired new one."));
        }
        return changePasswordText;
    }

    public TextField get_oldPassword() {
        if (oldPasswordField == null) {
            // The old and new password fields hold up to 16 masked characters each.
            oldPasswordField = new TextField(Localizer.localize("Old Password"), null, 16, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return oldPasswordField;
    }

    public TextField get_newPassword1() {
        if (newPassword1Field == null) {
            newPassword1Field = new TextField(Localizer.localize("New Password"), null, 16, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return newPassword1Field;
    }

    public TextField get_newPassword2() {
        if (newPassword2Field == null) {
            newPassword2Field = new TextField(Localizer.localize("Confirm New Password"), null, 16, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return newPassword2Field;
    }

    public Command get_backCommandCP() {
        // Labelled Home and typed BACK; the change-password branch sends it to the home list.
        if (homeCommandCP == null) {
            homeCommandCP = new Command(Localizer.localize("Home"), Command.BACK, 1);
        }
        return homeCommandCP;
    }

    public Alert get_questionAlert() {
        // Adding commands to an Alert replaces its default dismiss command, and with the listener
        // set to this object both answers reach commandAction. The alert's text is not set here.
        if (questionAlert == null) {
            questionAlert = new Alert(Localizer.localize("Confirmation Needed"));

            questionAlert.setType(AlertType.CONFIRMATION);
            questionAlert.setCommandListener(this);
            questionAlert.addCommand(get_alertYes());
            questionAlert.addCommand(get_alertNo());

        }
        return questionAlert;
    }

    public Command get_alertYes() {
        if (alertYesCommand == null) {
            // Yes is typed OK; commandAction compares only against this command, so anything else
            // counts as No.
            alertYesCommand = new Command(Localizer.localize("Yes"), Command.OK, 1);
        }
        return alertYesCommand;
    }

    public Command get_alertNo() {
        if (alertNoCommand == null) {
            // Typed BACK so the device's back key also answers No.
            alertNoCommand = new Command(Localizer.localize("No"), Command.BACK, 1);
        }
        return alertNoCommand;
    }

    public Form get_knownService() {
        // Uses its own OK command instance, so the knownService branch matches okKnownCommand
        // rather than the shared OK.
        if (knownServiceForm == null) {
            knownServiceForm = new Form(Localizer.localize("Account Password"), new Item[]{get_knownServiceStatus(), get_knownServicePassword()});
            knownServiceForm.addCommand(get_okCommandKS());
            knownServiceForm.addCommand(get_backAccount());
            knownServiceForm.setCommandListener(this);
        }
        return knownServiceForm;
    }

    public Command get_okCommandKS() {
        if (okKnownCommand == null) {
            okKnownCommand = new Command(Localizer.localize("Ok"), Command.OK, 1);
        }
        return okKnownCommand;
    }

    public StringItem get_knownServiceStatus() {
        if (knownServiceStatus == null) {
            knownServiceStatus = new StringItem(null, Localizer.localize("Please enter the password for your email account."));
            knownServiceStatus.setFont(get_smallFont());
        }
        return knownServiceStatus;
    }

    public TextField get_knownServicePassword() {
        if (knownServicePasswordField == null) {
            knownServicePasswordField = new TextField(Localizer.localize("Password"), null, 32, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return knownServicePasswordField;
    }

    public String checkEmail(String email) {
        if (email.length() < 6) {
            return Localizer.localize("ERROR: The Email Address must be at least 6 characters.");
        }
        if (email.indexOf('@') == -1) {
            return Localizer.localize("ERROR: The Email Address must be a properly formatted email address.");
        }
        if (email.indexOf('.') == -1) {
            return Localizer.localize("ERROR: The Email Address must be a properly formatted email address.");
        }
        return "";
    }
    private StringItem smtpStatus;

    /**
     * Status text for the SMTP form, in the small font.
     */
    public StringItem get_smtpStatus() {
        if (smtpStatus == null) {
            smtpStatus = new StringItem(null, Localizer.localize("Please enter the credentials for the SMTP server."));
            smtpStatus.setFont(get_smallFont());
        }
        return smtpStatus;
    }
    private Form smtpForm;

    /**
     * The POP and IMAP branches fill the login, password and server fields before showing this
     * form.
     */
    public Form get_smtpService() {
        if (smtpForm == null) {
            smtpForm = new Form(Localizer.localize("SMTP Options"), new Item[]{get_smtpStatus(), get_smtpUser(), get_smtpPassword(), get_smtpServer()});
            smtpForm.addCommand(get_okCommand());
            smtpForm.addCommand(get_backAccount());
            smtpForm.setCommandListener(this);
        }
        return smtpForm;
    }
    private TextField smtpServerField;

    /**
     * The SMTP server, login and password fields are read by both the SMTP branch and the IMAP
     * folder branch.
     */
    public TextField get_smtpServer() {
        if (smtpServerField == null) {
            smtpServerField = new TextField(Localizer.localize("SMTP Server"), null, 120, TextField.ANY);
        }
        return smtpServerField;
    }
    private TextField smtpUserField;

    public TextField get_smtpUser() {
        if (smtpUserField == null) {
            smtpUserField = new TextField(Localizer.localize("SMTP Login"), null, 120, TextField.ANY);
        }
        return smtpUserField;
    }
    private TextField smtpPasswordField;

    public TextField get_smtpPassword() {
        if (smtpPasswordField == null) {
            smtpPasswordField = new TextField(Localizer.localize("Password"), null, 32, TextField.NON_PREDICTIVE | TextField.PASSWORD);
        }
        return smtpPasswordField;
    }
    private Form searchForm;

    /**
     * Fields are laid out To, From, Cc, Subject. OK requires at least one non-empty field; Cancel
     * returns to the canvas menu.
     */
    public Form get_searchForm() {
        if (searchForm == null) {
            searchForm = new Form(Localizer.localize("Search"), new Item[]{get_searchStatus(), get_searchTo(), get_searchFrom(), get_searchCc(), get_searchSubj()});
            searchForm.addCommand(get_okCommand());
            searchForm.addCommand(get_cancelCommand());
            searchForm.setCommandListener(this);
        }
        return searchForm;
    }
    private StringItem searchStatus;

    public StringItem get_searchStatus() {
        if (searchStatus == null) {
            searchStatus = new StringItem(null, Localizer.localize("Please enter the values to search for."));
            searchStatus.setFont(get_smallFont());
        }
        return searchStatus;
    }
    private TextField searchToField;

    public TextField get_searchTo() {
        if (searchToField == null) {
            searchToField = new TextField(Localizer.localize("To"), null, 120, TextField.ANY);
        }
        return searchToField;
    }
    private TextField searchFromField;

    public TextField get_searchFrom() {
        if (searchFromField == null) {
            searchFromField = new TextField(Localizer.localize("From"), null, 120, TextField.ANY);
        }
        return searchFromField;
    }
    private TextField searchCcField;

    public TextField get_searchCc() {
        if (searchCcField == null) {
            searchCcField = new TextField(Localizer.localize("Cc"), null, 120, TextField.ANY);
        }
        return searchCcField;
    }
    private TextField searchSubjField;

    public TextField get_searchSubj() {
        if (searchSubjField == null) {
            searchSubjField = new TextField(Localizer.localize("Subject"), null, 120, TextField.ANY);
        }
        return searchSubjField;
    }

    /**
     * Switches the device display to the given screen.
     */
    public void display(Displayable dp) {
        getDisplay().setCurrent(dp);
    }

    public void display(Alert alert, Displayable dp) {
        getDisplay().setCurrent(alert, dp);
    }

    /**
     * Shows the alert over whatever is current, so dismissing it returns there.
     */
    public void display(Alert alert) {
        getDisplay().setCurrent(alert, this.getDisplay().getCurrent());
    }

    /**
     * Display.getDisplay returns the display tied to this MIDlet; every display helper goes
     * through it.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Exits through destroyApp. Any exception is logged rather than thrown to the caller.
     */
    public void exitMIDlet() {
        try {
            destroyApp(true);
        } catch (Exception e) {
            Log.notice(" => Destroying the app: " + e.toString());
        }
    }

    /**
     * Called when MIDlet is started.
     * Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.  
     */
    public void startApp() {
        // Each start, including a resume after pause, calls initialize, which does its work only
        // the first time.
        initialize();
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     * 
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Tells the platform the MIDlet has finished, whatever the unconditional flag says.
        notifyDestroyed();
    }

    public void addressSelected(String address, int commandType) {
        // A null address leaves the canvas text as it was; either way the main canvas is shown
        // again.
        if (address != null) {
            this.get_mainCanvas().setText(address);
        }
        this.display(this.get_mainCanvas());
    }

    public void emailListError(String title, String text) {
        // Shows a 3-second error alert over the current screen, then sleeps 3000 ms on the calling
        // thread. An interrupt during the sleep is ignored.
        Alert newAlert = new Alert(title, text, null, AlertType.ERROR);
        newAlert.setTimeout(3000);
        display(newAlert);
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
        }

    }

    public void nextScreenEmailList() {
        // After the contact list finishes, control returns to the main canvas.
        this.display(get_mainCanvas());
    }

    public void addContact(TabSeparatedRecord contact) {
    }

    public void nextScreenNewContact() {
    }

    // Error display section.
    public void newContactError(String title, String text) {
        // Same timed alert and 3-second sleep as emailListError.
        Alert newAlert = new Alert(title, text, null, AlertType.ERROR);
        newAlert.setTimeout(3000);
        display(newAlert);
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
        }
    }

    public void FileSystemUIError(String title, String text) {
        // Same timed alert and sleep as the other error callbacks.
        Alert newAlert = new Alert(title, text, null, AlertType.ERROR);
        newAlert.setTimeout(3000);
        display(newAlert);
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
        }
    }

    public void displayScreenFromFileSystemUI(Displayable disp) {
        // Lets the file-system UI put any screen on the display through this MIDlet.
        display(disp);
    }
}
