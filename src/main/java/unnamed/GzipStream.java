package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * An input stream that inflates the gzip data read from another stream.
 */
public final class GzipStream extends GZIPInputStream {

    public GzipStream(InputStream in) throws IOException {
        super(in);
    }
}
