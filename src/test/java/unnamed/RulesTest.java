/*
 * Checks the client's XML reading helpers, its HTTP helper, its contact record text form, its
 * stored records, its idle network worker and its key mapping, with fixed inputs and the exact
 * values each must give. The XML tests build a new pull parser over an in-memory UTF-8 string.
 * They then step through it with helper calls in the order an answer is read. The storage, network
 * and splash-screen tests call Handset.start() first, and then read and change static fields that
 * stay set from one test to the next.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

import evdera.Handset;

/**
 * The rules the jobs rest on: reading the web service's answers, the contact
 * records, the phone's stored records and its keys.
 */
public class RulesTest {

    /**
     * Encodes the text as UTF-8 and gives that same encoding to the parser, so non-ASCII
     * characters such as the é used later are read back unchanged.
     */
    private static PullParser parse(String xml) throws Exception {
        PullParser parser = new PullParser();
        parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        return parser;
    }

    @Test
    public void answersAreReadTagByTag() throws Exception {
        // The newline and space between tags, the &amp; entity and the empty unread element check
        // three things: whitespace between tags is skipped, entities are decoded, and an empty
        // element gives an empty string rather than null.
        PullParser parser = parse("<rsp stat=\"ok\">\n <email_service><id>3</id><name>A &amp; B</name><unread></unread>"
                + "</email_service></rsp>");
        // readAttribute works right after peekTag, so peekTag must leave the parser on the rsp
        // start tag. enterTag then moves inside email_service, so the pairs below come from its
        // children.
        assertTrue(XmlHelper.peekTag(parser, "rsp"));
        assertEquals("ok", XmlHelper.readAttribute(parser, "stat"));
        assertTrue(XmlHelper.enterTag(parser, "email_service"));
        assertArrayEquals(new String[] { "id", "3" }, XmlHelper.readNameValuePair(parser));
        assertArrayEquals(new String[] { "name", "A & B" }, XmlHelper.readNameValuePair(parser));
        assertArrayEquals(new String[] { "unread", "" }, XmlHelper.readNameValuePair(parser));
        // the end of the service ends its pairs
        assertNull(XmlHelper.readNameValuePair(parser));
        assertTrue(XmlHelper.isEndTag(parser, "email_service"));
        assertTrue(XmlHelper.skipEndTag(parser, "email_service"));
        // Once the end tag has been taken, findTag reports false at the end of input rather than
        // throwing.
        assertFalse(XmlHelper.findTag(parser, "email_service"));
    }

    @Test
    public void markStepsIntoTheTagFoundSoItsChildrenAreRead() throws Exception {
        PullParser parser = parse("<msgl> <msg><id>7</id><body enc=\"plain\">Hi</body></msg></msgl>");
        XmlHelper.enterTag(parser, "msgl");
        assertTrue(XmlHelper.findTag(parser, "msg"));
        // Marking right after findTag found msg is what lets the reads below treat msg's children
        // (id, body) as the current level.
        parser.mark();
        // findTag stops at another tag instead of passing it
        assertFalse(XmlHelper.findTag(parser, "body"));
        // The id pair can still be read after the failed findTag, so that failed search took
        // nothing from the input.
        assertArrayEquals(new String[] { "id", "7" }, XmlHelper.readNameValuePair(parser));
        assertTrue(XmlHelper.findTag(parser, "body"));
        assertEquals("plain", XmlHelper.readAttribute(parser, "enc"));
        // readTextContent takes the body text and leaves the parser at msg's end tag, as the next
        // assertion checks.
        assertEquals("Hi", XmlHelper.readTextContent(parser, "body"));
        assertTrue(XmlHelper.isEndTag(parser, "msg"));
    }

