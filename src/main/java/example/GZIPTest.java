/*
 * Times how long it takes to fetch and read the same SVG document, once plain and once
 * gzip-compressed, and prints each elapsed time to standard output. The constructor shows a form
 * holding a progress gauge. startApp starts a worker thread so the network reads run outside the
 * lifecycle callback. run downloads the plain and then the compressed URL, fills the gauge and
 * ends the MIDlet.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

public class GZIPTest extends MIDlet implements Runnable {
    public String urlSvg = "http://www.tinyline.com/demo/svg/roadmap.svg";
    public String urlSvgz = "http://www.tinyline.com/demo/svg/roadmap.svgz";
    /**
     * Non-interactive gauge with a range of 0 to 10; run sets it to 2 before downloading and to 10
     * when finished.
     */
    public Gauge progressGauge = new Gauge("Progress", false, 10, 0);
    public Form progressForm = new Form("Progress");
    
    public GZIPTest() {
        progressForm.append(progressGauge);
        Display.getDisplay(this).setCurrent(progressForm);
    }

    public void startApp() {
        new Thread(this).start();
    }
    
    public void run() {

        try {
            progressGauge.setLabel("Get using ContentConnection");
            progressGauge.setValue(2);
            download(urlSvg);
            download(urlSvgz);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        
        // Reached even when a download throws, because the catch only prints the exception, so the
        // MIDlet always ends.
        progressGauge.setValue(10);
        notifyDestroyed();
     }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Wraps the stream in a GZIPInputStream when the URL ends with "svgz", so the timing includes
     * decompression. Only the read loop is timed, so opening the connection is not counted. The
     * finally block closes the stream before the connection, whether or not reading failed.
     */
    public static void download(String url) throws IOException {
        ContentConnection connection = null;
        InputStream inputStream = null;
        byte[] buffer = new byte[512];
        long time1;
        long time2;
        try {
            connection = (ContentConnection)Connector.open(url);
            inputStream = connection.openInputStream();
            if (url.endsWith("svgz")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            time1 = System.currentTimeMillis();
            // read the whole stream to measure the transfer time
            while (inputStream.read(buffer) >= 0) {
            }
            time2 = System.currentTimeMillis();
            System.out.println(url + " elapsed time: "  + (time2-time1));
        } finally {
            if (inputStream != null)
                inputStream.close();
            if (connection != null)
                connection.close();
        }
        
    }
    
}
