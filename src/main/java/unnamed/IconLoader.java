/*
 * Loads a fixed series of PNG resources and hands each to the shared ListRenderer instance, in the
 * order listed. One try block wraps every load, so the first failure stops all loads after it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconLoader {
	
	public static void loadIcons() {
		
		ListRenderer renderer = ListRenderer.getInstance();
		try {
			// Images are passed to the renderer in this sequence, so keep the existing order when
			// adding or moving lines.
			renderer.addImage(Image.createImage("/arrow_right.png"));
			renderer.addImage(Image.createImage("/arrow_left.png"));
			renderer.addImage(Image.createImage("/bullet.png"));
			renderer.addImage(Image.createImage("/attachment.png"));
			renderer.addImage(Image.createImage("/deleted.png"));
			renderer.addImage(Image.createImage("/view_mailbox.png"));
			renderer.addImage(Image.createImage("/select_mailbox.png"));
			renderer.addImage(Image.createImage("/setup_account.png"));
			renderer.addImage(Image.createImage("/login.png"));
			renderer.addImage(Image.createImage("/change_password.png"));
			renderer.addImage(Image.createImage("/settings.png"));
			renderer.addImage(Image.createImage("/update_software.png"));
			renderer.addImage(Image.createImage("/quit.png"));
			renderer.addImage(Image.createImage("/main_menu.png"));
			renderer.addImage(Image.createImage("/mail_compose.png"));
			renderer.addImage(Image.createImage("/mail_reply.png"));
			renderer.addImage(Image.createImage("/mail_forward.png"));
			renderer.addImage(Image.createImage("/mail_mark.png"));
			// These two resources were already loaded above, so each is passed to the renderer a
			// second time.
			renderer.addImage(Image.createImage("/view_mailbox.png"));
			renderer.addImage(Image.createImage("/select_mailbox.png"));
			renderer.addImage(Image.createImage("/view_attachment.png"));
			renderer.addImage(Image.createImage("/mail_delete.png"));

		} catch (Exception e) {
			// Images added before the failing one stay in the renderer, later ones are skipped,
			// and only this message is printed.
			System.err.println("FAILED: To create icons");
		}
		
	}

}
