/*
 * Acts as the central controller of a mobile mail client. It turns actions from the application's
 * screens into requests on the shared network client. It then applies the results to its in-memory
 * mailbox and message arrays and to the screens. Most request methods first call showProgress to
 * hand a success screen and a failure screen to the splash canvas, and then fire the client call;
 * results come back through onResponse, onStatus, onMessagesLoaded and the other setters. A
 * once-a-second timer task collects garbage and, once auto-checking is on and the client queue is
 * idle, reloads the current mailbox in the background. setEvdera must run before any method that
 * touches screens, since nearly all of them dereference the application object.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import evdera.Evdera;

/**
 * Lazily created singleton; the private constructor also starts the refresh timer, so the first
 * getInstance call starts the background ticking.
 */
public final class MailController
{
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static MailController instance = null;

    // resource settings
    public static int pageSize = 20;
    /**
     * Size of each message body chunk asked from the server; body offsets and chunk counts are
     * measured in these units.
     */
    public static int chunkSize = 1000;
    /**
     * Minutes without a refresh before the timer reloads the mailbox; with 5 the reload happens
     * after 300 one-second ticks, and 0 turns the idle reload off.
     */
    public static int idleMinutes = 5;

    // application
    private Evdera evdera = null;
    /**
     * Created in the constructor and attached to every client instance, so responses route back to
     * this controller.
     */
    private ResultListener listener = null;
    /**
     * Replaced by reconnect; the timer task reads its queue status.
     */
    public NetworkConnectivity client;

    // message data
    private Service[] services;
    /**
     * Messages of the shown page; onMessagesLoaded either replaces this array or merges new mail
     * into it newest first.
     */
    private MailMessage[] messages;
    /**
     * Folder list from setFolders; saveMailbox picks the default folder from it by index.
     */
    private String[] folderNames;

    // display state
    private int editIndex = -1;
    /**
     * Set while a mailbox is being updated, deleted or made default; it keeps updateServices from
     * redirecting to the create-mailbox form, and onResponse clears it.
     */
    private boolean changingMailbox = false;
    /**
     * Makes the next isServiceChanged call report a change once, so reopening the same mailbox
     * still reloads page 1.
     */
    private boolean serviceChanged = false;
    /**
     * Index into services of the mailbox on screen.
     */
    private int currentService = 0;
    /**
     * 1-based page shown; openInbox sets it to 0 until the mailbox list arrives and page 1 is
     * loaded.
     */
    private int pageNumber = 1;
    /**
     * Page a background list request was sent for; onMessagesLoaded drops the result if pageNumber
     * has moved on since.
     */
    private int lastPage = 0;
    /**
     * Offset sent with the last list request: 0 for a full page, or one above maxMessageId for a
     * page-1 background check.
     */
    private int pageOffset = 0;
    /**
     * Highest message id seen while building the list; page-1 background checks ask only for ids
     * above it.
     */
    private int maxMessageId = 0;
    /**
     * Serial of the outstanding background list request, or -1 when none; loadMessages refuses to
     * send another while it is set.
     */
    private int pendingRequest = -1;
    /**
     * Set during sign-up; it changes the failure screen of fetchMailboxList and stops
     * updateServices from redirecting.
     */
    public boolean newAccount = false;
    /**
     * Set by the first response or by markLoaded.
     */
    public boolean loaded = false;
    /**
     * True from sendMessage until a kind 4 response or status arrives; confirmQuit words its
     * question differently while it is set.
     */
    private boolean sending = false;
    /**
     * Asks onResponse to load page 1 when the next kind 8 response arrives, after a mailbox list
     * was requested first.
     */
    private boolean refreshPending = false;
    /**
     * Set when a response matched pendingRequest, so the following onResponse skips the splash
     * alert; onResponse clears it again.
     */
    private boolean suppressAlert = false;
    /**
     * Drives the RefreshTask once a second.
     */
    private Timer timer = null;
    /**
     * +1 or -1 after a confirmed page change so the rebuilt list scrolls in that direction;
     * refreshMessageList resets it to 0.
     */
    private int pageDirection = 0;
    /**
     * Turned on by the first onResponse; until then the timer only collects garbage.
     */
    public static boolean autoCheck = false;
    /**
     * Set by a timed reload; onMessagesLoaded alerts with sound and vibration when it brings
     * messages, then clears it.
     */
    public boolean newMailPending = false;
    /**
     * While true, every list request carries the search fields below and progress labels read
     * "Searching".
     */
    private boolean searching = false;
    /**
     * Search criteria stored by setSearch and passed as they are with each list request.
     */
    private String searchTo;
    private String searchFrom;
    private String searchCc;
    private String searchSubject;
    /**
     * Kept so loadMessages can reset its idle counter.
     */
    private RefreshTask refreshTask = null;

    // memory and traffic counters
    private long lastFreeMemory = 0;
    /**
     * Running traffic totals, only ever added to here.
     */
    private long downloadedBytes = 0;
    private long uploadedBytes = 0;

    /**
     * Chooses the screen shown by showPaymentScreen; only values 3, 4 and 5 map to a form, other
     * values show nothing.
     */
    public int paymentState = 0;

    // message composing
    private int composeMode = 0; // 0 = new, 1 = reply, 2 = forward
    /**
     * Index into messages of the message being replied to or forwarded; sendMessage marks that
     * entry after queuing the request.
     */
    private int messageIndex = 0;
    /**
     * Message whose attachments fill the attachment list; downloadAttachment resolves list
     * positions against it.
     */
    public int attachmentMessageIndex;

    // questions
    private String confirmAction;

    private Displayable previousScreen; // screen to return to when a question is declined

    /**
     * Listener and client are wired before the timer starts, since the first tick already reads
     * the client's queue status.
     */
    private MailController()
    {
        this.listener = new ResultListener(this);

        this.client = NetworkConnectivity.getInstance();
        // Responses from the shared client go to this controller's listener.
        this.client.listener = this.listener;
        this.client.setBaseUrl("http://server.example");

        this.timer = new Timer();
        this.refreshTask = new RefreshTask();
        // First tick after one second, then one every second at a fixed rate.
        this.timer.scheduleAtFixedRate(this.refreshTask, 1000, 1000);
    }

    // ticks once a second: collects garbage and refreshes the open mailbox automatically
    private final class RefreshTask extends TimerTask {

        public int idleTicks = 0; // seconds since the last refresh
        /**
         * Counts ticks toward the next garbage collection, which runs every 5 ticks.
         */
        public int refreshTicks = 0;

        /**
         * Called by loadMessages, so any load, manual or timed, restarts the idle countdown.
         */
        public final void resetIdleTicks() {
            this.idleTicks = 0;
        }

