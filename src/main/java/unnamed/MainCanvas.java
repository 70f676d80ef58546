/*
 * Draws and drives the mail screen in one of three modes: a page of message rows, the selected
 * message with its links, or the message being written. MailController fills it through
 * clearItems, setListHeader, addRow and showBody, and it is told about marks, reads, chunk
 * requests and sends; the index in selectedRow is the one passed back to it. keyPressed turns each
 * key into an action with KeyMapper, hands it to the current mode's handler and repaints. paint
 * draws the title bar, the mode's content and the soft keys. paintMessage stores the line counts
 * that scrollDown later reads, and the link tables are rebuilt only when the body, the width or
 * the font size changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import evdera.Evdera;

/**
 * The mail screen: the open mailbox's page of messages (list), the selected
 * message (view) and the message being written (compose).
 */
public final class MainCanvas extends Canvas {
    /**
     * The value of mode; it picks both the key handler in keyPressed and the content drawn by
     * paint.
     */
    private static final int LIST = 0;
    private static final int VIEW = 1;
    private static final int COMPOSE = 2;

    /**
     * Indices 0 to 4 match the fields array; SEND_FIELD is the Send row drawn after them, so
     * currentField runs up to 5.
     */
    private static final String[] FIELD_LABELS = { "From", "To", "Cc", "Subject", "Body" };
    private static final int SEND_FIELD = 5;

    private static final int BAR_COLOR = 0xF3902A;
    private static final int SELECTED_COLOR = 0xF0D89E;

    // settings, set by Storage.applyPrefs
    public int fontSize = Font.SIZE_SMALL; // font size of the rows and of the message
    /**
     * paintList fits rows three lines tall when this is 5; otherwise it fits one row per line,
     * minus two.
     */
    public int listType = 4; // ListRenderer list type: 4 normal, 5 expanded rows

    // the list, filled by MailController
    public int selectedRow = 0;
    public String addressLabel = Localizer.localize("From");
    /**
     * When false, each list row shows addressLabel before its address; the message view always
     * shows the label.
     */
    public boolean addressIsFrom = true;
    public Object pendingReply = null; // cleared by MailController.prepareCompose; nothing sets it

    private Evdera app = null;
    private int mode = LIST;

    private String listName = "";
    private int listCount = 0;
    /**
     * listCount is the mailbox total and listOffset the position of the page's first row within
     * it; both appear only in the list title.
     */
    private int listOffset = 0;
    private Vector rows = new Vector(); // of Row
    /**
     * The first row drawn; paintList moves it so that selectedRow stays in view.
     */
    private int firstRow = 0;

    // the message shown
    private String body = null;
    /**
     * firstLine is the top wrapped line shown. lineCount and visibleLines are set by paintMessage,
     * so scrollDown works on the layout of the last paint.
     */
    private int firstLine = 0;
    private int lineCount = 0;
    private int visibleLines = 1;
    /**
     * Set when a chunk is requested and cleared only by reset, so repeated down keys at the end of
     * the text send a single request until an answer arrives.
     */
    private boolean chunkRequested = false;

    // the links found in the body, for the width and font size it was wrapped with
    private String linkBody = null;
    private int linkWidth = 0;
    private int linkFontSize = 0;
    private String[] links = null;
    /**
     * Parallel to links: linkOffsets holds each link's character offset within its wrapped line,
     * and linkLines holds that line's number.
     */
    private int[] linkOffsets = null;
    private int[] linkLines = null;
    /**
     * -1 means no link is selected; it is reset whenever the links are scanned again or a message
     * is opened.
     */
    private int selectedLink = -1;

    // the message being written: From, To, Cc, Subject, Body
    private String[] fields = { "", "", "", "", "" };
    /**
     * The compose row the cursor is on. Keys keep it between 1 and SEND_FIELD, so the From row is
     * shown but never reached by keys.
     */
    private int currentField = 1;

    private static final class Row {
        String address;
        String subject;
        String time;
        String attachment;
        int status;
        int id;
        boolean checked;
    }

    public MainCanvas(Evdera app) {
        this.app = app;
        setFullScreenMode(true);
    }

    // ===========================================
    // List
    // ===========================================

    public final void clearItems() {
        // selectedRow is left as it is; paintList pulls it back inside the new row count.
        rows.removeAllElements();
    }

    public final void setListHeader(String name, int count, int offset) {
        listName = name;
        listCount = count;
        listOffset = offset;
    }

