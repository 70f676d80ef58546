/*
 * Full-screen canvas that decodes attachment bytes into an image, draws it centred on black, and
 * shows an Exit label after any non-exit key. Key codes pass through getGameAction and then
 * KeyMapper; the exit action returns the display to the controller's main canvas, so controller
 * must be set before keys arrive.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evdera.Evdera;

public final class AttachmentView extends Canvas {
    public Evdera controller;

    private Image image;
    private boolean exitVisible = false;

    public AttachmentView() {
        setFullScreenMode(true);
    }

    /**
     * If createImage throws on undecodable bytes, the field keeps its previous image and no
     * repaint is requested.
     */
    public final void setImage(byte[] data) {
        Log.notice("attachmentview setImage 1");
        image = Image.createImage(data, 0, data.length);
        Log.notice("attachmentview setImage 2");
        repaint();
    }

    public final void paint(Graphics g) {
        // The clip covers the whole screen so the black fill clears everything left from earlier
        // frames.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (exitVisible) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int padding = font.getHeight();
            g.setColor(0xF3902A);
            // The width is measured with the current font, and the bold font is set only after the
            // box is drawn.
            int width = g.getFont().stringWidth(Localizer.localize(" Exit "));
            g.fillRoundRect(getWidth() - width - padding, getHeight() - padding - 4, width + padding + 4, padding + 8, 4, 4);

            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(Localizer.localize("Exit"), getWidth() - 4, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public final void keyPressed(int keyCode) {
        // Stays 0 if getGameAction throws, so KeyMapper still gets the raw keyCode.
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            Log.warning("Exception occured getting keyCode: " + e);
        }

        action = KeyMapper.mapKey(keyCode, action);
        // 37 is the mapped exit key: return to the main canvas
        if (action == 37) {
            controller.display(controller.get_mainCanvas());
            controller.get_mainCanvas().activate();
            controller.get_mainCanvas().redraw();
            // Hidden on leaving, so the label stays off until a key is pressed on the next visit.
            exitVisible = false;
        } else {
            exitVisible = true;
        }
        repaint();
    }
}