        /**
         * Garbage collection runs whatever the other conditions are; mail checks also need
         * autoCheck, an idle client queue and a current mailbox, tested in that order.
         */
        public final void run()
        {
            this.refreshTicks++;
            if (this.refreshTicks == 5) {
                MailController.getInstance().collectGarbage();
                this.refreshTicks = 0;
            }

            if (!MailController.autoCheck) {
                return;
            }

            // A non-zero status means requests are queued, so this tick does nothing rather than
            // piling on another request.
            if (MailController.getInstance().client.getQueueStatus() != 0) { // not idle
                return;
            }

            Service service = MailController.getInstance().getCurrentService();
            if (service == null) {
                return;
            }

            // When the mailbox's los value is positive, a reload is attempted on every idle tick
            // and the idle counter is bypassed; loadMessages drops the call while a list request
            // is pending.
            if (service.los > 0) {
                this.idleTicks = 0;
                MailController.getInstance().loadMessages(false);
                return;
            }

            // An idleMinutes of 0 keeps the counter at zero, so no timed reload ever fires.
            if (MailController.idleMinutes == 0) {
                this.idleTicks = 0;
                return;
            }

            this.idleTicks++;
            // With idleMinutes 5, the reload fires on tick 300, and the counter restarts from 0.
            if (this.idleTicks >= (MailController.idleMinutes * 60)) {
                // Marks this as a timed check so onMessagesLoaded may alert the user about new
                // mail.
                MailController.this.newMailPending = true;
                MailController.getInstance().loadMessages(false);
                this.idleTicks = 0;
            }
        }
    }

    // singleton methods
    public static MailController getInstance()
    {
        // Creation isn't guarded, so the first call should come from one thread.
        if (MailController.instance == null) MailController.instance = new MailController();
        return MailController.instance;
    }

    // reconnect
    public final void reconnect()
    {
        // Stops the old client before taking the shared instance again, then reapplies listener,
        // base URL and stored credentials, since these live on the client object.
        this.client.stop();
        this.client = NetworkConnectivity.getInstance();
        this.client.listener = this.listener;
        this.client.setBaseUrl("http://server.example");
        this.connectWithSettings();

        // Clears the splash with an empty success message and switches to the main canvas only if
        // the splash is currently shown.
        this.evdera.get_mainCanvas().resetView();
        this.evdera.get_splashCanvas().successMessage = "";
        this.evdera.get_splashCanvas().handleResponse(0, "", 0);
        if (this.evdera.getDisplay().getCurrent() == this.evdera.get_splashCanvas()) {
            this.evdera.display(this.evdera.get_mainCanvas());
        }
    }

    /**
     * Returns to page 1 of the first mailbox with no pending request and no search, and sets
     * serviceChanged so the next isServiceChanged reports a change; the services and messages
     * arrays are kept.
     */
    public final void resetState()
    {
        this.currentService = 0;
        this.pageNumber = 1;
        this.lastPage = 0;
        this.pageOffset = 0;
        this.maxMessageId = 0;
        this.pendingRequest = -1;
        this.serviceChanged = true;
        this.refreshPending = false;
        this.sending = false;
        this.searching = false;
    }

    /**
     * Runs System.gc only when free memory has changed since the last call, so an idle application
     * doesn't collect every 5 seconds.
     */
    public final void collectGarbage()
    {
        long freeMemory = Runtime.getRuntime().freeMemory();
        if (freeMemory != this.lastFreeMemory)
        {
            Runtime.getRuntime().totalMemory();
            this.lastFreeMemory = freeMemory;
            System.gc();
        }
    }

    public final void addDownloadedBytes(long bytes)
    {
        this.downloadedBytes += bytes;
    }

    public final void addUploadedBytes(long bytes)
    {
        this.uploadedBytes += bytes;
    }

    public final String getVersion()
    {
        // Reads the version from the application descriptor.
        return this.evdera.getAppProperty("MIDlet-Version");
    }

    private void showPaymentScreen()
    {
        // Any other paymentState leaves the current screen unchanged.
        switch (this.paymentState)
        {
            case 3:
            this.evdera.display(this.evdera.get_paymentForm());
            break;
            case 4:
            this.evdera.display(this.evdera.get_paymentCardForm());
            break;
            case 5:
            this.evdera.display(this.evdera.get_paymentChoose());
            break;
        }
    }

    public final void sendPaymentInfo(String phone)
    {
        // Success returns to the home list with a confirmation text; the null failure screen makes
        // showProgress use the screen current at the call.
        this.showProgress(this.evdera.get_homeList(), null, Localizer.localize("Sending Payment Information ..."), Localizer.localize("Your payment information has been successfully sent."));
        this.client.sendSmsPaymentInfo(phone);
    }

    public final void sendPaymentDetails(String cardNumber, String cardExpiry, String cardName)
    {
        this.showProgress(this.evdera.get_homeList(), null, Localizer.localize("Sending Payment Information ..."), Localizer.localize("Your payment information has been successfully sent."));
        this.client.sendCardPaymentInfo(cardNumber, cardExpiry, cardName);
    }

    public final void checkConnection()
    {
        // The welcome form is both the success and the failure screen, with no success text.
        this.showProgress(this.evdera.get_welcomeForm(), this.evdera.get_welcomeForm(), Localizer.localize("Checking Connection"), "");
        this.client.testConnection();
    }

    public final void connectWithSettings()
    {
        // Passes the stored key along, unlike logIn, which passes null.
        this.client.setCredentials(Storage.userName, Storage.userPassword, Storage.userKey);
    }

    public final boolean isClientReady()
    {
        return this.client.loggedIn;
    }

    public final void logIn()
    {
        // Success goes to the splash canvas and failure back to the login form; resetState runs
        // before the request so a new session starts on page 1 of the first mailbox.
        this.showProgress(this.evdera.get_splashCanvas(), this.evdera.get_loginForm(), Localizer.localize("Logging In"), "");
        this.resetState();
        this.client.setCredentials(Storage.userName, Storage.userPassword, null);
        this.client.requestLogin();
    }

    public final void createAccount(String login, String password, String email, String phoneNumber)
    {
        // Marks the sign-up so fetchMailboxList and updateServices take their new-account paths.
        this.newAccount = true;
        this.evdera.get_splashCanvas().successMessage = "";
        this.clearServiceForm();
        this.evdera.get_createEmailServiceEmail().setString(email);
        // chooseServiceScreen prefills the mailbox forms from the address and picks the success
        // screen before the sign-up request is sent.
        this.showProgress(chooseServiceScreen(email), this.evdera.get_userInfo(), Localizer.localize("Creating Account"), "");
        this.client.signUp(login, password, email, phoneNumber);
    }

    public final void requestPasswordReset(String email)
    {
        this.showProgress(this.evdera.get_loginForm(), this.evdera.get_loginForm(), Localizer.localize("Sending Request"), Localizer.localize("The instructions to reset your password have been sent to your e-mail address."));
        this.client.forgotPassword(email);
    }

    public final void changePassword(String oldPassword, String newPassword)
    {
        this.showProgress(this.evdera.get_homeList(), this.evdera.get_homeList(), Localizer.localize("Changing Your Password"), Localizer.localize("Your password has been successfully changed."));
        this.client.changePassword(oldPassword, newPassword);
    }

    public final void fetchMailboxList()
    {
        // During sign-up a failure returns to the new-account welcome screen instead of the
        // mailbox list.
        Displayable failureScreen = this.evdera.get_serviceList();

        if (this.newAccount) {
            failureScreen = this.evdera.get_newAccountWelcome();
        }
        this.showProgress(failureScreen, this.evdera.get_homeList(), Localizer.localize("Retrieving Mailbox List"), "");
        this.client.loadServices();
    }