    @Test
    public void errorAnswersCarryTheirCode() throws Exception {
        PullParser parser = parse("<rsp stat=\"fail\"><err code=\"2\" msg=\"Unknown token\"/></rsp>");
        assertTrue(XmlHelper.peekTag(parser, "rsp"));
        assertEquals("fail", XmlHelper.readAttribute(parser, "stat"));
        // err is found inside rsp without a call to enterTag, and both attributes of the
        // self-closing element can be read.
        assertTrue(XmlHelper.peekTag(parser, "err"));
        assertEquals("2", XmlHelper.readAttribute(parser, "code"));
        assertEquals("Unknown token", XmlHelper.readAttribute(parser, "msg"));
        // no message detail: an empty text, the end of the answer reached
        assertEquals("", XmlHelper.readTextContent(parser, "message"));
    }

    @Test
    public void brokenAnswersAreReportedWithTheirPosition() throws Exception {
        // token is never closed, so the rsp end tag comes while token is still open.
        PullParser parser = parse("<rsp stat=\"ok\"><token>abc</rsp>");
        try {
            XmlHelper.skipEndTag(parser, "rsp");
            fail("a broken answer was read");
        } catch (PositionedException e) {
            // Only the prefix is checked: the whole input is on one line, so the line is 1 and the
            // column is left open.
            assertTrue(e.getMessage(), e.getMessage().contains("(position:1:"));
        }
        // also inside a tag's text, which is then not read as empty
        try {
            // An undefined entity inside the text must raise the positioned error, not give an
            // empty string.
            XmlHelper.readTextContent(parse("<rsp><token>a&bogus;</token></rsp>"), "token");
            fail("a broken text was read");
        } catch (PositionedException expected) {
        }
    }

    @Test
    public void failedRequestsAreToldApart() throws Exception {
        Handset.start();
        // an answer the web service failed to make
        try {
            // %zz is not a valid percent escape. The test expects the HTTP 500 answer to surface
            // as a RuntimeException whose toString is the status name.
            HttpUtil.open("http://server.example/login/test_connection/", "%zz", false, 1);
            fail("an HTTP 500 answer was read");
        } catch (RuntimeException e) {
            assertEquals("HTTP_INTERNAL_ERROR", e.toString());
        }
        // no answer at all, whatever the tries
        assertNull(HttpUtil.open("http://server.example/no/such/call", "", false, 2));
        // Worked example: the space becomes '+', '&' and '=' are percent-escaped, and é becomes
        // its two UTF-8 bytes, %C3%A9.
        assertEquals("a+b%26c%3D%C3%A9", HttpUtil.encode("a b&c=\u00e9"));
        assertEquals("", HttpUtil.encode(null));
    }

    @Test
    public void contactRecordsSurviveTheirTextForm() throws Exception {
        // A null field must read back as an empty string, as read.phone shows, and toString of the
        // original and the parsed record must still match.
        TabSeparatedRecord contact = new TabSeparatedRecord(42, "erin@example.com", null, "x@y.z", null, "n", "c", "k");
        contact.selected = true;
        TabSeparatedRecord read = TabSeparatedRecord.parse(contact.toString());
        assertEquals(contact.toString(), read.toString());
        assertEquals("erin@example.com", read.name);
        assertEquals("", read.phone);
        assertTrue(read.selected);
        try {
            // A record with too few tab-separated fields must throw rather than give a partial
            // record.
            TabSeparatedRecord.parse("1\tab");
            fail("a short record was read");
        } catch (Exception expected) {
        }
    }

