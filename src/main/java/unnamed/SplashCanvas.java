/*
 * Full-screen canvas shown during startup loading and while a request is pending. showScreens
 * displays it, records where to go next and starts a 50 ms timer that animates the spinner.
 * handleResponse stops that timer and routes by state and error code, so it needs a prior
 * showScreens, which creates the timer. loadAll runs the startup steps and updates statusText for
 * paint. Key presses reveal a Cancel button, and after loading a mapped key 37 reconnects.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import evdera.Evdera;

public final class SplashCanvas
	extends Canvas
	implements Runnable
{
	private Evdera app = null;

	private Thread thread = null;
	private boolean running = false;
	private Sprite spinner;
	private Timer frameTimer = null;
	private TimerTask frameTask = null;
	/**
	 * Status line drawn under the splash image; paint skips it when null.
	 */
	public String statusText = Localizer.localize("Please Wait");
	private int frame = 0;
	private Image splash = null;
	/**
	 * Screen shown after a successful response, behind an alert when successMessage is non-empty.
	 */
	public Displayable successScreen;
	private Displayable failureScreen;

	public String successMessage = "";

	/**
	 * When true, paint draws the spinner. loadAll clears it while loading and sets it again at the
	 * end.
	 */
	private boolean loading = true;
	/**
	 * Selects which screen restoreScreen returns to.
	 */
	private boolean showingError = false;
	/**
	 * Set once loadAll has run; enables the Cancel button and the reconnect key.
	 */
	private boolean loaded = false;
	/**
	 * True while the frame timer runs; handleResponse reads it to detect that the animation was
	 * already stopped.
	 */
	private boolean animating = false;
	/**
	 * Set by any key press and cleared by stopAnimation.
	 */
	private boolean cancelShown = false;
	private StringBuffer textBuffer = new StringBuffer();
	/**
	 * When non-zero, paint shows a "Downloaded nK" line instead of statusText.
	 */
	private long downloadedKb = 0;

	public void showScreens(final Displayable successScreen, final Displayable failureScreen, final String status)
	{
		this.app.display(this);
		this.successScreen = successScreen;
		this.failureScreen = failureScreen;
		this.statusText = status;
		startAnimation();
	}

	public void handleResponse(
		final int errorCode,
		String errorMessage,
		final int state)
	{
		// Must be read before stopAnimation clears the flag. If the timer was already stopped, a
		// successful response leaves the current screen in place.
		final boolean cancelled = !this.animating;
		stopAnimation();
		this.app.get_mainCanvas().reset();

		// States 3 to 5 ask the payment question and state 6 shows the upgrade screen. Both return
		// before errorCode is examined.
		if(state > 2 && state <= 6)
		{
			if(state < 6)
			{
				MailController.getInstance().paymentState = state;
				
				MailController.getInstance().showQuestion(
					"payment",
					Localizer.localize("You will need to provide billing information to continue "
						+ "to use the service uninterrupted.  Would you like to provide this "
						+ "information now?"),
					Localizer.localize("Payment Needed"),
					"/icon-alert.png");
			}

			if(state == 6)
			{
				this.app.display(this.app.get_upgradeVersion());
			}
			
			return;
		}

		if(state == 76)
		{
			MailController.getInstance().openInbox();
			
			return;
		}

		if(errorCode != 0)
		{
			String errorTitle = Localizer.localize("Unknown Error");
			Image errorIcon = null;

			// Codes 2 and 6 go to the home list once the controller has loaded, otherwise to the
			// cannot-connect form. Code 1 goes to the login form. Codes 3, 4 and unknown codes
			// keep the failure screen from showScreens, and unknown codes keep the "Unknown Error"
			// title.
			switch(errorCode)
			{
				case 2:
				{
					errorTitle = Localizer.localize("Request Failed");
					
					if(MailController.getInstance().loaded)
					{
						this.failureScreen = this.app.get_homeList();
					}
					else
					{
						this.failureScreen = this.app.get_cannotConnectForm();
					}
					
					break;
				}
				case 6:
				{
					errorTitle = Localizer.localize("Connection Failed");
					errorMessage = Localizer.localize("ERROR 500");

					if(MailController.getInstance().loaded)
					{
						this.failureScreen = this.app.get_homeList();
					}
					else
					{
						this.failureScreen = this.app.get_cannotConnectForm();
					}
					
					break;
				}
				case 3:
				{
					errorTitle = Localizer.localize("Error in Request");
					break;
				}
				case 1:
				{
					errorTitle = Localizer.localize("Login Failed");
					
					this.failureScreen = this.app.get_loginForm();
					
					break;
				}
				case 4:
				{
					errorTitle = Localizer.localize("Action Failed");
					break;
				}
			}

			this.showingError = true;

			try
			{
				// If the icon cannot be loaded, the alert is shown without one.
				errorIcon = Image.createImage("/icon-alert.png");
			}
			catch(Exception e) {}

			final Alert errorAlert = new Alert(
				errorTitle,
				errorMessage,
				errorIcon,
				AlertType.ERROR);

			errorAlert.setTimeout(Alert.FOREVER);

			AlertType.ERROR.playSound(this.app.getDisplay());
			// The alert never times out, so the user must dismiss it before the display moves on
			// to failureScreen.
			this.app.getDisplay().setCurrent(errorAlert, this.failureScreen);

			return;
		}

		// Success - no error exists.

		this.showingError = false;

		if(cancelled)
		{
			return;
		}

		// An empty successMessage switches straight to the success screen with no alert.
		if(this.successMessage.length() > 0)
		{
			final Alert successAlert = new Alert(
				Localizer.localize("Success"),
				this.successMessage,
				null,
				AlertType.INFO);

			successAlert.setTimeout(Alert.FOREVER);
			this.app.getDisplay().setCurrent(successAlert, this.successScreen);
		}
		else
		{
			this.app.display(this.successScreen);
		}
	}
	
	public SplashCanvas(final Evdera app)
	{
		this.app = app;
		// Full-screen mode lets the layout in paint use the whole display height.
		setFullScreenMode(true);
	}

	public void restoreScreen()
	{
		// Goes back to whichever screen the last response selected.
		this.app.display(this.showingError ? this.failureScreen : this.successScreen);
	}

	public void loadAll()
	{
		// Hides the spinner while the loading steps run.
		this.loading = false;

		boolean populated = false;
		
		{
			try
			{
				// load user details
				this.statusText = Localizer.localize("Loading User");
				// Each step sets its label and then repaints, so the user sees which step is
				// running.
				repaint();

				Storage.loadUserInfo();
				
				// load prefs
				this.statusText = Localizer.localize("Loading Prefs");
				repaint();
				final int[] prefs = Storage.loadPrefs();
				
				if(prefs != null)
				{
					Storage.applyPrefs(prefs, this.app.get_mainCanvas());
					Storage.applyTimingPrefs(prefs);
				}

				// load services
				this.statusText = Localizer.localize("Loading Services");
				repaint();
				Storage.loadServices();
				
				// Set only if all three steps finish. Any exception skips the remaining steps and
				// leads to the connection check below.
				populated = true;
			}
			catch(Exception e)
			{
			}
		}
		
		// Icons load whether or not the stored data loaded.
		IconLoader.loadIcons();
				
		this.repaint();
		this.statusText = "";
		
		try
		{
			Thread.sleep(1000);
		}
		catch(Exception e) {}
		
		// From here on, paint can show the Cancel button and keyPressed can reconnect.
		this.loaded = true;
		
		// With stored settings present, it connects and refreshes the messages. Otherwise it only
		// checks the connection.
		if(populated)
		{
			MailController.getInstance().markLoaded();
			
			this.statusText = Localizer.localize("Login");
			repaint();
	
			MailController.getInstance().connectWithSettings();
			MailController.getInstance().refreshMessages(true);
				
			this.loading = true;
		}
		else
		{
			MailController.getInstance().checkConnection();
			this.loading = true;
		}
	}

	public void paint(final Graphics g)
	{
		int h;
		int offset;
		
		// Loaded lazily; a failed load is retried on each paint, and the spinner is skipped until
		// one succeeds.
		if(this.spinner == null)
		{
			Image spinnerImage = null;

			try
			{
				spinnerImage = Image.createImage("/spinner-large.png");
			}
			catch(Exception e)
			{
				Log.warning("Cannot load image for Canvas.");
			}

			if(spinnerImage != null)
			{
				// The image is cut into 32x32 frames, which the timer steps through.
				this.spinner = new Sprite(spinnerImage, 32, 32);
			}
		}
		
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		final Font font = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

		g.setFont(font);

		h = font.getHeight();
		offset = 0;

		// The offset is a quarter of the height left after the text line and 128 px. Example:
		// height 208 and font height 16 give (208-16-128)/4 = 16, so the splash top is at 16, the
		// spinner top at 160 and the status text bottom at 144.
		if(getHeight() - h - 128 > 0)
		{
			offset = (getHeight() - h - 128) / 4;
		}

		if(this.splash == null)
		{
			try
			{
				this.splash = Image.createImage("/splashscreen.png");
			}
			catch(Exception e) {}
		}

		g.drawImage(
			this.splash,
			getWidth() / 2,
			offset,
			Graphics.TOP | Graphics.HCENTER);

		if(this.spinner != null)
		{
			this.spinner.setRefPixelPosition(
				(getWidth() / 2) - (32 / 2),
				getHeight() - offset - 32);
		}

		// On screens too short to leave spare space, the offset stays 0 and no status line is
		// drawn.
		if(offset != 0)
		{
			g.setColor(0xffffff);
			g.fillRect(
				0,
				getHeight() - 32 - (offset * 2) - h,
				getWidth(),
				h);

			g.setColor(0x000000);
			
			if(this.downloadedKb == 0)
			{
				if(this.statusText != null)
				{
					g.drawString(
						this.statusText,
						getWidth() / 2,
						getHeight() - 32 - (offset * 2),
						Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			else
			{
				this.textBuffer.setLength(0);
				this.textBuffer.append(Localizer.localize("Downloaded "));
				this.textBuffer.append(this.downloadedKb);
				this.textBuffer.append("K");

				g.drawString(
					this.textBuffer.toString(),
					getWidth() / 2,
					getHeight() - 32 - (offset * 2),
					Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		
		if(this.loading)
		{
			if(this.spinner != null)
			{
				this.spinner.paint(g);
			}
		}

		if(this.loaded)
		{
			if(this.cancelShown)
			{
				g.setColor(0xf3902a);
				
				// The button is sized to the padded label plus one line height and sits at the
				// bottom-right corner, with the bold label right-aligned inside it.
				int btnWidth = g.getFont().stringWidth(Localizer.localize(" Cancel "));
	
				g.fillRoundRect(
					getWidth() - btnWidth - h,
					getHeight() - h - 4,
					btnWidth + h + 4,
					h + 8,
					4,
					4);
				
				g.setColor(0xffffff);

				final Font font2 = Font.getFont(
					Font.FACE_SYSTEM,
					Font.STYLE_BOLD,
					Font.SIZE_SMALL);

				g.setFont(font2);
				
				h = font2.getHeight();
				
				g.drawString(
					Localizer.localize("Cancel"),
					getWidth() - 4,
					getHeight() - 2,
					Graphics.BOTTOM | Graphics.RIGHT);	
			}
		}
	}

	public void keyPressed(final int keyCode)
	{
		this.cancelShown = true;
		int gameAction = 0;

		try
		{
			// If the lookup throws, gameAction stays 0, which matches no direction, so mapKey uses
			// only its table or its default.
			gameAction = getGameAction(keyCode);
		}
		catch(Exception e)
		{
			Log.warning("Exception occured getting keyCode: " + e);
		}

		final int translatedKey = KeyMapper.mapKey(keyCode, gameAction);

		try
		{
			if(this.loaded)
			{
				// Several raw codes map to 37, for example -7, -22 and -4 (the last only with no
				// direction).
				if(translatedKey == 37)
				{
					MailController.getInstance().reconnect();
				}
			}
		}
		catch(Exception e) {}

		repaint();
	}
	
	public void run()
	{
		// Repaints as fast as possible, yielding between frames, for as long as running is true.
		while(this.running)
		{
			repaint();

			Thread.yield();
		}
	}
	
	private void startAnimation()
	{
		this.animating = true;
		// Each call makes a new Timer. The task first runs after 50 ms and then every 50 ms,
		// advancing the spinner frame and repainting.
		this.frameTimer = new Timer();
		this.frameTask = new TimerTask()
		{
			public void run()
			{
				if(spinner != null) spinner.nextFrame();
				frame++;
				repaint();
			}
		};

		this.frameTimer.schedule(this.frameTask, 50, 50);

		repaint();
	}

	private void stopAnimation()
	{
		this.animating = false;
		// Stopping the timer also hides the Cancel button until the next key press.
		this.frameTimer.cancel();
		this.cancelShown = false;
		repaint();
	}
}
