/*
 * Drives the Mobile Mail client through MicroEmulator one user task at a time, with Handset
 * pressing keys, choosing commands and polling for screens, and MobileMailService showing what
 * reached the server. JUnit runs the tests in name order, and each one starts on the screen and
 * with the data the one before it left. The t-numbers are therefore a required call order: running
 * one test alone, or reordering them, breaks the tests after it. The phone is started once in
 * startPhone and shared by every test. The private helpers at the end wrap the polling waits; each
 * gives up after 300 sleeps of 100 ms, about 30 seconds.
 */
package evdera;

import static evdera.Handset.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.MobileMailService;

import unnamed.MainCanvas;
import unnamed.MailController;

/**
 * Each job of Mobile Mail, run through its screens in order, as a new user
 * goes: the phone keeps what an earlier test set up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobileMailTest {
    /**
     * The account that t02 creates. After t06 the server holds secret2 as its password, so
     * PASSWORD is only used up to t06.
     */
    static final String LOGIN = "alice1";
    static final String PASSWORD = "secret1";

    @BeforeClass
    public static void startPhone() throws Exception {
        // start() builds the phone only while Handset.app is null, so every test class and test
        // shares one running MIDlet.
        start();
    }

    @Test
    public void t01_firstStartShowsWelcome() throws Exception {
        // await returns whatever is shown after up to 30 s, matched or not, so assertSame is what
        // turns a timeout into a failure.
        assertSame(app.get_welcomeForm(), await(app.get_welcomeForm()));
    }

    @Test
    public void t02_createAccount() throws Exception {
        choose(app.get_okCommand());
        await(app.get_userInfo());
        app.get_emailAddress().setString("alice@example.com");
        app.get_mobileNumber().setString("+15551234567");
        choose(app.get_okCommand());
        await(app.get_createAccountForm());
        // Four characters, one short of the minimum the alert names, so OK must raise that alert
        // and leave the form; the password fields keep their values for the retry with LOGIN.
        app.get_createLogin().setString("alic");
        app.get_createPassword().setString(PASSWORD);
        app.get_confirmPassword().setString(PASSWORD);
        choose(app.get_okCommand());
        assertEquals("Your new Login must be at least 5 characters.", awaitAlert().getString());
        dismiss();
        await(app.get_createAccountForm());
        app.get_createLogin().setString(LOGIN);
        choose(app.get_okCommand());
        // alice@example.com names no known provider: the account type comes next
        assertSame(app.get_createServiceList(), await(app.get_createServiceList()));
        // The account must exist on the server as well, not just on the phone.
        assertTrue(service.accountExists(LOGIN));
    }

    @Test
    public void t03_addPopMailboxAndOpenIt() throws Exception {
        // Row 0 of the account-type list leads to the POP form; t07 picks row 1 for IMAP.
        app.get_createServiceList().setSelectedIndex(0, true);
        choose(javax.microedition.lcdui.List.SELECT_COMMAND);
        await(app.get_popService());
        // The POP login field comes prefilled; the test expects the address's part before the @.
        assertEquals("alice", app.get_popServerLogin().getString());
        app.get_popServerPassword().setString("pop-secret");
        choose(app.get_okCommand());
        await(app.get_newAccountWelcome());
        choose(app.get_okCommand());
        MainCanvas canvas = app.get_mainCanvas();
        await(canvas);
        // getSelectedIds stays empty until the first page of messages is listed, so this polls for
        // up to 10 s.
        for (int i = 0; i < 100 && canvas.getSelectedIds().length() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("alice@example.com", MailController.getInstance().getCurrentService().address);
        // The copied server data holds six messages in this mailbox's INBOX.
        assertEquals(6, MailController.getInstance().getCurrentService().messageCount);
    }

    @Test
    public void t04_logInWithWrongThenRightPassword() throws Exception {
        // BACK leaves the mail screen for the home list; entry(3) presses DOWN three times and
        // FIRE, picking the fourth home entry.
        keys(BACK);
        await(app.get_homeList());
        entry(3);
        await(app.get_loginForm());
        // The login form is prefilled with the login stored at account creation.
        assertEquals(LOGIN, app.get_changeLogin().getString());
        app.get_changePassword().setString("wrong-password");
        choose(app.get_okCommandLogin());
        // awaitAlert(text) waits for that exact message but then returns whatever alert is
        // current, so the title is checked even if the text never showed.
        assertEquals("Login Failed", awaitAlert("The provided user name or password is incorrect. Please try again.").getTitle());
        dismiss();
        await(app.get_loginForm());
        app.get_changePassword().setString(PASSWORD);
        choose(app.get_okCommandLogin());
        assertSame(app.get_mainCanvas(), await(app.get_mainCanvas()));
        // A successful login leaves the mail client connected, not just the canvas shown.
        assertTrue(MailController.getInstance().isClientReady());
    }

    @Test
    public void t05_forgotPassword() throws Exception {
        keys(BACK);
        await(app.get_homeList());
        entry(3);
        await(app.get_loginForm());
        // The forgot-password command is one of the login form's own commands.
        choose(app.get_forgotPasswordCommand());
        await(app.get_forgotPasswordForm());
        app.get_forgotPasswordEmail().setString("alice@example.com");
        choose(app.get_okCommand());
        assertEquals("Success", awaitAlert().getTitle());
        dismiss();
        assertSame(app.get_loginForm(), await(app.get_loginForm()));
        // The service records one notice per reset request, so the exact list shows a single
        // request for LOGIN.
        assertEquals(java.util.List.of(LOGIN), service.passwordResetNotices());
    }

    @Test
    public void t06_changePassword() throws Exception {
        // loginHomeCommand goes from the login form back to the home list; entry(4) is the
        // change-password entry.
        choose(app.get_loginHomeCommand());
        await(app.get_homeList());
        entry(4);
        await(app.get_changePasswordForm());
        // A wrong old password fails on the server and drops back to the home list, not the form,
        // so the form is reopened; the new-password fields keep secret2 for the second attempt.
        app.get_oldPassword().setString("not-my-password");
        app.get_newPassword1().setString("secret2");
        app.get_newPassword2().setString("secret2");
        choose(app.get_okCommand());
        assertEquals("Action Failed", awaitAlert().getTitle());
        dismiss();
        await(app.get_homeList());
        entry(4);
        await(app.get_changePasswordForm());
        app.get_oldPassword().setString(PASSWORD);
        choose(app.get_okCommand());
        assertEquals("Success", awaitAlert("Your password has been successfully changed.").getTitle());
        dismiss();
        await(app.get_homeList());
        // the new password logs in
        entry(3);
        await(app.get_loginForm());
        // Logging in with secret2 proves the server stored the change.
        app.get_changePassword().setString("secret2");
        choose(app.get_okCommandLogin());
        assertSame(app.get_mainCanvas(), await(app.get_mainCanvas()));
    }

    @Test
    public void t07_addImapMailboxFromItsFolderList() throws Exception {
        // The same address as the first mailbox, so the client asks for the account type again.
        newMailbox("alice@example.com");
        await(app.get_createServiceList());
        app.get_createServiceList().setSelectedIndex(1, true);
        choose(javax.microedition.lcdui.List.SELECT_COMMAND);
        await(app.get_imapService());
        app.get_imapPassword().setString("imap-secret");
        choose(app.get_okCommand());
        await(app.get_imapFolders());
        // Two IMAP folders are offered; index 1 is Work.
        assertEquals(2, app.get_imapFolders().size());
        assertEquals("Work", app.get_imapFolders().getString(1));
        app.get_imapFolders().setSelectedIndex(1, true);
        choose(app.get_okCommand());
        assertSame(app.get_serviceList(), await(app.get_serviceList()));
        // Three rows: the POP mailbox, the new IMAP one and Sent, as t08's server list shows.
        awaitListSize(3);
        // the new mailbox holds the Work folder
        app.get_serviceList().setSelectedIndex(1, true);
        choose(app.get_viewCommand());
        await(app.get_mainCanvas());
        awaitListed();
        // The Work folder on the server holds two messages.
        assertEquals(2, MailController.getInstance().getCurrentService().messageCount);
    }

    @Test
    public void t08_addWebmailMailbox() throws Exception {
        // A domain the client recognises, so it skips the account-type list.
        newMailbox("alice@yahoo.com");
        // a webmail provider: only its password is asked
        await(app.get_knownService());
        app.get_knownServicePassword().setString("web-secret");
        choose(app.get_okCommandKS());
        await(app.get_serviceList());
        awaitListSize(4);
        // The server keeps mailboxes in this order, matching the four rows awaited above.
        assertEquals(java.util.List.of("alice@example.com", "alice@example.com", "alice@yahoo.com", "Sent"),
                service.mailboxNames(LOGIN));
    }

    @Test
    public void t09_editMakeDefaultAndDeleteMailbox() throws Exception {
        // Row 2 is the webmail mailbox added in t08; Edit reopens the address form with its
        // address filled in.
        app.get_serviceList().setSelectedIndex(2, true);
        choose(app.get_editCommand());
        await(app.get_createServiceEmail());
        assertEquals("alice@yahoo.com", app.get_createEmailServiceEmail().getString());
        app.get_createEmailServiceEmail().setString("alice@hotmail.com");
        choose(app.get_okCommand());
        await(app.get_knownService());
        // The known-service form is accepted as it is, without typing the password again.
        choose(app.get_okCommandKS());
        await(app.get_serviceList());
        // awaitMailbox compares only the start of the row text.
        awaitMailbox(2, "alice@hotmail.com");

        app.get_serviceList().setSelectedIndex(2, true);
        // Making a mailbox the default moves it to row 0.
        choose(app.get_makeDefaultCommand());
        awaitMailbox(0, "alice@hotmail.com");

        app.get_serviceList().setSelectedIndex(0, true);
        choose(app.get_deleteCommand());
        // Delete asks first; answer(true) waits for the alert and chooses the app's Yes command.
        answer(true);
        awaitMailbox(0, "alice@example.com");
        // The edited webmail mailbox is gone on the server too, leaving the two from t03 and t07
        // plus Sent.
        assertEquals(java.util.List.of("alice@example.com", "alice@example.com", "Sent"), service.mailboxNames(LOGIN));
    }

    @Test
    public void t10_setSignature() throws Exception {
        await(app.get_serviceList());
        choose(app.get_signCommand());
        await(app.get_signature());
        app.get_signature().setString("Alice, from her phone");
        // The signature reaches the server in the background, so this polls up to 10 s while it is
        // still empty.
        choose(app.get_setCommand());
        for (int i = 0; i < 100 && service.signature(LOGIN).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("Alice, from her phone", service.signature(LOGIN));
        assertSame(app.get_serviceList(), await(app.get_serviceList()));
    }

    @Test
    public void t11_settingsAreSavedAndApplied() throws Exception {
        // backCommand3 leaves the service list for home; entry(5) is Settings.
        choose(app.get_backCommand3());
        await(app.get_homeList());
        entry(5);
        await(app.get_settings());
        // The indexes chosen are 2, 1, 1, 0, 0; Storage.loadPrefs must return them in that order.
        // Each index then maps to a value: font 2 to Font.SIZE_LARGE, list type 1 to listType 5,
        // message size 1 to a chunkSize of 2000 characters, check-new 0 to 0 idle minutes, page
        // size 0 to 10 messages per page.
        app.get_settingsFontSize().setSelectedIndex(2, true);
        app.get_settingsListType().setSelectedIndex(1, true);
        app.get_settingsMessageSize().setSelectedIndex(1, true);
        app.get_settingsCheckNew().setSelectedIndex(0, true);
        app.get_settingsPageSize().setSelectedIndex(0, true);
        choose(app.get_okCommand());
        await(app.get_homeList());
        assertArrayEquals(new int[] { 2, 1, 1, 0, 0 }, unnamed.Storage.loadPrefs());
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, app.get_mainCanvas().fontSize);
        assertEquals(5, app.get_mainCanvas().listType);
        assertEquals(2000, MailController.chunkSize);
        assertEquals(0, MailController.idleMinutes);
        assertEquals(10, MailController.pageSize);
    }

    @Test
    public void t12_pageThroughMailbox() throws Exception {
        // eight older messages arrive at the remote server: 14 make two pages of 10
        for (int i = 1; i <= 8; i++) {
            // i stays between 1 and 8, so the zero-padded day in the Date header keeps two digits.
            remoteMail("alice", "INBOX", "old-" + i + ".txt", "From: archive@example.com\nTo: alice@example.com\n"
                    + "Subject: Old message " + i + "\nDate: 2025-01-0" + i + " 10:00\n\nFrom the archive.\n");
        }
        // Row 0 is the first POP mailbox, default again since t09.
        openMailbox(0);
        java.util.List<MobileMailService.MessageInfo> messages = service.messages(LOGIN, "alice@example.com");
        assertEquals(14, messages.size());
        // The canvas selects the first message in the same order the service lists them.
        assertEquals("" + messages.get(0).id(), app.get_mainCanvas().getSelectedIds());

        // Nine DOWNs go from row 0 to row 9, the last of a 10-message page. The tenth DOWN goes
        // past the page: the client asks before loading page two, and Yes selects message 10, its
        // first row. UP from there asks again and goes back to message 9.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("" + messages.get(9).id(), app.get_mainCanvas().getSelectedIds());
        keys(DOWN);
        answer(true);
        awaitSelected(messages.get(10).id());
        keys(UP);
        answer(true);
        awaitSelected(messages.get(9).id());
    }

    @Test
    public void t13_readLongMessageToItsEnd() throws Exception {
        // message() matches a subject substring.
        MobileMailService.MessageInfo letter = message("Garden club newsletter");
        selectRow(letter.id());
        keys(FIRE);
        MailController controller = MailController.getInstance();
        int row = app.get_mainCanvas().selectedRow;
        // With chunkSize 2000 from t11, opening the message loads its first 2000 characters only.
        assertEquals(2000, controller.getMessageBody(row).length());
        // Each DOWN at the end of the loaded text fetches the next chunk; await between presses
        // lets any loading screen give way to the canvas first. At most 1000 presses.
        for (int i = 0; i < 1000 && controller.getMessageBody(row).length() < letter.body().length(); i++) {
            await(app.get_mainCanvas());
            keys(DOWN);
        }
        assertEquals(letter.body(), controller.getMessageBody(row));
        // The whole body took three chunk-sized pages.
        assertEquals(3, controller.getMessagePageCount(row));
    }

    @Test
    public void t14_linkInMessageAsksToOpenIt() throws Exception {
        // BACK leaves the message for the list.
        keys(BACK);
        selectRow(message("headlines").id());
        keys(FIRE);
        // while the list is loaded again the body is cleared: no link to select
        MailController.getInstance().loadMessages(false);
        // POUND jumps to the next link in the body; with the body cleared there is none.
        keys(POUND);
        assertNull(app.get_mainCanvas().getSelectedUrl());
        // A queue status of 0 is taken as the reload having finished, so the body and its links
        // are back.
        for (int i = 0; i < 300 && unnamed.NetworkConnectivity.getInstance().getQueueStatus() != 0; i++) {
            Thread.sleep(100);
        }
        keys(POUND);
        assertEquals("http://www.example.com/news", app.get_mainCanvas().getSelectedUrl());
        keys(FIRE);
        // FIRE on a link asks before opening it; answer(false) declines and returns to the
        // message.
        assertTrue(awaitAlert().getString().startsWith("Open http://www.example.com/news?"));
        answer(false);
        await(app.get_mainCanvas());
        keys(POUND);
        // The next POUND moves on to the body's second link.
        assertEquals("http://www.example.org", app.get_mainCanvas().getSelectedUrl());
    }

    @Test
    public void t15_previousAndNextMessage() throws Exception {
        int row = app.get_mainCanvas().selectedRow;
        // RIGHT opens the next message and LEFT the previous one, each after a question, moving
        // selectedRow by one.
        keys(RIGHT);
        answer(true);
        await(app.get_mainCanvas());
        assertEquals(row + 1, app.get_mainCanvas().selectedRow);
        keys(LEFT);
        answer(true);
        await(app.get_mainCanvas());
        assertEquals(row, app.get_mainCanvas().selectedRow);
    }

    @Test
    public void t16_viewImageAttachment() throws Exception {
        keys(BACK);
        selectRow(message("Photo from the hills").id());
        // messageMenu(7) opens the eighth menu entry, the attachment list of the selected message.
        messageMenu(7);
        await(app.get_viewAttachmentList());
        assertEquals("photo.png", app.get_viewAttachmentList().getString(0));
        choose(app.get_itemCommandViewAttach());
        unnamed.AttachmentView view = app.get_attachmentView();
        await(view);
        // Half a second for the image to be loaded and drawn before it is sampled.
        Thread.sleep(500);
        // The view is painted into an offscreen image of its own size, so its pixels can be read
        // back.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(view.getWidth(), view.getHeight());
        view.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // One pixel at the centre; masking with 0xFFFFFF drops the alpha byte so only the colour
        // is compared.
        screen.getRGB(pixel, 0, 1, view.getWidth() / 2, view.getHeight() / 2, 1, 1);
        assertNotEquals(0, pixel[0] & 0xFFFFFF); // the photo, not the black background
        keys(BACK);
        assertSame(app.get_mainCanvas(), await(app.get_mainCanvas()));
    }

    @Test
    public void t17_searchMessages() throws Exception {
        // Entry 9 opens the search form; searching the From field narrows the mailbox to the one
        // matching message.
        messageMenu(9);
        await(app.get_searchForm());
        app.get_searchFrom().setString("bob");
        choose(app.get_okCommand());
        awaitSelected(message("Lunch on Friday?").id());
        assertEquals(1, MailController.getInstance().getCurrentService().messageCount);
    }

    @Test
    public void t18_markAndDeleteMessages() throws Exception {
        // After entry 5 the list starts at Reminder, with Meeting notes next.
        messageMenu(5);
        int first = message("Reminder").id();
        int second = message("Meeting notes").id();
        awaitSelected(first);
        // STAR marks the selected row, DOWN moves, STAR marks the next; getSelectedIds joins the
        // marked ids with commas in list order.
        keys(STAR, DOWN, STAR);
        assertEquals(first + "," + second, app.get_mainCanvas().getSelectedIds());
        // Entry 8 deletes the marked messages after the question is answered.
        messageMenu(8);
        assertEquals("Delete the marked messages?", awaitAlert().getString());
        answer(true);
        // the selection stays on the second row
        awaitSelected(message("headlines").id());
        // 14 messages less the two marked ones.
        assertEquals(12, service.messages(LOGIN, "alice@example.com").size());
    }

    @Test
    public void t19_composeAndSend() throws Exception {
        // Entry 1 turns the canvas into a compose form with one row per field; FIRE edits the row
        // selected, first the To row.
        messageMenu(1);
        await(app.get_mainCanvas());
        keys(FIRE);
        await(app.get_composeForm());
        assertEquals("To:", app.get_msgCompose().getLabel());
        app.get_msgCompose().setString("alice@example.com");
        choose(app.get_okCommand());
        await(app.get_mainCanvas());
        // DOWN counts from the row just edited: two rows down is the subject, one more the body,
        // one more sends.
        keys(DOWN, DOWN, FIRE);
        await(app.get_composeForm());
        app.get_msgCompose().setString("Hello from the phone");
        choose(app.get_okCommand());
        await(app.get_mainCanvas());
        keys(DOWN, FIRE);
        await(app.get_messageBody());
        app.get_messageBody().setString("See you soon.");
        choose(app.get_okCommand());
        await(app.get_mainCanvas());
        keys(DOWN, FIRE);
        // Sending is checked on the server, in the Sent mailbox; the body must start with the text
        // typed and carry the signature set in t10.
        MobileMailService.MessageInfo sent = awaitMessage("Sent", "Hello from the phone");
        assertEquals("alice@example.com", sent.to());
        assertTrue(sent.body().startsWith("See you soon."));
        assertTrue(sent.body().contains("Alice, from her phone"));
        // delivered to the mailbox of that address
        assertFalse(awaitMessage("alice@example.com", "Hello from the phone").seen());
    }

    @Test
    public void t20_replyAndForward() throws Exception {
        MobileMailService.MessageInfo photo = message("Photo from the hills");
        selectRow(photo.id());
        // Entry 2 replies to the selected message, with its subject and recipient filled in.
        messageMenu(2);
        await(app.get_mainCanvas());
        keys(FIRE); // the body is the field chosen for a reply
        await(app.get_messageBody());
        app.get_messageBody().setString("Lovely!");
        choose(app.get_okCommand());
        await(app.get_mainCanvas());
        keys(DOWN, FIRE);
        // The reply goes to the sender of the photo message.
        assertEquals("carol@example.net", awaitMessage("Sent", "Re: Photo from the hills").to());
        await(app.get_mainCanvas()); // once the Sending note is gone
        // Entry 3 forwards; only the To row is edited, and four DOWNs reach the send row.
        messageMenu(3);
        await(app.get_mainCanvas());
        keys(FIRE);
        await(app.get_composeForm());
        app.get_msgCompose().setString("bob@example.com");
        choose(app.get_okCommand());
        await(app.get_mainCanvas());
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertTrue(awaitMessage("Sent", "Fwd: Photo from the hills").body().contains("Forwarded message"));
        // MessageInfo is read again so the replied and forwarded flags are the ones the server
        // holds now.
        photo = message("Photo from the hills");
        assertTrue(photo.replied());
        assertTrue(photo.forwarded());
    }

    @Test
    public void t21_contactsAddedDownloadedAndUploaded() throws Exception {
        await(app.get_mainCanvas());
        messageMenu(1);
        await(app.get_mainCanvas());
        // POUND on the compose form opens the contact list.
        keys(POUND);
        await(app.get_contactList());
        choose("New");
        // New shows a text box for the address; awaitAddressBox returns it.
        awaitAddressBox().setString("dave@example.com");
        choose("OK");
        await(app.get_contactList());
        // a contact saved on the web service from elsewhere
        java.net.HttpURLConnection post = (java.net.HttpURLConnection)
                new java.net.URL("http://server.example/contact/create_list").openConnection();
        post.setDoOutput(true);
        // The client's stored auth token is posted straight to the service, adding a contact only
        // on the server; the proxy properties set by Handset route this request to the local
        // service.
        post.getOutputStream().write(("auth_token=" + unnamed.Storage.userKey + "&contact_list=erin@example.com").getBytes());
        assertEquals(200, post.getResponseCode());

        // Synchronize works both ways: the phone gets the server's contact and the server gets the
        // phone's.
        choose("Synchronize");
        for (int i = 0; i < 300 && app.get_contactList().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("dave@example.com", app.get_contactList().getString(0));
        assertEquals("erin@example.com", app.get_contactList().getString(1));
        for (int i = 0; i < 300 && service.contacts(LOGIN).size() < 2; i++) {
            Thread.sleep(100);
        }
        // The server's order is not checked, only which contacts it holds.
        assertEquals(java.util.Set.of("dave@example.com", "erin@example.com"), new java.util.HashSet<>(service.contacts(LOGIN)));

        await(app.get_contactList());
        // DOWN selects the second contact, which Delete removes from the phone's list.
        keys(DOWN);
        choose("Delete");
        assertEquals(1, app.get_contactList().size());
        assertEquals("dave@example.com", app.get_contactList().getString(0));
        choose("Select");
        await(app.get_mainCanvas());
        // A new screen reloading from storage shows that the delete was saved, not just shown.
        unnamed.ContactListScreen reloaded = new unnamed.ContactListScreen(app);
        reloaded.reloadContacts();
        assertEquals(1, reloaded.size());
        assertEquals("dave@example.com", reloaded.getString(0));
        // Select put the chosen contact into the To field of the message being composed.
        keys(FIRE);
        await(app.get_composeForm());
        assertEquals("dave@example.com", app.get_msgCompose().getString());
        choose(app.get_composeCancelCommand());
        await(app.get_mainCanvas());
        keys(BACK);
    }

    @Test
    public void t22_paymentQuestionAfterTheTrial() throws Exception {
        // Ending the trial on the server makes the next home action ask for payment first.
        service.endTrial(LOGIN);
        keys(BACK);
        await(app.get_homeList());
        entry(0);
        assertEquals("Payment Needed", awaitAlert().getTitle());
        // Yes leads to the payment choices; row 0 is payment by text message, row 1 by card.
        answer(true);
        await(app.get_paymentChoose());
        app.get_paymentChoose().setSelectedIndex(0, true);
        choose(javax.microedition.lcdui.List.SELECT_COMMAND);
        await(app.get_paymentForm());
        app.get_billingMobileNumber().setString("+15550001111");
        choose(app.get_okCommand());
        awaitAlert("Your payment information has been successfully sent.");
        dismiss();
        await(app.get_homeList());

        entry(0);
        answer(true);
        await(app.get_paymentChoose());
        app.get_paymentChoose().setSelectedIndex(1, true);
        choose(javax.microedition.lcdui.List.SELECT_COMMAND);
        await(app.get_paymentCardForm());
        app.get_billingCardNumber().setString("4111111111111111");
        app.get_billingCardExpiry().setString("12/29");
        app.get_billingCardName().setString("Alice Example");
        choose(app.get_okCommand());
        awaitAlert("Your payment information has been successfully sent.");
        dismiss();
        await(app.get_homeList());

        // The service records each payment form sent, in order, as the fields it received.
        assertEquals(java.util.List.of(
                java.util.Map.of("login", LOGIN, "pay_type", "sms", "phone", "+15550001111"),
                java.util.Map.of("login", LOGIN, "pay_type", "cc", "cc_num", "4111111111111111", "cc_exp", "12/29",
                        "cc_name", "Alice Example")), service.paymentInfos());
        // Marking the account paid keeps the later tests from running into the payment question.
        service.markPaid(LOGIN);
    }

    @Test
    public void t23_quitAsksFirst() throws Exception {
        await(app.get_homeList());
        // Entry 7 is Quit, which asks first; No must leave the home list shown.
        entry(7);
        assertEquals("Are you sure you want to quit?", awaitAlert().getString());
        answer(false);
        assertSame(app.get_homeList(), await(app.get_homeList()));
    }

    @Test
    public void t24_unknownTokenLogsInAgain() throws Exception {
        // A token the service does not know; the next request must make the client log in again
        // and store a fresh one.
        unnamed.Storage.userKey = "stale-token";
        MailController.getInstance().connectWithSettings();
        entry(1);
        await(app.get_serviceList());
        choose(app.get_updateListCommand());
        // Polls up to 30 s for userKey to change.
        for (int i = 0; i < 300 && "stale-token".equals(unnamed.Storage.userKey); i++) {
            Thread.sleep(100);
        }
        assertNotEquals("stale-token", unnamed.Storage.userKey);
        assertSame(app.get_serviceList(), await(app.get_serviceList()));
        // The list is still fetched after the new login: the same three rows.
        assertEquals(3, app.get_serviceList().size());
    }

    @Test
    public void t25_gzipTestReadsBothFiles() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.out;
        // Console output is captured while downloading, since the timing lines are all GZIPTest
        // reports; finally restores System.out even if a download throws.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            example.GZIPTest.download("http://www.tinyline.com/demo/svg/roadmap.svg");
            example.GZIPTest.download("http://www.tinyline.com/demo/svg/roadmap.svgz");
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("roadmap.svg elapsed time"));
        assertTrue(out.toString().contains("roadmap.svgz elapsed time"));
        // what GZIPInputStream reads is the drawing itself
        javax.microedition.io.ContentConnection svgz = (javax.microedition.io.ContentConnection)
                javax.microedition.io.Connector.open("http://www.tinyline.com/demo/svg/roadmap.svgz");
        // The compressed file from the service, unpacked by GZIPInputStream, must equal the plain
        // file in stubs/data byte for byte.
        byte[] svg = new java.util.zip.GZIPInputStream(svgz.openInputStream()).readAllBytes();
        svgz.close();
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(
                "stubs/data/www.tinyline.com/demo/svg/roadmap.svg")), svg);
    }

    /**
     * After 30 s without a text box the cast throws ClassCastException.
     */
    private static javax.microedition.lcdui.TextBox awaitAddressBox() throws Exception {
        for (int i = 0; i < 300 && !(current() instanceof javax.microedition.lcdui.TextBox); i++) {
            Thread.sleep(100);
        }
        return (javax.microedition.lcdui.TextBox) current();
    }

    /**
     * Re-reads the mailbox every 100 ms until a message with exactly this subject appears, failing
     * after 300 tries.
     */
    private static MobileMailService.MessageInfo awaitMessage(String mailbox, String subject) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (MobileMailService.MessageInfo message : service.messages(LOGIN, mailbox)) {
                if (message.subject().equals(subject)) {
                    return message;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message " + subject + " in " + mailbox);
    }

    /**
     * MENU opens the canvas menu; entry(i) then picks entry i, counted from 0.
     */
    private static void messageMenu(int i) throws Exception {
        keys(MENU);
        await(app.get_canvasMenu());
        entry(i);
    }

    /** From the mail screen, asks for a new mailbox for the address. */
    private static void newMailbox(String address) throws Exception {
        // Starts from a screen where BACK leads to the home list; entry(1) opens the service list.
        keys(BACK);
        await(app.get_homeList());
        entry(1);
        await(app.get_serviceList());
        choose(app.get_newMailboxCommand());
        await(app.get_createServiceEmail());
        app.get_createEmailServiceEmail().setString(address);
        choose(app.get_okCommand());
    }

    private static void openMailbox(int index) throws Exception {
        // From a message, two BACKs lead through the list to the home list.
        if (current() != app.get_homeList()) {
            keys(BACK, BACK);
        }
        await(app.get_homeList());
        entry(1);
        await(app.get_serviceList());
        app.get_serviceList().setSelectedIndex(index, true);
        choose(app.get_viewCommand());
        awaitListed();
    }

    /**
     * Takes the first message, in the service's order, whose subject contains the text; no
     * waiting.
     */
    private static MobileMailService.MessageInfo message(String subject) {
        for (MobileMailService.MessageInfo message : service.messages(LOGIN, "alice@example.com")) {
            if (message.subject().contains(subject)) {
                return message;
            }
        }
        throw new AssertionError("no message " + subject);
    }

    /** Moves the list's selection to the message, on the first page. */
    private static void selectRow(int id) throws Exception {
        await(app.get_mainCanvas());
        // Ten UPs reach the top of a page of at most 10 rows; then up to ten DOWNs look for the
        // id, and the assertion fails if it is not on this page.
        for (int i = 0; i < 10; i++) {
            keys(UP);
        }
        for (int i = 0; i < 10 && !app.get_mainCanvas().getSelectedIds().equals("" + id); i++) {
            keys(DOWN);
        }
        assertEquals("" + id, app.get_mainCanvas().getSelectedIds());
    }

    /** Waits until the list is shown with the message selected. */
    private static void awaitSelected(int id) throws Exception {
        // Both the canvas being shown and the selection are needed, since the selection can be
        // right while a question or loading screen is still up.
        for (int i = 0; i < 300 && !(current() == app.get_mainCanvas()
                && app.get_mainCanvas().getSelectedIds().equals("" + id)); i++) {
            Thread.sleep(100);
        }
        assertEquals("" + id, app.get_mainCanvas().getSelectedIds());
    }

    private static void awaitListSize(int size) throws Exception {
        for (int i = 0; i < 300 && app.get_serviceList().size() != size; i++) {
            Thread.sleep(100);
        }
        assertEquals(size, app.get_serviceList().size());
    }

    private static void awaitMailbox(int index, String name) throws Exception {
        // The row at index must start with the name; getString throws if the list has fewer rows.
        for (int i = 0; i < 300 && !app.get_serviceList().getString(index).startsWith(name); i++) {
            Thread.sleep(100);
        }
        assertTrue(app.get_serviceList().getString(index).startsWith(name));
    }

    /** Waits until the open mailbox's page is listed. */
    private static void awaitListed() throws Exception {
        // Returns without failing once 30 s pass, leaving the assertions that follow to catch a
        // timeout.
        for (int i = 0; i < 300 && !(current() == app.get_mainCanvas()
                && app.get_mainCanvas().getSelectedIds().length() > 0); i++) {
            Thread.sleep(100);
        }
    }
}