    /**
     * A null address or subject becomes an empty string. time and attachment are kept as given,
     * and a null attachment adds no text to the row. status is drawn as the image index, and value
     * is what getSelectedIds returns.
     */
    public final void addRow(String address, String subject, String time, String attachment, int status, int value) {
        Row row = new Row();
        row.address = address == null ? "" : address;
        row.subject = subject == null ? "" : subject;
        row.time = time;
        row.attachment = attachment;
        row.status = status;
        row.id = value;
        rows.addElement(row);
    }

    public final void markRowChecked(int i) {
        // i must be the index of an added row; elementAt throws otherwise.
        row(i).checked = true;
    }

    public final void setSelectedRow(int i) {
        selectedRow = i;
    }

    /** Selects the first row of the page. */
    public final void pageDown() {
        // Also resets firstRow, so the view starts at the top of the page.
        selectedRow = 0;
        firstRow = 0;
    }

    /** Selects the last row of the page. */
    public final void pageUp() {
        // firstRow is not changed here; the next paintList scrolls down to show the last row.
        selectedRow = rows.size() > 0 ? rows.size() - 1 : 0;
    }

    /**
     * The ids of the marked rows, comma separated, or the id of the selected
     * row when none is marked.
     */
    public final String getSelectedIds() {
        StringBuffer ids = new StringBuffer();
        // Example: rows with ids 7, 9 and 12, with the first and last marked, give "7,12". With
        // none marked and row 1 selected the result is "9"; with no rows it is empty.
        for (int i = 0; i < rows.size(); i++) {
            if (row(i).checked) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(row(i).id);
            }
        }
        if (ids.length() == 0 && selectedRow < rows.size()) {
            ids.append(row(selectedRow).id);
        }
        return ids.toString();
    }

    private Row row(int i) {
        return (Row) rows.elementAt(i);
    }

    private boolean hasSelection() {
        return selectedRow >= 0 && selectedRow < rows.size();
    }

    /** Leaves the message or the compose screen for the list. */
    final void showList() {
        mode = LIST;
    }

    final void toggleMark() {
        if (hasSelection()) {
            Row row = row(selectedRow);
            row.checked = !row.checked;
            // Passes the row index, so MailController's copy of the mark matches the row's.
            MailController.getInstance().setMessageSelected(selectedRow, row.checked);
        }
        // Displaying the canvas brings it to the front when this was started from another screen.
        app.display(this);
        repaint();
    }

    final void confirmDelete() {
        if (!hasSelection()) {
            return;
        }
        // A comma means more than one id, so the plural question is asked; "deletemsgs" is passed
        // as the question's key.
        String question = getSelectedIds().indexOf(',') < 0
                ? Localizer.localize("Delete the selected message?")
                : Localizer.localize("Delete the marked messages?");
        MailController.getInstance().showQuestion("deletemsgs", question,
                Localizer.localize("Delete Messages"), "/icon-alert.png");
    }

    // ===========================================
    // View
    // ===========================================

    public final void showBody(String text) {
        // firstLine is kept, so showing a longer body leaves the scroll position as it was. The
        // new string also makes findLinks scan again.
        body = text;
        repaint();
    }

    /**
     * Starts the message at its top with no link selected, marks it read through MailController,
     * then shows its body as MailController holds it.
     */
    private void openMessage() {
        mode = VIEW;
        firstLine = 0;
        selectedLink = -1;
        MailController.getInstance().markRead(selectedRow);
        showBody(MailController.getInstance().getMessageBody(selectedRow));
        app.display(this);
    }

    /** Opens the previous message of the page. */
    public final void moveUp() {
        if (selectedRow > 0) {
            selectedRow--;
            openMessage();
        }
    }

    /** Opens the next message of the page. */
    public final void moveDown() {
        // Does nothing on the last row of the page.
        if (selectedRow < rows.size() - 1) {
            selectedRow++;
            openMessage();
        }
    }

    public final String getSelectedUrl() {
        if (links == null || selectedLink < 0) {
            return null;
        }
        String url = links[selectedLink];
        return url.startsWith("www.") ? "http://" + url : url;
    }

    final void showAttachments() {
        // The attachment list is shown only when the selected message has at least one attachment.
        if (hasSelection() && MailController.getInstance().getAttachmentCount(selectedRow) > 0) {
            MailController.getInstance().showAttachments(selectedRow);
            app.display(app.get_viewAttachmentList());
        }
    }

    private void scrollDown() {
        // While wrapped lines remain below the view, the key scrolls down one line.
        if (firstLine + visibleLines < lineCount) {
            firstLine++;
            return;
        }
        // at the end of what is loaded: fetch the next chunk, if there is one
        MailController controller = MailController.getInstance();
        int chunk = 0;
        // Counts up while hasMoreBodyChunks answers true, and the first index answered false is
        // the chunk requested. Example: true for 0 and 1 and false for 2 requests chunk 2, if
        // getMessagePageCount is above 2.
        while (controller.hasMoreBodyChunks(selectedRow, chunk)) {
            chunk++;
        }
        if (!chunkRequested && chunk < controller.getMessagePageCount(selectedRow)) {
            chunkRequested = true;
            controller.downloadMessageBody(selectedRow, chunk);
        }
    }

    private void selectNextLink() {
        // findLinks runs first, so the links match the current width and font even before a paint.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        findLinks(textWidth(font), font);
        if (body == null || links.length == 0) {
            return;
        }
        // Cycles and wraps: from -1 it picks link 0, and with 3 links it goes from link 2 back to
        // 0.
        selectedLink = (selectedLink + 1) % links.length;
        int line = linkLines[selectedLink];
        // A link that is off screen is moved to the top line; paintMessage later clamps firstLine
        // if that would run past the end.
        if (line < firstLine || line >= firstLine + visibleLines) {
            firstLine = line;
        }
    }

    /**
     * Finds the links (http://..., www....) in the body, wrapped as
     * ListRenderer.drawTextArea wraps it, and the line each one is on.
     */
    private void findLinks(int width, Font font) {
        // Skips the scan when the same body object was already scanned for this width and font
        // size.
        if (body == null || (body == linkBody && width == linkWidth && font.getSize() == linkFontSize)) {
            return;
        }
        linkBody = body;
        linkWidth = width;
        linkFontSize = font.getSize();
        selectedLink = -1;

        Vector lineStarts = new Vector();
        // Wraps with width - 6, as paintMessage does, so the line numbers found here match the
        // drawn lines. lineStarts receives the start offset of each line as an Integer.
        ListRenderer.getInstance().wrapText(body, width - 6, null, lineStarts, font);

        Vector found = new Vector();
        int pos = 0;
        while (true) {
            int http = body.indexOf("http://", pos);
            int www = body.indexOf("www.", pos);
            int start = http < 0 || (www >= 0 && www < http) ? www : http;
            if (start < 0) {
                break;
            }
            int end = start;
            // A link ends before whitespace, angle brackets or quotes.
            while (end < body.length() && " \t\r\n<>\"'".indexOf(body.charAt(end)) < 0) {
                end++;
            }
            while (end > start && ".,;:!?)".indexOf(body.charAt(end - 1)) >= 0) {
                end--;
            }
            found.addElement(new int[] { start, end });
            pos = end + 1;
        }

        links = new String[found.size()];
        linkOffsets = new int[found.size()];
        linkLines = new int[found.size()];
        int line = 0;
        for (int i = 0; i < found.size(); i++) {
            int[] link = (int[]) found.elementAt(i);
            while (line + 1 < lineStarts.size()
                    && ((Integer) lineStarts.elementAt(line + 1)).intValue() <= link[0]) {
                line++;
            }
            links[i] = body.substring(link[0], link[1]);
            linkLines[i] = line;
            linkOffsets[i] = link[0] - ((Integer) lineStarts.elementAt(line)).intValue();
        }
    }

    // ===========================================
    // Compose
    // ===========================================

    public final void setComposeData(String from, String to, String cc, String subject, String text) {
        fields = new String[] { from, to, cc, subject, text };
        // An empty To puts the cursor on the To row; otherwise it goes to the body.
        currentField = to.length() == 0 ? 1 : 4;
        mode = COMPOSE;
        repaint();
    }

    /** Writes the text of the field being edited. */
    public final void setText(String text) {
        // Ignored outside compose mode and on the Send row, which has no slot in fields.
        if (mode == COMPOSE && currentField < SEND_FIELD) {
            fields[currentField] = text;
        }
        repaint();
    }

    final void compose(int composeMode) {
        // Any mode above 0 needs a selected row.
        if (composeMode > 0 && !hasSelection()) {
            return;
        }
        MailController.getInstance().prepareCompose(composeMode, selectedRow);
        app.display(this);
    }

    private void editField() {
        if (currentField == SEND_FIELD) {
            // The list is shown again before sending; the From field is not passed to sendMessage.
            mode = LIST;
            MailController.getInstance().sendMessage(fields[1], fields[2], fields[3], fields[4], null);
        } else if (currentField == 4) {
            // The body is edited on its own screen; each other field shares one TextField, whose
            // label is set for that field.
            app.get_messageBody().setString(fields[4]);
            app.display(app.get_messageBody());
        } else {
            TextField field = app.get_msgCompose();
            field.setLabel(Localizer.localize(FIELD_LABELS[currentField]) + ":");
            field.setString(fields[currentField]);
            app.display(app.get_composeForm());
        }
    }

    // ===========================================
    // Called by MailController, SplashCanvas and AttachmentView
    // ===========================================

    /** An answer from the web service ended the request for a body chunk. */
    public final void reset() {
        chunkRequested = false;
    }

    /** Shows again what clearContent cleared, if nothing was loaded meanwhile. */
    public final void resetView() {
        if (body == null) {
            updateView();
        } else {
            repaint();
        }
    }

    /** Clears the message shown while the list is loaded again. */
    public final void clearContent() {
        body = null;
        repaint();
    }

    /** Shows the selected message as MailController now holds it. */
    public final void updateView() {
        if (mode == VIEW) {
            showBody(MailController.getInstance().getMessageBody(selectedRow));
        } else {
            repaint();
        }
    }

    public final void redraw() {
        repaint();
    }

    /** Called when the canvas is shown again after the attachment. */
    public final void activate() {
        setFullScreenMode(true);
    }

    // ===========================================
    // Keys
    // ===========================================

    public final void keyPressed(int keyCode) {
        int action = 0;
        try {
            // getGameAction may throw for a key code that has no game action; the action then
            // stays 0 and KeyMapper decides.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            Log.warning("Exception occured getting keyCode: " + e);
        }
        action = KeyMapper.mapKey(keyCode, action);

        // Actions 38 and 0 behave the same in every mode: 38 opens the menu and 0 opens the help
        // screen.
        if (action == 38) {
            app.display(app.get_canvasMenu());
        } else if (action == 0) {
            showHelp();
        } else if (mode == LIST) {
            listKey(action);
        } else if (mode == VIEW) {
            viewKey(action);
        } else {
            composeKey(action);
        }
        // Repaints after every key, even when the handler did nothing.
        repaint();
    }

    private void listKey(int action) {
        MailController controller = MailController.getInstance();
        switch (action) {
            case 33:
                // On the top row, and only when this isn't the first page, the user is asked
                // before the previous page is loaded.
                if (selectedRow > 0) {
                    selectedRow--;
                } else if (!controller.isFirstPage()) {
                    controller.showQuestion("pageup", Localizer.localize("Load the previous page of messages?"),
                            Localizer.localize("Previous Page"), "/icon-message.png");
                }
                break;
            case 34:
                // Likewise on the bottom row of a page that isn't the last.
                if (selectedRow < rows.size() - 1) {
                    selectedRow++;
                } else if (!controller.isLastPage()) {
                    controller.showQuestion("pagedown", Localizer.localize("Load the next page of messages?"),
                            Localizer.localize("Next Page"), "/icon-message.png");
                }
                break;
            case 35:
                controller.showQuestion("serviceleft", Localizer.localize("Open the previous mailbox?"),
                        Localizer.localize("Previous Mailbox"), "/icon-message.png");
                break;
            case 36:
                controller.showQuestion("serviceright", Localizer.localize("Open the next mailbox?"),
                        Localizer.localize("Next Mailbox"), "/icon-message.png");
                break;
            case 43:
                if (hasSelection()) {
                    openMessage();
                }
                break;
            case 32:
                toggleMark();
                break;
            case 42:
                confirmDelete();
                break;
            case 37:
                app.display(app.get_homeList());
                break;
        }
    }

    private void viewKey(int action) {
        switch (action) {
            case 33:
                // Scrolls up one line; scrolling down may instead load the next chunk.
                if (firstLine > 0) {
                    firstLine--;
                }
                break;
            case 34:
                scrollDown();
                break;
            case 35:
                // Asks only when a previous row exists on this page.
                if (selectedRow > 0) {
                    MailController.getInstance().showQuestion("msgup", Localizer.localize("Open the previous message?"),
                            Localizer.localize("Previous Message"), "/icon-message.png");
                }
                break;
            case 36:
                if (selectedRow < rows.size() - 1) {
                    MailController.getInstance().showQuestion("msgdown", Localizer.localize("Open the next message?"),
                            Localizer.localize("Next Message"), "/icon-message.png");
                }
                break;
            case 31:
                selectNextLink();
                break;
            case 43:
                // Needs a link chosen with action 31; the question names the URL with its scheme
                // added.
                if (getSelectedUrl() != null) {
                    MailController.getInstance().showQuestion("url", Localizer.localize("Open ") + getSelectedUrl()
                            + Localizer.localize("? Mobile Mail closes to open it."),
                            Localizer.localize("Open Link"), "/icon-alert.png");
                }
                break;
            case 37:
                mode = LIST;
                break;
        }
    }

    private void composeKey(int action) {
        switch (action) {
            case 33:
                if (currentField > 1) {
                    currentField--;
                }
                break;
            case 34:
                if (currentField < SEND_FIELD) {
                    currentField++;
                }
                break;
            case 43:
                editField();
                break;
            case 31:
                // The contact list is offered only on the To and Cc rows.
                if (currentField == 1 || currentField == 2) {
                    app.display(app.get_contactList());
                }
                break;
            case 37:
                mode = LIST;
                break;
        }
    }

    private void showHelp() {
        // The help text is added once, the first time the form is empty, and reused after that.
        if (app.get_helpForm().size() == 0) {
            app.get_helpForm().append(new StringItem(Localizer.localize("Keys"), Localizer.localize(
                    "Left soft key: message menu. Right soft key: back.\n"
                    + "List: up/down select, fire opens, left/right change mailbox, * marks.\n"
                    + "Message: up/down scroll, left/right previous/next message, # selects a link, fire opens it.\n"
                    + "Compose: up/down choose a field, fire edits it or sends, # picks an address.\n"
                    + "0: this help.")));
        }
        app.display(app.get_helpForm());
    }

    // ===========================================
    // Painting
    // ===========================================

    public final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        String title;
        if (mode == LIST) {
            title = listName;
            if (rows.size() > 0) {
                // Example: a page starting at offset 20 with 10 rows out of 57 shows "21-30/57"
                // after the name.
                title += " " + (listOffset + 1) + "-" + (listOffset + rows.size()) + "/" + listCount;
            }
        } else if (mode == VIEW) {
            title = hasSelection() ? row(selectedRow).subject : "";
        } else {
            title = Localizer.localize("Compose");
        }
        int top = drawTitle(g, title, width, height);
        // Leaves a band at the bottom for the soft keys, as tall as the title bar plus 4.
        int bottom = height - top - 4;
        ListRenderer renderer = ListRenderer.getInstance();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        g.setFont(font);
        g.setColor(0x000000);
        if (mode == LIST) {
            paintList(g, renderer, font, width, top, bottom);
        } else if (mode == VIEW) {
            paintMessage(g, renderer, font, width, top, bottom);
        } else {
            paintCompose(g, font, width, top);
        }

        drawSoftKeys(g, Localizer.localize("Menu"), Localizer.localize("Back"), width, height);
    }

    private void paintList(Graphics g, ListRenderer renderer, Font font, int width, int top, int bottom) {
        if (rows.size() == 0) {
            g.drawString(Localizer.localize("No messages"), width / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Clamps a selection left past the end after the rows were replaced.
        if (selectedRow >= rows.size()) {
            selectedRow = rows.size() - 1;
        }
        int lineHeight = font.getHeight();
        // Example: 120 pixels and a 15-pixel font fit 2 rows in type 5 (120 / 45) and 6 otherwise
        // (120 / 15 - 2). At least one row is always drawn.
        int fit = listType == 5 ? (bottom - top) / (lineHeight * 3) : (bottom - top) / lineHeight - 2;
        if (fit < 1) {
            fit = 1;
        }
        // Keeps the selection in view: with 6 fitting rows, firstRow 0 and row 7 selected,
        // firstRow becomes 2.
        if (selectedRow < firstRow) {
            firstRow = selectedRow;
        } else if (selectedRow >= firstRow + fit) {
            firstRow = selectedRow - fit + 1;
        }

        ListEntry[] entries = new ListEntry[rows.size()];
        for (int i = 0; i < entries.length; i++) {
            Row row = row(i);
            String address = addressIsFrom ? row.address : addressLabel + ": " + row.address;
            String time = row.attachment == null ? row.time : row.time + "  " + row.attachment;
            // A marked row is drawn with image index 4 instead of its status.
            entries[i] = new ListEntry(address, row.subject, time, row.checked ? 4 : row.status);
        }
        renderer.drawList(entries, 0, top, width, bottom - top, firstRow, entries.length, listType,
                selectedRow, SELECTED_COLOR);
    }

    private void paintMessage(Graphics g, ListRenderer renderer, Font font, int width, int top, int bottom) {
        if (!hasSelection() || body == null) {
            return;
        }
        int lineHeight = font.getHeight();
        int y = top + 2;
        Row row = row(selectedRow);
        g.drawString(addressLabel + ": " + row.address, 2, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        g.drawString(row.time, 2, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight + 2;
        g.drawLine(0, y - 1, width, y - 1);

        // x2 is the right edge of the text, left of the scroll bar.
        int x2 = 2 + textWidth(font);
        findLinks(x2 - 2, font);
        // Wraps with the same width as findLinks so that links land on the drawn lines; lineCount
        // and visibleLines are kept for scrollDown.
        lineCount = renderer.wrapText(body, x2 - 2 - 6, null, null, font);
        visibleLines = (bottom - y) / lineHeight;
        // Keeps the last screen of text filled: 40 lines with 10 visible allow a first line of at
        // most 30. A text shorter than the view gives a negative bound, which the next check turns
        // into 0.
        if (firstLine > lineCount - visibleLines) {
            firstLine = lineCount - visibleLines;
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        int firstLink = 0;
        // Skips the links above the view, so drawTextArea starts with the first link on or below
        // firstLine.
        while (firstLink < links.length && linkLines[firstLink] < firstLine) {
            firstLink++;
        }
        renderer.drawTextArea(body, 2, y, x2, bottom, firstLine, true, links, linkOffsets, linkLines,
                firstLink, selectedLink);
    }

    /** The width of the message text, left of its scroll bar. */
    private int textWidth(Font font) {
        // Example: a 176-pixel screen and a 16-pixel font give 176 - 8 - 4 = 164.
        return getWidth() - font.getHeight() / 2 - 4;
    }

    private void paintCompose(Graphics g, Font font, int width, int top) {
        int lineHeight = font.getHeight() + 4;
        int y = top + 2;
        // Draws the five field rows and then the Send row. Line breaks in a field are shown as
        // spaces, so each row stays on one line.
        for (int i = 0; i <= SEND_FIELD; i++) {
            if (i == currentField) {
                g.setColor(SELECTED_COLOR);
                g.fillRoundRect(2, y - 2, width - 4, lineHeight, 2, 2);
            }
            g.setColor(0x000000);
            String text = i == SEND_FIELD ? "[ " + Localizer.localize("Send") + " ]"
                    : Localizer.localize(FIELD_LABELS[i]) + ": " + fields[i].replace('\n', ' ');
            g.drawString(text, 4, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }

    /** Clears the screen for ListRenderer and draws its title bar; returns the bar's height. */
    static int drawTitle(Graphics g, String title, int width, int height) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int top = font.getHeight() + 4;
        // ListRenderer gets the Graphics before anything is drawn, so its lists and text go to the
        // same screen; the whole screen is cleared to white first.
        ListRenderer.getInstance().setGraphics(g, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(BAR_COLOR);
        g.fillRect(0, 0, width, top);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(title, 2, 2, Graphics.TOP | Graphics.LEFT);
        return top;
    }

    /** Draws the soft key labels in the orange boxes the other canvases use. */
    static void drawSoftKeys(Graphics g, String left, String right, int width, int height) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int padding = font.getHeight();
        g.setFont(font);
        // A null label draws no box.
        if (left != null) {
            int labelWidth = font.stringWidth(" " + left + " ");
            g.setColor(BAR_COLOR);
            // The box starts at x = -4, so its left rounded corners fall off the screen; the right
            // box likewise ends at width + 4.
            g.fillRoundRect(-4, height - padding - 4, labelWidth + padding + 4, padding + 8, 4, 4);
            g.setColor(0xFFFFFF);
            g.drawString(left, 4, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != null) {
            int labelWidth = font.stringWidth(" " + right + " ");
            g.setColor(BAR_COLOR);
            g.fillRoundRect(width - labelWidth - padding, height - padding - 4, labelWidth + padding + 4,
                    padding + 8, 4, 4);
            g.setColor(0xFFFFFF);
            g.drawString(right, width - 4, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
