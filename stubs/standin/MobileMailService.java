/*
 * Stand-in for the Mobile Mail web service (and for the remote POP/IMAP/webmail servers and
 * www.tinyline.com), used for running and testing the suite on this machine.
 *
 * Run from the repository root:  java stubs/standin/MobileMailService.java [port] [dataDir] [--trial-days N]
 * It listens on 127.0.0.1 only and is meant to be used as the emulator's HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): host server.example is the mail service,
 * host www.tinyline.com serves files from dataDir/www.tinyline.com (*.svgz = the *.svg gzipped).
 * Remote mailboxes are read from dataDir/remote/<login>/<folder>/*.txt; all other state is in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

public class MobileMailService {

    /** Read-only snapshot of a stored message (time in epoch seconds), for tests. */
    public record MessageInfo(int id, long time, String from, String to, String cc, String subject, String body,
            boolean seen, boolean replied, boolean forwarded, List<String> attachments) {}

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final long DAY_MS = 86_400_000L;
    private static final Set<String> PUBLIC_CALLS = Set.of("login/test_connection", "signup/create",
            "login/do_login", "login/do_forgot_password", "signup/imap_folders");
    private static final Set<String> ID_CALLS = Set.of("email_service/update", "email_service/destroy",
            "email_service/position_first", "email_message/list", "email_message/show", "compose/send_message",
            "image/show");
    private static final Set<String> OTHER_CALLS = Set.of("user/do_password_change", "user/set_signature",
            "user/payment_info", "service/list", "email_service/create", "contact/list", "contact/create_list");

    @SuppressWarnings("serial")
    private static final class Fail extends Exception {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private record Reply(int status, String type, byte[] body) {}

    private static final class Account {
        String login, password, email, phone, signature = "";
        long signedUp;
        boolean paid;
        final List<Mailbox> boxes = new ArrayList<>();
        final List<String[]> contacts = new ArrayList<>(); // {id, email, name}
    }

    private static final class Mailbox {
        final int id;
        Map<String, String> cfg; // the email_service[...] settings: name, email_address, protocol, login, ...
        final List<Msg> msgs = new ArrayList<>();
        final Set<String> taken = new HashSet<>(); // remote files already taken into this mailbox
        Mailbox(int id, Map<String, String> cfg) { this.id = id; this.cfg = cfg; }
        String get(String key) { return cfg.getOrDefault(key, ""); }
        boolean isSent() { return "sent".equals(get("protocol")); }
    }

    private static final class Msg {
        int id;
        long time; // epoch seconds
        String from = "", to = "", cc = "", subject = "", body = "";
        boolean seen, replied, forwarded;
        final List<Att> atts = new ArrayList<>();
    }

    private record Att(int id, String name, byte[] data) {}

    private final File dataDir;
    private final int trialDays;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<Map<String, String>> payments = new ArrayList<>();
    private final List<String> forgotRequests = new ArrayList<>();
    private final List<String> resetNotices = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextMailboxId = 1, nextMessageId = 1, nextAttachmentId = 1, nextContactId = 1;
    private HttpServer server;

    public MobileMailService(File dataDir, int trialDays) {
        this.dataDir = dataDir;
        this.trialDays = Math.min(trialDays, 30); // the trial may be shortened, never lengthened
    }

    public static void main(String[] args) throws Exception {
        int port = 8088, trial = 30;
        String data = "stubs/data";
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--trial-days") && i + 1 < args.length) trial = Integer.parseInt(args[++i]);
            else rest.add(args[i]);
        }
        if (rest.size() > 0) port = Integer.parseInt(rest.get(0));
        if (rest.size() > 1) data = rest.get(1);
        System.setProperty("java.awt.headless", "true");
        MobileMailService service = new MobileMailService(new File(data), trial);
        service.start(port);
        System.out.println("Mobile Mail stand-in listening on 127.0.0.1:" + service.port()
                + " (use it as HTTP proxy; data " + new File(data).getAbsolutePath() + ", trial " + service.trialDays + " days)");
    }

    // ---- lifecycle and test hooks ----

    public synchronized void start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        HttpServer s;
        synchronized (this) { s = server; server = null; }
        if (s != null) s.stop(0);
    }

    public synchronized int port() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    /** Moves the account's sign-up time back so that its trial is over. */
    public synchronized void endTrial(String login) {
        account(login).signedUp = System.currentTimeMillis() - (trialDays + 1L) * DAY_MS;
    }

    public synchronized void markPaid(String login) { account(login).paid = true; }

    public synchronized boolean accountExists(String login) { return accounts.containsKey(login); }

    /** Payment infos received, in order; each map holds login, pay_type and phone or cc_num/cc_exp/cc_name. */
    public synchronized List<Map<String, String>> paymentInfos() {
        return payments.stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    /** Email addresses of all forgot-password requests, in order. */
    public synchronized List<String> forgotPasswordRequests() { return new ArrayList<>(forgotRequests); }

    /** Logins for which a password reset notice was issued, in order. */
    public synchronized List<String> passwordResetNotices() { return new ArrayList<>(resetNotices); }

    public synchronized String signature(String login) { return account(login).signature; }

    /** Contact email addresses of the account, in the order added. */
    public synchronized List<String> contacts(String login) {
        return account(login).contacts.stream().map(c -> c[1]).collect(Collectors.toList());
    }

    /** Mailbox names of the account in list order (Sent last). */
    public synchronized List<String> mailboxNames(String login) {
        return account(login).boxes.stream().map(b -> b.get("name")).collect(Collectors.toList());
    }

    /** Messages of the account's first mailbox with that name, newest first. */
    public synchronized List<MessageInfo> messages(String login, String mailboxName) {
        Mailbox b = account(login).boxes.stream().filter(x -> x.get("name").equals(mailboxName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no mailbox " + mailboxName + " for " + login));
        return newestFirst(b.msgs).stream().map(m -> new MessageInfo(m.id, m.time, m.from, m.to, m.cc, m.subject,
                m.body, m.seen, m.replied, m.forwarded, m.atts.stream().map(Att::name).collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    private Account account(String login) {
        Account a = accounts.get(login);
        if (a == null) throw new IllegalArgumentException("no account " + login);
        return a;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            synchronized (this) { r = dispatch(ex); }
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "Internal error: " + e);
        }
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            OutputStream out = ex.getResponseBody();
            out.write(r.body());
        }
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d*$", "").toLowerCase(Locale.ROOT);
        byte[] raw = ex.getRequestBody().readAllBytes();
        String method = ex.getRequestMethod();
        if (host.equals("www.tinyline.com"))
            return method.equals("GET") ? tinyline(uri.getPath()) : text(405, "Method not allowed");
        if (!host.equals("server.example")) return text(404, "Unknown host " + host);

        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "");
        String[] seg = path.split("/");
        String label = path;
        int id = -1;
        if (seg.length == 3 && seg[2].matches("\\d{1,9}")) {
            label = seg[0] + "/" + seg[1];
            id = Integer.parseInt(seg[2]);
        }
        boolean known = id >= 0 ? ID_CALLS.contains(label) : PUBLIC_CALLS.contains(label) || OTHER_CALLS.contains(label);
        if (!known) return text(404, "Not found: /" + path);
        if (!method.equals("POST")) return text(405, "Method not allowed");

        Map<String, String> p = new HashMap<>();
        form(uri.getRawQuery(), p);
        form(new String(raw, StandardCharsets.UTF_8), p);
        try {
            Account a = null;
            if (!PUBLIC_CALLS.contains(label)) {
                a = tokens.get(s(p, "auth_token"));
                if (a == null) throw new Fail(2, "Unknown authentication token, please log in again.");
                if (!label.equals("user/payment_info") && !a.paid
                        && System.currentTimeMillis() - a.signedUp >= trialDays * DAY_MS)
                    throw new Fail(5, "Your free trial has ended. Please choose how you want to pay.");
            }
            if (label.equals("image/show")) return image(a, id, s(p, "size"));
            String inner = call(label, id, p, a);
            return xml(inner.isEmpty() ? "<rsp stat=\"ok\"/>" : "<rsp stat=\"ok\">" + inner + "</rsp>");
        } catch (Fail f) {
            return xml("<rsp stat=\"fail\"><err code=\"" + f.code + "\" msg=\"" + x(f.getMessage()) + "\"/></rsp>");
        }
    }

    private static Reply xml(String s) {
        return new Reply(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void form(String data, Map<String, String> p) {
        if (data == null || data.isEmpty()) return;
        for (String pair : data.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String s(Map<String, String> p, String key) { return p.getOrDefault(key, ""); }

    private static int n(Map<String, String> p, String key, int dflt) {
        String v = s(p, key).trim();
        return v.isEmpty() ? dflt : Integer.parseInt(v); // a malformed number -> HTTP 500
    }

    private static boolean flag(Map<String, String> p, String key, boolean dflt) {
        String v = s(p, key).trim();
        return v.isEmpty() ? dflt : v.equalsIgnoreCase("true") || v.equals("1");
    }

    /** XML-escapes text and drops characters XML 1.0 cannot carry. */
    private static String x(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                default -> { if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') b.append(c); }
            }
        }
        return b.toString();
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + x(String.valueOf(value)) + "</" + name + ">";
    }

    // ---- www.tinyline.com ----

    private Reply tinyline(String path) throws IOException {
        Path base = new File(dataDir, "www.tinyline.com").toPath().toAbsolutePath().normalize();
        String rel = path == null ? "" : path.replaceFirst("^/+", "");
        boolean gz = rel.endsWith(".svgz");
        Path f = base.resolve(gz ? rel.substring(0, rel.length() - 1) : rel).normalize();
        if (!f.startsWith(base) || !Files.isRegularFile(f)) return text(404, "Not found: " + path);
        byte[] data = Files.readAllBytes(f);
        if (gz) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(bo)) { z.write(data); }
            data = bo.toByteArray();
        }
        return new Reply(200, rel.endsWith(".svg") || gz ? "image/svg+xml" : "application/octet-stream", data);
    }

    // ---- the mail service calls ----

    private String call(String label, int id, Map<String, String> p, Account a) throws Fail, IOException {
        switch (label) {
            case "login/test_connection":
                return "";
            case "signup/create": {
                String login = s(p, "user[login]"), password = s(p, "user[password]");
                if (login.isBlank() || password.isEmpty())
                    throw new Fail(9, "Please enter a login name and a password.");
                if (accounts.containsKey(login)) throw new Fail(10, "The login name " + login + " is already taken.");
                Account n = new Account();
                n.login = login;
                n.password = password;
                n.email = s(p, "user[registration_email]");
                n.phone = s(p, "user[phone_number]");
                n.signedUp = System.currentTimeMillis();
                n.boxes.add(new Mailbox(nextMailboxId++,
                        new HashMap<>(Map.of("name", "Sent", "email_address", n.email, "protocol", "sent"))));
                accounts.put(login, n);
                return "";
            }
            case "login/do_login": {
                Account u = accounts.get(s(p, "user_login"));
                if (u == null || !u.password.equals(s(p, "user_password")))
                    throw new Fail(1, "The login name or password is incorrect.");
                byte[] t = new byte[16];
                random.nextBytes(t);
                StringBuilder token = new StringBuilder();
                for (byte b : t) token.append(String.format("%02x", b));
                tokens.put(token.toString(), u);
                return tag("token", token) + "<services>" + services(u) + "</services>";
            }
            case "login/do_forgot_password": {
                String email = s(p, "email_address").trim();
                forgotRequests.add(email);
                for (Account u : accounts.values())
                    if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) resetNotices.add(u.login);
                return "";
            }
            case "user/do_password_change":
                if (!a.password.equals(s(p, "user_password"))) throw new Fail(11, "The old password is not correct.");
                if (s(p, "new_password").isEmpty()) throw new Fail(9, "Please enter a new password.");
                a.password = s(p, "new_password");
                return "";
            case "user/set_signature":
                a.signature = s(p, "signature");
                return "";
            case "user/payment_info": {
                String type = s(p, "pay_type");
                List<String> keys = type.equals("sms") ? List.of("phone")
                        : type.equals("cc") ? List.of("cc_num", "cc_exp", "cc_name") : null;
                if (keys == null) throw new Fail(16, "Unknown payment type.");
                Map<String, String> rec = new LinkedHashMap<>(Map.of("login", a.login));
                rec.put("pay_type", type);
                for (String k : keys) {
                    if (s(p, k).isBlank()) throw new Fail(16, "Please fill in all payment details.");
                    rec.put(k, s(p, k));
                }
                payments.add(rec);
                return "";
            }
            case "service/list":
                return services(a);
            case "email_service/create": {
                Map<String, String> cfg = serviceSettings(p);
                a.boxes.add(a.boxes.size() - 1, new Mailbox(nextMailboxId++, cfg));
                return "";
            }
            case "email_service/update":
                editable(a, id).cfg = serviceSettings(p);
                return "";
            case "email_service/destroy":
                a.boxes.remove(editable(a, id));
                return "";
            case "email_service/position_first": {
                Mailbox b = editable(a, id);
                a.boxes.remove(b);
                a.boxes.add(0, b);
                return "";
            }
            case "signup/imap_folders": {
                File root = remoteRoot(s(p, "login"), false);
                if (root == null) throw new Fail(12, "IMAP login failed for " + s(p, "login") + ".");
                File[] dirs = root.listFiles(File::isDirectory);
                List<String> names = Arrays.stream(dirs == null ? new File[0] : dirs).map(File::getName)
                        .sorted(Comparator.comparing((String d) -> !d.equals("INBOX")).thenComparing(d -> d))
                        .collect(Collectors.toList());
                return "<imap_folders>" + names.stream().map(d -> tag("name", d)).collect(Collectors.joining())
                        + "</imap_folders>";
            }
            case "email_message/list":
                return listMessages(a, id, p);
            case "email_message/show": {
                Msg m = findMessage(a, id);
                if (m == null) throw new Fail(14, "This message no longer exists.");
                m.seen = true;
                return "<msgl>" + msgXml(m, n(p, "message_offset", 0), n(p, "message_length", -1)) + "</msgl>";
            }
            case "compose/send_message":
                send(a, id, p);
                return "";
            case "contact/list": {
                StringBuilder b = new StringBuilder("<contacts>");
                for (String[] c : a.contacts)
                    b.append("<contact>").append(tag("id", c[0])).append(tag("email", c[1]))
                            .append(tag("name", c[2])).append("</contact>");
                return b.append("</contacts>").toString();
            }
            case "contact/create_list":
                for (String entry : s(p, "contact_list").split(",")) {
                    String[] na = nameAndAddress(entry);
                    if (!na[1].isEmpty() && a.contacts.stream().noneMatch(c -> c[1].equalsIgnoreCase(na[1])))
                        a.contacts.add(new String[] {String.valueOf(nextContactId++), na[1], na[0]});
                }
                return "";
            default:
                throw new IllegalStateException("unrouted " + label);
        }
    }

    private String services(Account a) {
        return "<email_services>" + a.boxes.stream().map(b -> boxXml(b, b.msgs.size())).collect(Collectors.joining())
                + "</email_services>";
    }

    private static String boxXml(Mailbox b, int count) {
        long unread = b.msgs.stream().filter(m -> !m.seen).count();
        int hi = b.msgs.stream().mapToInt(m -> m.id).max().orElse(0);
        return "<email_service>" + tag("id", b.id) + tag("name", b.get("name")) + tag("address", b.get("email_address"))
                + tag("protocol", b.get("protocol")) + tag("unread", unread) + tag("count", count) + tag("hi_id", hi)
                + tag("los", 0) + "</email_service>";
    }

    private static Map<String, String> serviceSettings(Map<String, String> p) throws Fail {
        Map<String, String> cfg = new HashMap<>();
        p.forEach((k, v) -> { if (k.startsWith("email_service[") && k.endsWith("]")) cfg.put(k.substring(14, k.length() - 1), v); });
        String protocol = cfg.getOrDefault("protocol", "");
        if (cfg.getOrDefault("email_address", "").isBlank() || cfg.getOrDefault("login", "").isBlank())
            throw new Fail(13, "Please enter the email address and the login of the mailbox.");
        if (!Set.of("pop", "imap", "webmail").contains(protocol))
            throw new Fail(13, "Please choose the mailbox type (POP, IMAP or webmail).");
        if (cfg.getOrDefault("name", "").isBlank()) cfg.put("name", cfg.get("email_address"));
        return cfg;
    }

    private static Mailbox findBox(Account a, int id) {
        return a.boxes.stream().filter(b -> b.id == id).findFirst().orElse(null);
    }

    private static Mailbox editable(Account a, int id) throws Fail {
        Mailbox b = findBox(a, id);
        if (b == null) throw new Fail(7, "This mailbox does not exist.");
        if (b.isSent()) throw new Fail(8, "The Sent folder cannot be changed, moved or deleted.");
        return b;
    }

    private static Msg findMessage(Account a, int id) {
        for (Mailbox b : a.boxes)
            for (Msg m : b.msgs) if (m.id == id) return m;
        return null;
    }

    private static List<Msg> newestFirst(List<Msg> msgs) {
        List<Msg> l = new ArrayList<>(msgs);
        l.sort(Comparator.comparingLong((Msg m) -> m.time).thenComparingInt(m -> m.id).reversed());
        return l;
    }

    private String listMessages(Account a, int id, Map<String, String> p) throws Fail, IOException {
        Mailbox b = findBox(a, id);
        if (b == null) throw new Fail(76, "This mailbox no longer exists. Please open the inbox.");
        Set<Integer> deleted = new HashSet<>();
        for (String d : s(p, "deleted_ids").split(",")) if (!d.isBlank()) deleted.add(Integer.parseInt(d.trim()));
        b.msgs.removeIf(m -> deleted.contains(m.id));
        if (flag(p, "do_fetch", false)) fetch(b);
        String[][] filters = {{s(p, "search_from"), "from"}, {s(p, "search_to"), "to"}, {s(p, "search_cc"), "cc"},
                {s(p, "search_subj"), "subject"}};
        List<Msg> match = new ArrayList<>();
        for (Msg m : newestFirst(b.msgs)) {
            boolean ok = true;
            for (String[] f : filters) {
                String field = switch (f[1]) { case "from" -> m.from; case "to" -> m.to; case "cc" -> m.cc; default -> m.subject; };
                ok &= f[0].isEmpty() || field.toLowerCase(Locale.ROOT).contains(f[0].toLowerCase(Locale.ROOT));
            }
            if (ok) match.add(m);
        }
        int minId = n(p, "minimum_id", 0), max = n(p, "max_messages", 0), page = Math.max(1, n(p, "page", 1));
        int length = flag(p, "with_bodies", true) ? n(p, "message_length", -1) : 0;
        List<Msg> shown = match.stream().filter(m -> m.id >= minId).collect(Collectors.toList());
        if (max > 0) {
            long from = (long) (page - 1) * max;
            shown = from >= shown.size() ? List.of() : shown.subList((int) from, (int) Math.min(shown.size(), from + max));
        }
        StringBuilder out = new StringBuilder(boxXml(b, match.size())).append("<msgl>");
        for (Msg m : shown) out.append(msgXml(m, 0, length));
        return out.append("</msgl>").toString();
    }

    private static String msgXml(Msg m, int offset, int length) {
        int off = Math.max(0, Math.min(offset, m.body.length()));
        int end = length < 0 ? m.body.length() : (int) Math.min(m.body.length(), (long) off + length);
        if (end > off && Character.isHighSurrogate(m.body.charAt(end - 1))) end--;
        String chunk = m.body.substring(off, end);
        boolean img = m.atts.stream().anyMatch(t -> t.name().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|bmp)"));
        StringBuilder b = new StringBuilder("<msg>").append(tag("id", m.id)).append(tag("time", m.time))
                .append(tag("date", DATE.format(LocalDateTime.ofEpochSecond(m.time, 0, ZoneOffset.UTC))))
                .append(tag("sub", m.subject)).append(tag("from", m.from)).append(tag("to", m.to))
                .append(tag("fwd", m.forwarded)).append(tag("rply", m.replied)).append(tag("seen", m.seen))
                .append(tag("img", img)).append(tag("att", !m.atts.isEmpty())).append(tag("size", m.body.length()))
                .append(tag("shown", chunk.length())).append(tag("offs", off))
                .append("<body enc=\"plain\">").append(x(chunk)).append("</body>");
        if (!m.atts.isEmpty()) {
            b.append("<attachments>");
            for (Att t : m.atts)
                b.append("<attachment>").append(tag("id", t.id())).append(tag("name", t.name())).append("</attachment>");
            b.append("</attachments>");
        }
        return b.append("</msg>").toString();
    }

    // ---- the stand-in remote servers ----

    private static boolean safeName(String s) {
        return !s.isEmpty() && !s.equals(".") && !s.equals("..") && !s.contains("/") && !s.contains("\\");
    }

    /** remote/<login>; for webmail an address whose directory is missing falls back to its part before '@'. */
    private File remoteRoot(String login, boolean webmail) {
        File f = new File(dataDir, "remote/" + login);
        if (safeName(login) && f.isDirectory()) return f;
        if (webmail && login.indexOf('@') > 0) return remoteRoot(login.substring(0, login.indexOf('@')), false);
        return null;
    }

    private void fetch(Mailbox b) throws Fail, IOException {
        File root = remoteRoot(b.get("login"), b.get("protocol").equals("webmail"));
        String folder = b.get("default_folder").isBlank() ? "INBOX" : b.get("default_folder");
        if (root == null || !safeName(folder)) return;
        File[] files = new File(root, folder).listFiles(f -> f.isFile() && f.getName().endsWith(".txt"));
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            String key = root.getName() + "/" + folder + "/" + f.getName();
            if (b.taken.contains(key)) continue;
            b.msgs.add(readRemote(f));
            b.taken.add(key);
        }
    }

    private Msg readRemote(File f) throws Fail, IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        Msg m = new Msg();
        m.id = nextMessageId++;
        m.time = System.currentTimeMillis() / 1000;
        int i = 0;
        for (; i < lines.size() && !lines.get(i).isBlank(); i++) {
            String line = lines.get(i);
            int colon = line.indexOf(':');
            if (colon < 0) throw new Fail(15, "The remote server sent an unreadable message (" + f.getName() + ").");
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT), v = line.substring(colon + 1).trim();
            switch (key) {
                case "from" -> m.from = v;
                case "to" -> m.to = v;
                case "cc" -> m.cc = v;
                case "subject" -> m.subject = v;
                case "date" -> {
                    try {
                        m.time = LocalDateTime.parse(v, DATE).toEpochSecond(ZoneOffset.UTC);
                    } catch (DateTimeParseException e) {
                        throw new Fail(15, "The remote server sent a message with a bad date (" + f.getName() + ").");
                    }
                }
                case "attachment" -> {
                    File af = new File(f.getParentFile(), v);
                    if (!safeName(v) || !af.isFile())
                        throw new Fail(15, "The remote server lost the attachment " + v + " (" + f.getName() + ").");
                    m.atts.add(new Att(nextAttachmentId++, v, Files.readAllBytes(af.toPath())));
                }
                default -> { }
            }
        }
        m.body = String.join("\n", lines.subList(Math.min(i + 1, lines.size()), lines.size()));
        return m;
    }

    // ---- sending ----

    /** Splits "Name <addr>" (or a bare address) into {name, lower-case address}. */
    private static String[] nameAndAddress(String entry) {
        String e = entry.trim(), name = "";
        int lt = e.indexOf('<'), gt = e.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            name = e.substring(0, lt).trim().replaceAll("^\"|\"$", "");
            e = e.substring(lt + 1, gt).trim();
        }
        return new String[] {name, e.toLowerCase(Locale.ROOT)};
    }

    private Msg newMessage(String from, String to, String cc, String subject, String body, boolean seen) {
        Msg m = new Msg();
        m.id = nextMessageId++;
        m.time = System.currentTimeMillis() / 1000;
        m.from = from;
        m.to = to;
        m.cc = cc;
        m.subject = subject;
        m.body = body;
        m.seen = seen;
        return m;
    }

    private void send(Account a, int id, Map<String, String> p) throws Fail {
        Mailbox from = findBox(a, id);
        if (from == null) throw new Fail(7, "This mailbox does not exist.");
        String to = s(p, "msg_to"), cc = s(p, "msg_cc"), subject = s(p, "msg_subject"), body = s(p, "msg_body");
        Set<String> rcpt = new HashSet<>();
        for (String r : (to + "," + cc).split("[,;]")) if (!nameAndAddress(r)[1].isEmpty()) rcpt.add(nameAndAddress(r)[1]);
        if (rcpt.isEmpty()) throw new Fail(17, "Please enter at least one recipient.");
        Msg reply = s(p, "reply").isBlank() ? null : findMessage(a, Integer.parseInt(s(p, "reply").trim()));
        Msg fwd = s(p, "fwd").isBlank() ? null : findMessage(a, Integer.parseInt(s(p, "fwd").trim()));
        if ((reply == null && !s(p, "reply").isBlank()) || (fwd == null && !s(p, "fwd").isBlank()))
            throw new Fail(14, "The original message no longer exists.");
        if (!a.signature.isEmpty()) body += (body.isEmpty() || body.endsWith("\n") ? "" : "\n") + "-- \n" + a.signature;
        if (fwd != null) {
            body += "\n\n---------- Forwarded message ----------\nFrom: " + fwd.from + "\nDate: "
                    + DATE.format(LocalDateTime.ofEpochSecond(fwd.time, 0, ZoneOffset.UTC)) + "\nSubject: "
                    + fwd.subject + "\n\n" + fwd.body;
            fwd.forwarded = true;
        }
        if (reply != null) reply.replied = true;
        String sender = from.get("email_address");
        a.boxes.get(a.boxes.size() - 1).msgs.add(newMessage(sender, to, cc, subject, body, true));
        for (Account u : accounts.values())
            for (Mailbox b : u.boxes)
                if (!b.isSent() && rcpt.contains(b.get("email_address").trim().toLowerCase(Locale.ROOT)))
                    b.msgs.add(newMessage(sender, to, cc, subject, body, false));
    }

    // ---- images ----

    private Reply image(Account a, int id, String size) throws IOException {
        Att att = null;
        for (Mailbox b : a.boxes)
            for (Msg m : b.msgs)
                for (Att t : m.atts) if (t.id() == id) att = t;
        BufferedImage src = att == null ? null : ImageIO.read(new ByteArrayInputStream(att.data()));
        if (src == null) return text(404, "No such image");
        int w = src.getWidth(), h = src.getHeight(), maxW = w, maxH = h;
        if (!size.isBlank()) {
            String[] wh = size.trim().toLowerCase(Locale.ROOT).split("x");
            if (wh.length != 2) throw new IllegalArgumentException("bad size " + size);
            maxW = Integer.parseInt(wh[0].trim());
            maxH = Integer.parseInt(wh[1].trim());
            if (maxW <= 0 || maxH <= 0) throw new IllegalArgumentException("bad size " + size);
        }
        double f = Math.min(1.0, Math.min((double) maxW / w, (double) maxH / h));
        int nw = Math.max(1, Math.min(maxW, (int) Math.round(w * f))), nh = Math.max(1, Math.min(maxH, (int) Math.round(h * f)));
        BufferedImage dst = new BufferedImage(nw, nh,
                src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }
}