    private String getCurrentAddress()
    {
        // Empty string when there is no mailbox list or the index is past its end; prepareCompose
        // uses this as the sender.
        if (this.services == null) return "";
        if (this.currentService >= this.services.length) return "";
        return this.services[this.currentService].address;
    }

    public final boolean canOpenFolder(int service)
    {
        // Requires a loaded mailbox list; an index past the end, or a mailbox whose protocol is
        // "sent", can't be opened as a folder.
        if (service >= this.services.length) return false;
        if (this.services[service].protocol.equals("sent")) return false;
        return true;
    }

    private int configureServers(String emailAddress)
    {
        int atPos = emailAddress.indexOf('@');
        String emailUser = emailAddress.substring(0, atPos).toLowerCase().trim();
        String emailHost = emailAddress.substring(atPos + 1, emailAddress.length()).toLowerCase().trim();
        this.evdera.get_popServerLogin().setString(emailUser);
        this.evdera.get_imapLogin().setString(emailUser);
        this.evdera.get_webmailEmail().setString(emailAddress);

        int service = -1;
        String popHost = "mail." + emailHost;
        String imapHost = "imap." + emailHost;

        // These are substring tests, so any host containing one of these words picks webmail; the
        // branches below need an exact host match.
        if (emailHost.indexOf("yahoo") >= 0 || emailHost.indexOf("msn") >= 0 || emailHost.indexOf("hotmail") >= 0 || emailHost.indexOf("lycos") >= 0)
        {
            service = 2; // webmail
        } else {
            if (emailHost.equals("aol.com"))
            {
                service = 1; // imap
            } else if (emailHost.equals("bluebottle.com") || emailHost.equals("o2.co.uk") || emailHost.equals("mail.ru") || emailHost.equals("hotpop.com") || emailHost.equals("o2.pl"))
            {
                service = 0; // pop
                popHost = "pop." + emailHost;
            } else if (emailHost.equals("gala.net") || emailHost.equals("acasa.ro"))
            {
                service = 0; // pop
                popHost = "mail." + emailHost;
            } else if (emailHost.equals("gmail.com"))
            {
                service = 0; // pop
                // This host gets the full address as the POP login and the first POP option
                // checked.
                this.evdera.get_popServerLogin().setString(emailAddress);
                popHost = "pop." + emailHost;
                this.evdera.get_popServerOptions().setSelectedIndex(0, true);
            }
        }
        // Both host fields are filled even when the suggested form is not POP or IMAP.
        this.evdera.get_popServerHostname().setString(popHost);
        this.evdera.get_imapHostname().setString(imapHost);
        return service;
    }

    public final Displayable chooseServiceScreen(String emailAddress)
    {
        Displayable screen = null;

        // Unknown hosts lead to the protocol choice list; known ones preselect the protocol and go
        // straight to the password prompt.
        int service = this.configureServers(emailAddress);
        if (service == -1)
        {
            screen = this.evdera.get_createServiceList();

        } else
        {
            this.evdera.get_createServiceList().setSelectedIndex(service, true);
            this.evdera.get_knownServiceStatus().setText(Localizer.localize("Please enter the password for your email account ") + emailAddress + ".");
            screen = this.evdera.get_knownService();
        }
        return screen;
    }

    public final void clearServiceForm()
    {
        // editIndex -1 makes the next saveMailbox create a mailbox instead of updating one.
        this.editIndex = -1;
        this.evdera.get_createEmailServiceStatus().setText(Localizer.localize("Please enter the email address of your email account you wish to add."));
        this.evdera.get_createEmailServiceEmail().setString("");
        this.evdera.get_createServiceList().setSelectedIndex(0, true);
        this.evdera.get_popServerLogin().setString("");
        this.evdera.get_popServerPassword().setString("");
        this.evdera.get_popServerHostname().setString("");
        this.evdera.get_popServerOptions().setSelectedIndex(0, false);
        this.evdera.get_popServerOptions().setSelectedIndex(1, false);
        this.evdera.get_imapLogin().setString("");
        this.evdera.get_imapPassword().setString("");
        this.evdera.get_imapHostname().setString("");
        this.evdera.get_imapOptions().setSelectedIndex(0, false);
        this.evdera.get_imapOptions().setSelectedIndex(1, false);
        this.evdera.get_webmailEmail().setString("");
        this.evdera.get_webmailPassword().setString("");
    }

    public final boolean editService(int service)
    {
        // Protocol maps to list index 0 for POP and any unknown protocol, 1 for IMAP and 2 for
        // webmail; saveMailbox uses the same mapping.
        this.clearServiceForm();
        this.editIndex = service;

        // Requires a loaded mailbox list.
        if (service >= this.services.length) {
            return false;
        }
        this.evdera.get_createEmailServiceStatus().setText(Localizer.localize("Please update the e-mail address of your account, if needed."));
        this.evdera.get_createEmailServiceEmail().setString(this.services[service].address);

        int serviceIndex = 0;
        String serviceType = this.services[service].protocol.toLowerCase();
        if (serviceType.equals("imap"))
        {
            serviceIndex = 1;
        } else if (serviceType.equals("webmail"))
        {
            serviceIndex = 2;
        }

        this.evdera.get_createServiceList().setSelectedIndex(serviceIndex, true);
        return true;
    }

    public final void saveMailbox(String protocol, String email, String login, String password, String host, int folderIndex, boolean ssl, boolean useSmtp, String smtpServer, String smtpUser, String smtpPassword)
    {
        // Falls back to an empty default folder when there is no folder list or the index is
        // outside it.
        String defaultFolder = "";
        if (this.folderNames != null && folderIndex >= 0 && folderIndex < this.folderNames.length)
        {
            defaultFolder = this.folderNames[folderIndex];
        }
        Form failureScreen = null;

        // Only with useSmtp does failure return to the matching protocol form; otherwise
        // failureScreen stays null and showProgress uses the current screen.
        if (useSmtp) {
            int serviceIndex = 0;
            String serviceType = protocol.toLowerCase();
            if (serviceType.equals("imap"))
            {
                serviceIndex = 1;
            } else if (serviceType.equals("webmail"))
            {
                serviceIndex = 2;
            }

            switch (serviceIndex)
            {
                case 0:
                failureScreen = this.evdera.get_popService();
                break;
                case 1:
                failureScreen = this.evdera.get_imapService();
                break;
                case 2:
                failureScreen = this.evdera.get_webmailService();
            }
        }

        // editIndex decides between create and update; clearServiceForm resets it to -1 and
        // editService sets it.
        if (this.editIndex == -1)
        {
            this.showProgress(this.evdera.get_splashCanvas(), failureScreen, Localizer.localize("Creating Mailbox"), "");
            this.client.createService(email, email, protocol, login, password, host, defaultFolder, ssl, useSmtp, smtpServer, smtpUser, smtpPassword);
        } else {
            // Keeps updateServices from redirecting to the create form while the update is in
            // flight; onResponse clears it.
            this.changingMailbox = true;
            this.showProgress(this.evdera.get_splashCanvas(), failureScreen, Localizer.localize("Changing Mailbox"), "");
            this.client.updateService(this.services[this.editIndex].serviceId, email, email, protocol, login, password, host, defaultFolder, ssl, useSmtp, smtpServer, smtpUser, smtpPassword);
        }
    }

