/*
 * Sends form-encoded POST requests to the web service and hands back each answer fully buffered in
 * memory. encode percent-escapes single values for the form body. open optionally switches the URL
 * to https, retries failed tries, adds the size of each answer to MailController's byte count and
 * logs failures through Log. The shared evdera reference, set with setEvdera, only supplies the
 * User-Agent header, so requests made before it is set go out without one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import evdera.Evdera;

/**
 * Posts form data to the web service and reads its answers.
 */
public final class HttpUtil {
    /**
     * Uppercase hex digits for the %XX escapes; the high nibble of a byte picks the first digit
     * and the low nibble the second.
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Read by open on every try; while it is null no User-Agent header is added.
     */
    private static Evdera evdera = null;

    public static void setEvdera(Evdera evdera) {
        HttpUtil.evdera = evdera;
    }

    /**
     * Form-encodes a value (UTF-8); null is sent as an empty value.
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        byte[] bytes;
        try {
            // UTF-8 is tried first; UnsupportedEncodingException is an IOException, so the
            // fallback uses the platform's default encoding.
            bytes = value.getBytes("UTF-8");
        } catch (IOException e) {
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Example: "a b/é" becomes "a+b%2F%C3%A9". Letters, digits and -_.* pass unchanged,
            // the space turns into +, and every other byte is escaped, including each byte of a
            // multi-byte character.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                buf.append((char) b);
            } else if (b == ' ') {
                buf.append('+');
            } else {
                buf.append('%');
                buf.append(HEX.charAt(b >> 4));
                buf.append(HEX.charAt(b & 0x0F));
            }
        }
        return buf.toString();
    }

    /**
     * Posts postData to url and returns the answer, trying up to maxRetries
     * times; null when every try failed. An HTTP 500 answer is reported with
     * an unchecked exception whose toString() is HTTP_INTERNAL_ERROR.
     */
    public static InputStream open(String url, String postData, boolean secure, int maxRetries)
            throws IOException {
        if (secure && url.startsWith("http://")) {
            url = "https://" + url.substring(7);
        }
        byte[] data = postData.getBytes("UTF-8");

        // With maxRetries of zero or below, no try is made and null is returned.
        for (int i = 0; i < maxRetries; i++) {
            HttpConnection connection = null;
            try {
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                if (evdera != null) {
                    connection.setRequestProperty("User-Agent", evdera.getAppProperty("MIDlet-Name")
                            + "/" + evdera.getAppProperty("MIDlet-Version"));
                }
                OutputStream out = connection.openOutputStream();
                out.write(data);
                out.close();

                int status = connection.getResponseCode();
                // The RuntimeException is not an IOException, so the retry loop's catch does not
                // take it and open ends at once, after the finally block has closed the
                // connection.
                if (status == HttpConnection.HTTP_INTERNAL_ERROR) {
                    throw new RuntimeException("HTTP_INTERNAL_ERROR") {
                        public String toString() {
                            return getMessage();
                        }
                    };
                }
                // The whole answer is copied into memory, so the connection can be closed in
                // finally while the caller still reads the returned stream.
                if (status == HttpConnection.HTTP_OK) {
                    InputStream in = connection.openInputStream();
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;
                    try {
                        while ((count = in.read(buffer)) != -1) {
                            answer.write(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                    MailController.getInstance().addDownloadedBytes(answer.size());
                    return new ByteArrayInputStream(answer.toByteArray());
                }
                // Any other status is only logged, and the next try starts.
                Log.warning("HTTP " + status + " from " + url);
            } catch (IOException e) {
                Log.warning("HTTP try " + (i + 1) + " of " + url + ": " + e);
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return null;
    }
}
