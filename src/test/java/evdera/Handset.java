package evdera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import standin.MobileMailService;

/**
 * The suite as MicroEmulator runs it without a window, against the stand-in
 * web service (on a copy of stubs/data, so that tests can add mail to the
 * remote folders). One per test run: the phone keeps its state.
 */
public final class Handset {
    /**
     * STAR, POUND and ZERO are the MIDP key codes of '*', '#' and '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7,
            STAR = 42, POUND = 35, ZERO = 48;
    public static final Path DATA = Path.of("target/standin-data");

    public static MobileMailService service;
    public static Evdera app;

    public static synchronized Evdera start() throws Exception {
        // Only the first call sets up the data and the emulator. Later calls return the same
        // running app.
        if (app == null) {
            if (Files.exists(DATA)) {
                try (Stream<Path> old = Files.walk(DATA)) {
                    // Reverse order deletes files before the directories holding them; File.delete
                    // leaves non-empty directories in place.
                    old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
                // Files.walk gives a directory before its contents, so each directory exists
                // before its files are copied.
                for (Path from : (Iterable<Path>) files::iterator) {
                    Path to = DATA.resolve(Path.of("stubs/data").relativize(from));
                    if (Files.isDirectory(from)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            service = new MobileMailService(DATA.toFile(), 30);
            service.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            // The port actually used is read back from the running service. These JDK proxy
            // settings must be set before the emulator starts.
            System.setProperty("http.proxyPort", Integer.toString(service.port()));
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/evdera.jad",
                    "evdera.Evdera" });
            // Read right after Headless.main, which has then started the MIDlet.
            app = (Evdera) MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    public static Displayable current() {
        return app.getDisplay().getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /** Chooses a command of the current screen, as its soft key does. */
    public static void choose(Command command) {
        display().commandAction(command, current());
    }

    /** Chooses the command of the current screen labelled so. */
    public static void choose(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                choose(command);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    /** Presses keys on the canvas or list shown. */
    public static void keys(int... keyCodes) throws Exception {
        // Reached by reflection because it is not public.
        java.lang.reflect.Method press = Displayable.class.getDeclaredMethod("keyPressed", int.class);
        press.setAccessible(true);
        for (int keyCode : keyCodes) {
            Displayable canvas = current();
            press.invoke(canvas, keyCode);
            // Painting finishes before the next key, as a real key loop would allow.
            if (canvas instanceof Canvas) {
                ((Canvas) canvas).serviceRepaints();
            }
        }
    }

    /** Chooses entry i of the menu shown. */
    public static void entry(int i) throws Exception {
        // Counts from the entry that is focused, which must be the first.
        for (int k = 0; k < i; k++) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    /** Waits until the screen is shown; returns what is shown then. */
    public static Displayable await(Displayable screen) throws InterruptedException {
        // Waits at most 300 × 100 ms = 30 s. It returns whatever is shown then, so the caller must
        // check it.
        for (int i = 0; i < 300 && current() != screen; i++) {
            Thread.sleep(100);
        }
        return current();
    }

    /** Waits until an alert is shown and returns it. */
    public static Alert awaitAlert() throws InterruptedException {
        for (int i = 0; i < 300 && !(current() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        // null when no alert came within 30 s.
        return current() instanceof Alert ? (Alert) current() : null;
    }

    /** Waits until an alert saying text is shown. */
    public static Alert awaitAlert(String text) throws InterruptedException {
        for (int i = 0; i < 300 && !(current() instanceof Alert && text.equals(((Alert) current()).getString())); i++) {
            Thread.sleep(100);
        }
        // After a timeout this returns any alert shown, even one with other text.
        return awaitAlert();
    }

    public static void dismiss() {
        choose(Alert.DISMISS_COMMAND);
    }

    /** Answers the question shown. */
    public static void answer(boolean yes) throws Exception {
        // Goes on to choose the answer even if no alert appeared.
        awaitAlert();
        choose(yes ? app.get_alertYes() : app.get_alertNo());
    }

    /** Puts a message file into a folder of the remote stand-in servers. */
    public static void remoteMail(String login, String folder, String name, String text) throws IOException {
        Path dir = DATA.resolve("remote").resolve(login).resolve(folder);
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(name), text);
    }

}