    private void deleteMailbox(int service)
    {
        // The progress screen goes up first, so an invalid index is reported as an error response
        // through the splash.
        this.showProgress(this.evdera.get_splashCanvas(), this.evdera.get_serviceList(), Localizer.localize("Deleting Mailbox"), "");

        if ((service < 0) || (service >= this.services.length))
        {
            this.evdera.get_splashCanvas().handleResponse(3, Localizer.localize("The given mailbox does not exist !"), -1);
        } else {
            this.changingMailbox = true;
            this.client.deleteService(this.services[service].serviceId);
        }
    }

    public final void setDefaultMailbox(int service)
    {
        // Same bounds handling as deleteMailbox; the server moves the mailbox to the front of the
        // list.
        this.showProgress(this.evdera.get_splashCanvas(), this.evdera.get_serviceList(), Localizer.localize("Making Mailbox Default"), "");

        if ((service < 0) || (service >= this.services.length))
        {
            this.evdera.get_splashCanvas().handleResponse(3, Localizer.localize("The given mailbox does not exist !"), -1);
        } else {
            this.changingMailbox = true;
            this.client.moveServiceFirst(this.services[service].serviceId);
        }
    }

    public final void setSignature(String signature)
    {
        // The mailbox list is both the success and the failure screen.
        this.showProgress(this.evdera.get_serviceList(), this.evdera.get_serviceList(), Localizer.localize("Setting Signature"), "");
        this.client.setSignature(signature);
    }

    private void selectService(int service)
    {
        // Reselecting the current mailbox outside a search keeps paging; otherwise state resets
        // and the index is stored afterwards, since resetState sets it to 0.
        if ((this.currentService == service) && (!this.searching)) {
            return;
        }
        this.resetState();
        this.currentService = service;
    }

    public final Service getCurrentService()
    {
        // Null when no list is loaded or the index is out of range, for example -1 after an empty
        // list.
        if (this.services == null) {
            return null;
        }
        if ((this.currentService >= 0) && (this.currentService < this.services.length)) {
            return this.services[this.currentService];
        }
        return null;
    }

    public final void openSelectedService()
    {
        // A different mailbox, a pending serviceChanged flag or leaving a search reloads page 1
        // with a progress screen; otherwise the canvas is shown and only newer mail is fetched in
        // the background.
        int service = this.evdera.get_serviceList().getSelectedIndex();
        // isServiceChanged runs first and always, and consumes serviceChanged as a side effect.
        if ((this.isServiceChanged(service)) || (this.searching))
        {
            this.selectService(service);
            this.searching = false;
            this.refreshMessages(true);
        } else {
            this.evdera.display(this.evdera.get_mainCanvas());
            this.loadMessages(false);
        }
    }

    public final void setSearch(String to, String from, String cc, String subject)
    {
        // Searches always start from page 1.
        this.searching = true;
        this.pageNumber = 1;
        this.searchTo = to;
        this.searchFrom = from;
        this.searchCc = cc;
        this.searchSubject = subject;
        this.refreshMessages(true);
    }

    public final void openInbox()
    {
        // pageNumber stays 0 until the list response triggers refreshMessages; refreshPending is
        // set after the request so the next kind 8 response loads page 1.
        this.selectService(0);
        this.evdera.get_serviceList().setSelectedIndex(0, true);
        this.pageNumber = 0;
        this.fetchMailboxList();
        this.refreshPending = true;
    }

    private boolean isServiceChanged(int service)
    {
        if (this.currentService != service)
        {
            return true;
        }
        // serviceChanged reports true once and is cleared here.
        if (this.serviceChanged) {
            this.serviceChanged = false;
            return true;
        }
        return false;
    }

    public final boolean isFirstPage()
    {
        // Page numbers start at 1.
        if (this.pageNumber == 1) return true;
        return false;
    }

    public final boolean isLastPage()
    {
        // Integer division gives the page count: 45 messages with pageSize 20 give 44/20+1 = 3,
        // and 40 give 39/20+1 = 2.
        int pageCount = (this.services[this.currentService].messageCount - 1) / pageSize + 1;
        if (this.pageNumber == pageCount) return true;
        return false;
    }

    private void previousPage()
    {
        // Never goes below page 1; nextPage likewise stops at the last page.
        if (!this.isFirstPage()) this.pageNumber--;
    }

    private void nextPage() {
        if (!this.isLastPage()) this.pageNumber++;
    }

    public final void loadMessages(boolean showIndicator)
    {
        // Resets the idle counter even when the call is dropped, so a pending request also
        // postpones the next timed check.
        this.refreshTask.resetIdleTicks();

        // Only one background list request at a time; onMessagesLoaded or onStatus clears the
        // serial.
        if (this.isLoadPending()) return;

        if (showIndicator)
        {
            String message = this.searching ? Localizer.localize("Searching ") : Localizer.localize("Opening ");
            // With an indicator the main canvas is both the success and the failure screen.
            this.showProgress(this.evdera.get_mainCanvas(), this.evdera.get_mainCanvas(), message + this.services[this.currentService].name, "");
        } else {
            this.evdera.get_mainCanvas().clearContent();
        }

        int serviceId = this.services[this.currentService].serviceId;
        // Remembers which page this request was for, so a late result for a page the user left can
        // be dropped.
        this.lastPage = this.pageNumber;
        // On page 1 only ids above the newest seen are asked for: maxMessageId 120 sends offset
        // 121. Other pages ask from offset 0.
        this.pageOffset = this.pageNumber == 1 ? this.maxMessageId + 1 : 0;
        // The returned serial is kept so the result can be recognised as this background request.
        this.pendingRequest = this.client.listMessages(serviceId, this.pageNumber, pageSize, this.pageOffset, chunkSize, this.searching, this.searchTo, this.searchFrom, this.searchCc, this.searchSubject);
    }

    private boolean isLoadPending()
    {
        if (this.pendingRequest != -1) return true;
        return false;
    }

    public final void refreshMessages(boolean showIndicator)
    {
        // Always page 1.
        this.showPage(1, showIndicator);
    }

    private void reloadPage(boolean showIndicator)
    {
        this.showPage(this.pageNumber, showIndicator);
    }

    /**
     * Without a mailbox list it fetches one first and defers the load until the list response. Its
     * serial isn't kept, so the result replaces the list outright in onMessagesLoaded.
     */
    private void showPage(int page, boolean showIndicator) {
        if (this.services == null) {
            this.fetchMailboxList();
            this.refreshPending = true;
            return;
        }

        if (showIndicator)
        {
            String message = this.searching ? Localizer.localize("Searching ") : Localizer.localize("Opening ");
            // Unlike loadMessages, failure returns to the home list.
            this.showProgress(this.evdera.get_mainCanvas(), this.evdera.get_homeList(), message + this.services[this.currentService].name, "");
        } else {
            this.evdera.get_mainCanvas().clearContent();
        }

        int serviceId = this.services[this.currentService].serviceId;
        this.pageNumber = page;
        // A full page reload from offset 0; pageNumber is set before the request.
        this.pageOffset = 0;
        this.client.listMessages(serviceId, page, pageSize, 0, chunkSize, this.searching, this.searchTo, this.searchFrom, this.searchCc, this.searchSubject);
    }