    @Test
    public void storedRecordsAreReadBack() throws Exception {
        Handset.start();
        Storage.userName = "someone";
        // "pass;word".substring(5) is "word", and that is the value expected back after loading.
        Storage.userPassword = "pass;word".substring(5);
        Storage.userKey = null;
        Storage.saveUserInfo();
        // All three fields are overwritten after saving, so loadUserInfo must really restore the
        // stored values for the checks to pass.
        Storage.userName = Storage.userPassword = Storage.userKey = "changed";
        Storage.loadUserInfo();
        assertEquals("someone", Storage.userName);
        assertEquals("word", Storage.userPassword);
        assertEquals("changed", Storage.userKey); // a stored null key leaves the key alone

        Storage.savePrefs(new int[] { 1, 0, 2, 2, 3 });
        int[] prefs = Storage.loadPrefs();
        assertArrayEquals(new int[] { 1, 0, 2, 2, 3 }, prefs);
        MainCanvas canvas = Handset.app.get_mainCanvas();
        // applyPrefs sets fields on the canvas and applyTimingPrefs sets static MailController
        // fields, so both calls are needed before the checks that follow.
        Storage.applyPrefs(prefs, canvas);
        Storage.applyTimingPrefs(prefs);
        assertEquals(Font.SIZE_MEDIUM, canvas.fontSize);
        assertEquals(4, canvas.listType);
        assertEquals(5000, MailController.chunkSize);
        assertEquals(15, MailController.idleMinutes);
        assertEquals(100, MailController.pageSize);

        // Two services are saved in this order. The list model must show the first one first, and
        // after resetState the current service must be the first one saved, with its id, protocol,
        // address, count and highest id read back.
        Storage.saveServices(new Service[] { new Service(9, "Inbox", "pop", "me@example.com", 0, 12, 30, 0),
                new Service(4, "Sent", "sent", "me@example.com", 0, 2, 5, 0) });
        Storage.loadServices();
        assertEquals(2, Handset.app.get_serviceList().size());
        assertEquals("Inbox", Handset.app.get_serviceList().getString(0));
        MailController.getInstance().resetState();
        Service first = MailController.getInstance().getCurrentService();
        assertEquals(9, first.serviceId);
        assertEquals("pop", first.protocol);
        assertEquals("me@example.com", first.address);
        assertEquals(12, first.messageCount);
        assertEquals(30, first.hiId);
    }

    @Test
    public void cancelOnTheSplashScreenEndsTheIdleWorker() throws Exception {
        Handset.start();
        // Waits up to about ten seconds (100 tries of 100 ms) for the network queue status to
        // reach 0 before BACK is pressed.
        for (int i = 0; i < 100 && NetworkConnectivity.getInstance().getQueueStatus() != 0; i++) {
            Thread.sleep(100);
        }
        Handset.app.get_splashCanvas().keyPressed(Handset.BACK); // reconnects with a new worker
        // Allows up to five seconds for the replaced worker to stop; after that exactly one run
        // loop must be left.
        for (int i = 0; i < 50 && workers() > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, workers());
    }

    /**
     * Counts the threads whose stack holds NetworkConnectivity.run. The break counts each thread
     * once, even if run appears in several of its frames.
     */
    private static int workers() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(NetworkConnectivity.class.getName()) && frame.getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void keysMapToTheSuitesKeys() {
        // Soft keys, fire and clear are matched by key code when no direction is given. Digits map
        // to 0 to 9, and star and pound map to 32 and 31, whatever the game action, as the GAME_A
        // case shows.
        assertEquals(38, KeyMapper.mapKey(-6, 0)); // left soft key
        assertEquals(37, KeyMapper.mapKey(-7, 0)); // right soft key
        assertEquals(43, KeyMapper.mapKey(-5, Canvas.FIRE));
        assertEquals(42, KeyMapper.mapKey(-8, 0)); // clear
        assertEquals(0, KeyMapper.mapKey('0', Canvas.GAME_A));
        assertEquals(9, KeyMapper.mapKey('9', 0));
        assertEquals(32, KeyMapper.mapKey('*', 0));
        assertEquals(31, KeyMapper.mapKey('#', 0));
        // other keys by their game action
        assertEquals(33, KeyMapper.mapKey(-1, Canvas.UP));
        assertEquals(34, KeyMapper.mapKey(-2, Canvas.DOWN));
        assertEquals(35, KeyMapper.mapKey(-3, Canvas.LEFT));
        assertEquals(36, KeyMapper.mapKey(-4, Canvas.RIGHT));
        // soft keys that also report a direction keep the direction
        assertEquals(34, KeyMapper.mapKey(-6, Canvas.DOWN));
        assertEquals(36, KeyMapper.mapKey(-5, Canvas.RIGHT));
        // unknown keys
        assertEquals(37, KeyMapper.mapKey(-4, 0));
        assertEquals(38, KeyMapper.mapKey(-1, 0));
        assertEquals(43, KeyMapper.mapKey(-99, 0));
    }
}
