/*
 * Two lazily built singleton canvases share this class: the home menu and the message menu, each a
 * fixed row of localized entries with consecutive icon indices. A key press first becomes an
 * action through getGameAction and KeyMapper, then either moves the selection with wraparound or
 * runs choose. Choose sends the chosen entry to MailController, MainCanvas or a screen taken from
 * the Evdera app. Paint scrolls a window over the entries so the selection stays visible, then
 * leaves the drawing to ListRenderer. SetEvdera must run before any entry is chosen or Back is
 * pressed, since both read app.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import evdera.Evdera;

/**
 * The home menu and the message menu: rows of IconLoader's icons drawn by
 * ListRenderer on full-screen canvases.
 */
public final class Screens extends Canvas {
    private static Evdera app = null;
    private static Screens home = null;
    private static Screens messageMenu = null;

    private final boolean isHome;
    private final ListEntry[] entries;
    private int selected = 0;
    private int first = 0;

    private Screens(boolean isHome, String[] labels, int firstIcon) {
        this.isHome = isHome;
        entries = new ListEntry[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Icon indices run from firstIcon upward, so home entries get 5 to 12 and message menu
            // entries 13 to 22.
            entries[i] = new ListEntry(Localizer.localize(labels[i]), null, null, firstIcon + i);
        }
        setFullScreenMode(true);
    }

    public static void setEvdera(Evdera evdera) {
        app = evdera;
    }

    public static Screens homeList() {
        if (home == null) {
            home = new Screens(true, new String[] { "View Mailbox", "Select Mailbox", "Setup Account", "Login",
                    "Change Password", "Settings", "Update Software", "Quit" }, 5);
        }
        return home;
    }

    public static Screens canvasMenu() {
        if (messageMenu == null) {
            // Search is the only entry without an icon
            messageMenu = new Screens(false, new String[] { "Main Menu", "Compose", "Reply", "Forward", "Mark",
                    "View Mailbox", "Select Mailbox", "View Attachment", "Delete", "Search" }, 13);
        }
        return messageMenu;
    }

    private void choose() {
        MailController controller = MailController.getInstance();
        MainCanvas canvas = app.get_mainCanvas();
        if (isHome) {
            switch (selected) {
                case 0: controller.openSelectedService(); break;
                case 1: app.display(app.get_serviceList()); break;
                case 2: app.display(app.get_welcomeForm()); break;
                case 3: app.display(app.get_loginForm()); break;
                case 4: app.display(app.get_changePasswordForm()); break;
                case 5: app.display(app.get_settings()); break;
                case 6: app.display(app.get_upgradeVersion()); break;
                case 7: controller.confirmQuit(); break;
            }
            return;
        }
        // Compose, Reply, Forward, Mark and View Attachment return at once and skip the showList
        // call below.
        switch (selected) {
            case 1: canvas.compose(0); return;
            case 2: canvas.compose(1); return;
            case 3: canvas.compose(2); return;
            case 4: canvas.toggleMark(); return;
            case 7: canvas.showAttachments(); return;
        }
        // the other entries leave the message for a list
        canvas.showList();
        switch (selected) {
            case 0: app.display(homeList()); break;
            case 5: controller.openSelectedService(); break;
            case 6: app.display(app.get_serviceList()); break;
            case 8: canvas.confirmDelete(); break;
            case 9: app.display(app.get_searchForm()); break;
        }
    }

    protected final void showNotify() {
        // Each time the canvas is shown the selection returns to the first entry; paint then pulls
        // first back into range.
        selected = 0;
    }

    public final void keyPressed(int keyCode) {
        int action = 0;
        try {
            // If getGameAction throws, action stays 0 before KeyMapper maps the key.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            Log.warning("Exception occured getting keyCode: " + e);
        }
        action = KeyMapper.mapKey(keyCode, action);

        if (action == 33) {
            // Adding entries.length before the modulo keeps the result non-negative: with 8
            // entries, stepping back from 0 gives (0 + 8 - 1) % 8 = 7.
            selected = (selected + entries.length - 1) % entries.length;
        } else if (action == 34) {
            selected = (selected + 1) % entries.length;
        } else if (action == 43 || action == 38) {
            choose();
        } else if (action == 37 && !isHome) {
            app.display(app.get_mainCanvas());
        }
        repaint();
    }

    public final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int top = MainCanvas.drawTitle(g, Localizer.localize(isHome ? "Mobile Mail" : "Message Menu"), width, height);
        // The bottom margin equals the title height plus 4: with height 320 and top 30, bottom is
        // 286 and fit is (286 - 30 - 4) / 22 = 11 rows.
        int bottom = height - top - 4;

        // rows of type 1 are 22 pixels high
        int fit = (bottom - top - 4) / 22;
        // Moves the window only as far as needed: with fit 11, first 0 and selected 12, first
        // becomes 12 - 11 + 1 = 2, so rows 2 to 12 show.
        if (selected < first) {
            first = selected;
        } else if (selected >= first + fit) {
            first = selected - fit + 1;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        ListRenderer.getInstance().drawList(entries, 0, top + 4, width, bottom - top - 4, first, entries.length, 1, selected, 0xF0D89E);

        MainCanvas.drawSoftKeys(g, Localizer.localize("Select"), isHome ? null : Localizer.localize("Back"),
                width, height);
    }
}