    public final void downloadMessageBody(int messageIndex, int offset)
    {
        // Out-of-range indexes are ignored without showing progress.
        if ((messageIndex < 0) || (this.messages.length <= messageIndex)) {
            return;
        }
        this.showProgress(this.evdera.get_mainCanvas(), this.evdera.get_mainCanvas(), Localizer.localize("Downloading Message Body"), "");
        int messageId = this.messages[messageIndex].id;
        // Converts a chunk number to a position: chunk 2 with chunkSize 1000 starts at 2000.
        offset *= chunkSize;
        this.client.fetchMessage(messageId, chunkSize, offset);
    }

    public final int getMessagePageCount(int messageIndex)
    {
        if ((messageIndex < 0) || (this.messages.length <= messageIndex))
        {
            return 0;
        }
        // Chunks needed for the whole body: bodyLength 2500 with chunkSize 1000 gives 3, and 1000
        // gives 1.
        return (this.messages[messageIndex].bodyLength - 1) / chunkSize + 1;
    }

    public final boolean hasMoreBodyChunks(int messageIndex, int offset)
    {
        if ((messageIndex < 0) || (this.messages.length <= messageIndex))
        {
            return false;
        }
        // loadedLength counts received chunks; onMessagesLoaded starts it at 1 and appendToMessage
        // adds 1 per chunk.
        if (offset < this.messages[messageIndex].loadedLength)
        {
            return true;
        }
        return false;
    }

    public final String getMessageBody(int messageIndex)
    {
        if ((messageIndex < 0) || (this.messages.length <= messageIndex))
        {
            return "";
        }
        // Empty string for an invalid index.
        return this.messages[messageIndex].body;
    }

    public final void prepareCompose(int composeMode, int messageIndex)
    {
        this.composeMode = composeMode;
        this.messageIndex = messageIndex;
        String subject = "";
        String to = "";

        // Reply and forward modes need a valid messageIndex into the shown page.
        if (composeMode > 0)
        {
            subject = this.messages[messageIndex].subject;
            if (composeMode == 1) {
                // Prefixes are added only once, so replying to "Re: Hi" keeps "Re: Hi".
                if (!subject.startsWith("Re:")) subject = "Re: " + subject;
                to = this.messages[messageIndex].from;
            }
            if ((composeMode == 2) && (!subject.startsWith("Fwd:"))) {
                subject = "Fwd: " + subject;
            }
        }
        // The current mailbox address becomes the sender; cc and body start empty.
        this.evdera.get_mainCanvas().setComposeData(getCurrentAddress(), to, "", subject, "");
        this.evdera.get_mainCanvas().pendingReply = null;
    }

    public final void sendMessage(String to, String cc, String subject, String body, Vector attachments) {
        // Set first so confirmQuit warns until the client reports completion.
        this.sending = true;
        this.evdera.get_mainCanvas().clearContent();
        this.evdera.get_mainCanvas().updateView();
        Image messageIcon = null;
        try {
            messageIcon = Image.createImage("/icon-message.png");
        } catch (Exception ignore) {}
        // The alert shows for 3 seconds, then the main canvas returns; a missing icon only leaves
        // the alert without an image.
        Alert alert = new Alert(Localizer.localize("Sending"), Localizer.localize("Sending the message."), messageIcon, AlertType.INFO);
        alert.setTimeout(3000);
        this.evdera.getDisplay().setCurrent(alert, this.evdera.get_mainCanvas());

        int serviceId = this.services[this.currentService].serviceId;
        switch (this.composeMode)
        {
            case 0: {
                this.client.sendMessage(serviceId, to, cc, subject, body, attachments);
                break;
            }
            case 1: {
                this.client.replyToMessage(serviceId, to, cc, subject, body, attachments, this.messages[this.messageIndex].id);

                // The flag is set right after queuing, so the list icon changes before the server
                // answers.
                this.messages[this.messageIndex].replied = true;
                this.refreshMessageList();
                break;
            }
            case 2: {
                this.client.forwardMessage(serviceId, to, cc, subject, body, attachments, this.messages[this.messageIndex].id);

                this.messages[this.messageIndex].forwarded = true;
                this.refreshMessageList();
            }
        }
    }

    /**
     * Sends the selected ids with a list request for the current page, so deletion and reload
     * happen in one call.
     */
    private void deleteMessages(String deletedIds)
    {
        this.evdera.get_mainCanvas().clearContent();
        this.evdera.display(this.evdera.get_mainCanvas());

        int serviceId = this.services[this.currentService].serviceId;
        this.client.refreshMessages(serviceId, this.pageNumber, pageSize, 0, chunkSize, deletedIds, this.searching, this.searchTo, this.searchFrom, this.searchCc, this.searchSubject);
    }

    public final void markRead(int messageIndex)
    {
        // Out-of-range indexes are ignored.
        if ((messageIndex < 0) || (messageIndex >= this.messages.length)) {
            return;
        }
        // Only an unread message lowers the unread count, so marking it twice doesn't count twice.
        if (!this.messages[messageIndex].read) {
            this.services[this.currentService].unreadCount -= 1;
        }
        this.messages[messageIndex].read = true;

        // store false redraws the mailbox list with the new count without writing it to storage.
        this.updateServices(this.services, false);
        this.refreshMessageList();
    }

    public final int getAttachmentCount(int messageIndex) {
        if ((messageIndex < 0) || (messageIndex >= this.messages.length)) {
            return 0;
        }
        // Messages without attachment ids count as having none.
        if (this.messages[messageIndex].attachmentIds == null) {
            return 0;
        }
        return this.messages[messageIndex].attachmentIds.length;
    }

    public final void showAttachments(int messageIndex)
    {
        if ((messageIndex < 0) || (messageIndex >= this.messages.length)) {
            return;
        }
        if (this.messages[messageIndex].attachmentIds == null) {
            return;
        }
        if (this.messages[messageIndex].attachmentNames == null) {
            return;
        }
        // Remembered so downloadAttachment can turn a list position into an attachment id.
        this.attachmentMessageIndex = messageIndex;
        List viewAttachmentList = this.evdera.get_viewAttachmentList();
        viewAttachmentList.deleteAll();
        for (int i1 = 0; i1 < this.messages[messageIndex].attachmentNames.length; i1++) {
            viewAttachmentList.append(this.messages[messageIndex].attachmentNames[i1], null);
        }
    }

    public final void downloadAttachment(int index)
    {
        this.showProgress(this.evdera.get_attachmentView(), null, Localizer.localize("Downloading Attachment"), "");
        // index is a position in attachmentIds of the message chosen by showAttachments; the
        // view's width and height go with the request.
        int attachmentId = this.messages[this.attachmentMessageIndex].attachmentIds[index];
        int screenWidth = this.evdera.get_attachmentView().getWidth();
        int screenHeight = this.evdera.get_attachmentView().getHeight();
        this.client.fetchImage(attachmentId, screenWidth, screenHeight);
    }

    public final void retrieveImapFolders(String login, String password, String host, boolean ssl)
    {
        this.showProgress(this.evdera.get_imapFolders(), this.evdera.get_imapService(), Localizer.localize("Retrieving IMAP Folder List"), "");
        this.client.fetchImapFolders(login, password, host, ssl);
    }

    public final void fetchContacts()
    {
        this.showProgress(this.evdera.get_contactList(), this.evdera.get_contactList(), Localizer.localize("Retrieving Contact List"), "");
        this.client.loadContacts();
    }

    public final void uploadContacts(String contacts)
    {
        // Null or empty input sends nothing.
        if ((contacts == null) || (contacts.length() == 0)) {
            return;
        }
        // Success stays on the contact list; failure goes to the main canvas.
        this.showProgress(this.evdera.get_contactList(), this.evdera.get_mainCanvas(), Localizer.localize("Uploading Contact List"), "");
        this.client.createContactList(contacts);
    }

    /**
     * A missing icon leaves the alert without an image. The action string is kept for
     * onQuestionAnswered, and the current screen is saved so declining returns to it.
     */
    public final void showQuestion(String action, String question, String title, String icon)
    {
        Image iconImage = null;
        try {
            iconImage = Image.createImage(icon);
        } catch (Exception ignore) {}
        this.confirmAction = action;
        Alert screen = this.evdera.get_questionAlert();
        screen.setTitle(title);
        screen.setString(question);
        screen.setImage(iconImage);

        this.previousScreen = this.evdera.getDisplay().getCurrent();
        this.evdera.display(screen);
    }

    public final void onQuestionAnswered(boolean answer)
    {
        if (!answer) {
            // A declined payment question returns to the login form instead of the saved screen.
            if (this.confirmAction.equals("payment")) {
                this.previousScreen = this.evdera.get_loginForm();
            }
            if (this.previousScreen != null) {
                this.evdera.display(this.previousScreen);
            }
            return;
        }
        // Actions match by exact string; an unknown action does nothing.
        if (this.confirmAction.equals("pageup"))
        {
            this.pageDirection = -1;
            // The page is reloaded even at the first or last page, where the number doesn't
            // change; pageDirection tells the rebuilt list which way to scroll.
            this.previousPage();
            this.reloadPage(true);

        } else if (this.confirmAction.equals("pagedown"))
        {
            this.pageDirection = 1;
            this.nextPage();
            this.reloadPage(true);

        } else if (this.confirmAction.equals("deletemsgs"))
        {
            this.deleteMessages(this.evdera.get_mainCanvas().getSelectedIds());
        } else if (this.confirmAction.equals("msgup"))
        {
            this.evdera.get_mainCanvas().moveUp();
        } else if (this.confirmAction.equals("msgdown"))
        {
            this.evdera.get_mainCanvas().moveDown();
        } else if (this.confirmAction.equals("backaccount"))
        {
            this.evdera.display(this.evdera.get_serviceList());

        } else if (this.confirmAction.equals("deleteservice"))
        {
            this.deleteMailbox(this.evdera.get_serviceList().getSelectedIndex());
        } else if (this.confirmAction.equals("serviceleft"))
        {
            // Steps left with wraparound: from index 0 with 4 mailboxes it goes to 3.
            int size = this.evdera.get_serviceList().size();
            int index = this.evdera.get_serviceList().getSelectedIndex();
            if (index > 0) index--; else {
                index = size - 1;
            }
            this.evdera.get_serviceList().setSelectedIndex(index, true);
            this.openSelectedService();
            this.evdera.get_mainCanvas().pageDown();
        } else if (this.confirmAction.equals("serviceright"))
        {
            int size = this.evdera.get_serviceList().size();
            int index = this.evdera.get_serviceList().getSelectedIndex();
            // Steps right with wraparound: from the last index it goes back to 0.
            if (index < size - 1) index++; else {
                index = 0;
            }
            this.evdera.get_serviceList().setSelectedIndex(index, true);
            this.openSelectedService();
            this.evdera.get_mainCanvas().pageDown();
        } else if (this.confirmAction.equals("payment"))
        {
            this.showPaymentScreen();

        } else if (this.confirmAction.equals("quit"))
        {
            this.evdera.exitMIDlet();

        } else if (this.confirmAction.equals("url"))
        {
            String url = this.evdera.get_mainCanvas().getSelectedUrl();
            // The application exits whether the platform request succeeded or not.
            try {
                this.evdera.platformRequest(url);
            } catch (Exception ignore) {}
            this.evdera.exitMIDlet();
        }
    }

    public final void openInfoUrl()
    {
        try {
            // The target address is read from the application descriptor.
            System.out.println("Platform request going to open URL: " + this.evdera.getAppProperty("MIDlet-Info-URL"));
            this.evdera.platformRequest(this.evdera.getAppProperty("MIDlet-Info-URL"));
        } catch (Exception ignore) {}
        this.evdera.exitMIDlet();
    }

    public final void openFailurePage()
    {
        try {
            // The application exits after the request, even if it failed.
            this.evdera.platformRequest("http://server.example/about/client_failure");
        } catch (Exception ignore) {}
        this.evdera.exitMIDlet();
    }

    public final void confirmQuit()
    {
        String question;
        // The question warns about losing a message while a send is still in flight.
        if (this.sending) { question = Localizer.localize("You are still uploading a message to be sent, if you quit now it may be lost. Do you want to quit?");
        } else question = Localizer.localize("Are you sure you want to quit?");
        this.showQuestion("quit", question, Localizer.localize("Quit"), "/icon-email.png");
    }

    /**
     * Must run before any screen method; the listener also gets the application object.
     */
    public final void setEvdera(Evdera evdera) {
        this.evdera = evdera;
        this.listener.controller = this.evdera;
        this.evdera.get_splashCanvas();
    }

    public final void setServices(Service[] services)
    {
        // Server-provided lists are also written to storage.
        this.updateServices(services, true);
    }

    /**
     * Adopts the given array, restarts the idle countdown, rebuilds the visible mailbox list and
     * optionally stores the array.
     */
    public final void updateServices(Service[] services, boolean store)
    {
        if (this.services != services) {
            this.services = services;
        }
        this.refreshTask.resetIdleTicks();

        // The visible list is cleared even when the new array is null, leaving it empty.
        List serviceList = this.evdera.get_serviceList();
        serviceList.deleteAll();

        if (this.services == null) return;

        for (int i1 = 0; i1 < services.length; i1++)
        {
            String description = services[i1].name;
            // A mailbox named Inbox with 3 unread appears as "Inbox (3 unread)".
            if (services[i1].unreadCount > 0) {
                description = description + " (" + services[i1].unreadCount + Localizer.localize(" unread") + ")";
            }
            serviceList.append(description, null);
        }

        // Clamps the current index into the new list; an empty list makes it -1.
        if (this.services.length <= this.currentService) {
            this.currentService = (this.services.length - 1);
        }
        this.evdera.get_serviceList().setSelectedIndex(this.currentService, true);

        // Outside mailbox edits and sign-up, exactly one mailbox sends the next splash success to
        // the create-mailbox form.
        if ((!this.changingMailbox) && (!this.newAccount) && (this.services.length == 1))
        {
            this.evdera.get_splashCanvas().successMessage = "";
            this.clearServiceForm();
            this.evdera.get_splashCanvas().successScreen =
            this.evdera.get_createServiceEmail();
        }

        if (!store) {
            return;
        }
        // Storage errors are ignored; the in-memory list stays in use.
        try {
            Storage.saveServices(services);
        }
        catch (Exception ignore) {}
    }

    public final void replaceService(int serviceId, Service serviceData)
    {
        // Replaces every entry with a matching id, then redraws without storing.
        for (int i1 = 0; i1 < this.services.length; i1++)
        {
            if (this.services[i1].serviceId == serviceId)
            {
                this.services[i1] = serviceData;
            }
        }
        this.updateServices(this.services, false);
    }

    public final void setContacts(TabSeparatedRecord[] contacts)
    {
        // The contact screen takes the parsed records as they are.
        this.evdera.get_contactList().setContacts(contacts);
    }

    /**
     * Two paths: a response whose serial matches pendingRequest is merged into the shown page-1
     * list, and any other response replaces the list.
     */
    public final void onMessagesLoaded(MailMessage[] loadedMessages, MenuItem request)
    {
        int currentSelection = this.evdera.get_mainCanvas().selectedRow;

        // Each new message starts with one loaded body chunk.
        for (int i1 = 0; i1 < loadedMessages.length; i1++)
        {
            loadedMessages[i1].loadedLength = 1;
        }
        boolean incrementalLoad = false;

        // Only a response to the outstanding background request counts as incremental.
        if ((this.pendingRequest >= 0) && (request.serial == this.pendingRequest))
        {
            this.pendingRequest = -1;
            // Clears the pending serial and silences the next splash alert.
            this.suppressAlert = true;

            // The result is dropped if the user has paged away since the request.
            if (this.lastPage != this.pageNumber) {
                return;
            }
            if (this.lastPage == 1)
            {
                // No newer mail: list and view are left as they are.
                if ((loadedMessages == null) || (loadedMessages.length == 0)) {
                    return;
                }
                // The alert is only raised for a timed reload on a mailbox whose los is 0.
                if ((this.getCurrentService().los == 0) && (this.newMailPending))
                {
                    this.newMailPending = false;

                    Image messageIcon = null;
                    try {
                        messageIcon = Image.createImage("/icon-message.png");
                    } catch (Exception ignore) {}
                    Alert alert = new Alert(Localizer.localize("New Mail"), Localizer.localize("You have new mail."), messageIcon, AlertType.INFO);
                    alert.setTimeout(3000);
                    AlertType.INFO.playSound(this.evdera.getDisplay());
                    this.evdera.getDisplay().vibrate(1000);
                    this.evdera.display(alert);
                }

                if (this.messages != null)
                {
                    // The selected message is tracked by id so the selection follows it after the
                    // merge.
                    int selectedId = -1;

                    if (this.messages.length > currentSelection) {
                        selectedId = this.messages[currentSelection].id;
                    }
                    int loadedCount = loadedMessages.length;
                    int currentCount = this.messages.length;
                    // The merged size is capped at one page: 5 new plus 20 shown with pageSize 20
                    // gives 20.
                    int mergedCount = loadedCount + currentCount;
                    if (loadedCount + currentCount > pageSize) {
                        mergedCount = pageSize;
                    }
                    int i2;
                    int droppedCount = 0;
                    // drop loaded messages that are already shown, and merge no more than remain
                    for (i2 = 0; i2 < loadedMessages.length; i2++)
                    {
                        if (loadedMessages[i2] != null)
                        {
                            for (int j2 = 0; j2 < this.messages.length; j2++)
                            {
                                if ((loadedMessages[i2] != null) && (this.messages[j2] != null) && (loadedMessages[i2].id == this.messages[j2].id))
                                {
                                    loadedMessages[i2] = null;
                                    // Each duplicate lowers the cap to total minus duplicates when
                                    // that is smaller: 3 new and 2 shown with one duplicate give
                                    // min(5, 4) = 4.
                                    mergedCount = Math.min(mergedCount, loadedCount + currentCount - ++droppedCount);
                                    break;
                                }
                            }
                        }
                    }

                    MailMessage[] combinedMessages = new MailMessage[mergedCount];

                    // merge both lists, newest first
                    for (i2 = 0; i2 < mergedCount; i2++)
                    {
                        // Each pass takes the newest remaining message from either list, with ties
                        // going to the shown list.
                        long latestDate = -1L;
                        long oldestDate = -1L;
                        int latestIndex = -1;
                        int oldestIndex = -1;

                        // Newest of the loaded messages left.
                        for (int j2 = 0; j2 < loadedCount; j2++)
                        {
                            if ((loadedMessages[j2] != null) && (loadedMessages[j2].date > latestDate))
                            {
                                latestDate = loadedMessages[j2].date;
                                latestIndex = j2;
                            }
                        }
                        // Newest of the shown messages left.
                        for (int j2 = 0; j2 < currentCount; j2++)
                        {
                            if ((this.messages[j2] != null) && (this.messages[j2].date > oldestDate))
                            {
                                oldestDate = this.messages[j2].date;
                                oldestIndex = j2;
                            }
                        }

                        if (latestDate > oldestDate)
                        {
                            // Taken entries are nulled so later passes skip them.
                            combinedMessages[i2] = loadedMessages[latestIndex];
                            loadedMessages[latestIndex] = null;
                        } else {
                            combinedMessages[i2] = this.messages[oldestIndex];
                            this.messages[oldestIndex] = null;
                        }
                    }

                    this.messages = combinedMessages;
                    i2 = -1;

                    // Finds the previously selected message in the merged list.
                    for (int j2 = 0; j2 < this.messages.length; j2++)
                    {
                        if (this.messages[j2].id == selectedId)
                        {
                            i2 = j2;
                            break;
                        }
                    }

                    // When the selected message fell off the page, selection moves to the top and
                    // the view is redrawn.
                    if (i2 == -1) {
                        this.evdera.get_mainCanvas().setSelectedRow(0);
                        this.evdera.get_mainCanvas().updateView();
                    } else if (i2 != currentSelection) {
                        this.evdera.get_mainCanvas().setSelectedRow(i2);
                    }
                } else {
                    // First load for this mailbox: the new messages become the list.
                    this.messages = loadedMessages;
                }

                // Set only after a page-1 merge or first load; an early return above skips the
                // rest of this method.
                incrementalLoad = true;
            }

        }

        // Covers responses not matching pendingRequest and matched responses for pages other than
        // 1.
        if (!incrementalLoad)
        {
            this.messages = loadedMessages;

            // Selection is clamped to the last row, or 0 for an empty list: row 15 with 10
            // messages moves to 9.
            if (currentSelection >= this.messages.length) {
                int newIndex = this.messages.length - 1;
                if (newIndex < 0) {
                    newIndex = 0;
                }
                this.evdera.get_mainCanvas().setSelectedRow(newIndex);
            }
            this.evdera.get_mainCanvas().updateView();
        }
        // Rebuilds the canvas rows from the final list.
        this.refreshMessageList();
    }

    public final void setMessageSelected(int index, boolean selected)
    {
        // Ignored without a list or with an out-of-range index.
        if (this.messages == null) return;
        if ((index < 0) || (index >= this.messages.length)) return;
        this.messages[index].selected = selected;
    }

    /**
     * Rebuilds all canvas rows from messages, keeps the selected row, and raises maxMessageId,
     * which loadMessages uses for the next page-1 request.
     */
    private void refreshMessageList()
    {
        MainCanvas canvas = this.evdera.get_mainCanvas();
        int selectedRow = canvas.selectedRow;
        canvas.clearItems();

        String serviceType = this.services[this.currentService].protocol;
        // The header offset is the index of the page's first message: page 3 with 20 per page
        // gives 40.
        canvas.setListHeader(this.services[this.currentService].name, this.services[this.currentService].messageCount, (this.pageNumber - 1) * pageSize);

        for (int i1 = 0; i1 < this.messages.length; i1++)
        {
            if (this.messages[i1].id > this.maxMessageId)
            {
                this.maxMessageId = this.messages[i1].id;
            }
            // Sent mailboxes show the recipient and label the column To.
            String fromAddress = serviceType.equals("sent") ? this.messages[i1].to : this.messages[i1].from;
            canvas.addressLabel = serviceType.equals("sent") ? Localizer.localize("To") : Localizer.localize("From");
            canvas.addressIsFrom = (!serviceType.equals("sent"));

            String subject = this.messages[i1].subject;

            // Message dates are seconds since the epoch, so they are multiplied by 1000 for Date.
            Date date = new Date(this.messages[i1].date * 1000L);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            String[] months = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

            int hourValue = calendar.get(Calendar.HOUR_OF_DAY);
            // Hour and minute are zero-padded: 9:05 on 3 March reads "09:05 Mar 3".
            String hour = hourValue < 10 ? "0" + hourValue : "" + hourValue;
            int minuteValue = calendar.get(Calendar.MINUTE);
            String minute = minuteValue < 10 ? "0" + minuteValue : "" + minuteValue;
            String time = hour + ":" + minute + " " + Localizer.localize(months[calendar.get(Calendar.MONTH)]) + " " + calendar.get(Calendar.DATE);

            String attachment = null;
            // Shows the first attachment name, followed by " ..." when there are more.
            if ((this.messages[i1].hasAttachments) && (this.messages[i1].attachmentNames != null))
            {
                attachment = this.messages[i1].attachmentNames[0];
                if (this.messages[i1].attachmentNames.length > 1) {
                    attachment = attachment + " ...";
                }
            }
            int value = this.messages[i1].id;

            // Later checks override earlier ones: unread beats replied, replied beats forwarded,
            // forwarded beats attachments, and -1 means none apply.
            int status = -1;
            if (this.messages[i1].hasAttachments) status = 3;
            if (this.messages[i1].forwarded) status = 0;
            if (this.messages[i1].replied) status = 1;
            if (!this.messages[i1].read) { status = 2;
            }
            canvas.addRow(fromAddress, subject, time, attachment, status, value);

            // Checked rows survive the rebuild.
            if (this.messages[i1].selected) {
                canvas.markRowChecked(i1);
            }
        }
        canvas.setSelectedRow(selectedRow);

        // Scrolls in the direction of a confirmed page change, then resets the direction so plain
        // refreshes don't scroll.
        if (this.pageDirection != 0) {
            if (this.pageDirection > 0) canvas.pageDown();
            else canvas.pageUp();
        }
        this.pageDirection = 0;
        canvas.repaint();
        System.gc();
    }

    /**
     * Appends a received chunk to the matching message body, counts it in loadedLength and shows
     * the result; nothing happens if the id is not on the page.
     */
    public final void appendToMessage(int messageId, MailMessage messageData)
    {
        for (int i1 = 0; i1 < this.messages.length; i1++)
        {
            if (this.messages[i1].id == messageId)
            {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(this.messages[i1].body);
                stringBuffer.append(messageData.body);
                this.messages[i1].body = stringBuffer.toString();
                this.messages[i1].loadedLength += 1;
                this.evdera.get_mainCanvas().showBody(this.messages[i1].body);
                this.evdera.get_mainCanvas().repaint();
                return;
            }
        }
    }

    /**
     * Stores the folder names and rebuilds the folder list; null leaves the list empty.
     */
    public final void setFolders(String[] folderData)
    {
        this.folderNames = folderData;
        List folderList = this.evdera.get_imapFolders();
        folderList.deleteAll();

        if (this.folderNames == null) return;

        for (int i1 = 0; i1 < this.folderNames.length; i1++) {
            folderList.append(this.folderNames[i1], null);
        }
    }

    /**
     * Does nothing before setEvdera. Null screens default to the current screen, and the success
     * text and both screens go to the splash canvas with the label.
     */
    private void showProgress(Displayable successScreen, Displayable failureScreen, String label, String successMessage) {
        if (this.evdera == null) return;

        Displayable currentScreen = this.evdera.getDisplay().getCurrent();

        if (successScreen == null) successScreen = currentScreen;
        if (failureScreen == null) failureScreen = currentScreen;

        SplashCanvas splashScreen = this.evdera.get_splashCanvas();
        splashScreen.successMessage = successMessage;
        splashScreen.showScreens(successScreen, failureScreen, label);
    }

    public final void markLoaded()
    {
        this.loaded = true;
    }

    /**
     * Any response turns auto-checking on. After a matched background list the splash alert is
     * skipped once, and the request kind decides the follow-up.
     */
    public final void onResponse(MenuItem request, String message)
    {
        this.loaded = true;
        MailController.autoCheck = true;
        if (!this.suppressAlert) {
            this.evdera.get_splashCanvas().handleResponse(0, message, 0);
        }
        this.evdera.get_mainCanvas().resetView();
        this.suppressAlert = false;

        if (request == null) return;

        // Kind 0 reloads page 1 with a progress screen, kind 5 stores user info, kind 17 reloads
        // silently and kind 4 ends a send.
        switch(request.kind) {
            case 0:
            this.refreshMessages(true);
            break;
            case 5:
            try {
                Storage.saveUserInfo();
            }
            catch (Exception ignore) {}
            break;
            case 17:
            this.refreshMessages(false);
            break;
            case 4:
            this.sending = false;
            break;
            case 9:
            case 10:
            case 11:
            case 21:
            // These kinds mark the mailbox as changed and fetch the list again; changingMailbox is
            // cleared after the request is sent.
            this.serviceChanged = true;
            this.fetchMailboxList();
            this.changingMailbox = false;
            break;
            case 8:
            // Loads page 1 only if an earlier call deferred it until the list arrived.
            if (this.refreshPending) {
                this.refreshMessages(true);
            }
            this.refreshPending = false;
        }
    }

    /**
     * Clears pendingRequest when this status belongs to it, so a failed background list doesn't
     * block later loads.
     */
    public final void onStatus(MenuItem request)
    {
        if ((request != null) && 
          (request.serial == this.pendingRequest))
        {
            this.pendingRequest = -1;
        }

        if (this.evdera == null)
        {
            return;
        }
        if (this.evdera.get_mainCanvas() == null)
        {
            return;
        }
        this.evdera.get_mainCanvas().resetView();

        // A status for a send also ends the sending state.
        switch (request.kind) {
            case 4:
            this.sending = false;
            break;
        }
    }
}
