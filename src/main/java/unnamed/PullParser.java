package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML pull parser the answers of the web service are read with. kXML 2
 * does the parsing; its errors are reported as PositionedException. Event
 * numbers are XmlPull's: 0 start of document, 1 end of document, 2 start tag,
 * 3 end tag, 4 text.
 */
public final class PullParser {
    /**
     * Each PullParser has its own kXML parser and input.
     */
    private final KXmlParser parser = new KXmlParser();

    public final void setInput(InputStream stream, String encoding) throws PositionedException {
        try {
            parser.setInput(stream, encoding);
        } catch (XmlPullParserException e) {
            // The checked XmlPullParserException is wrapped so callers handle one exception type.
            throw new PositionedException(null, this, e);
        }
    }

    public final int getEventType() throws PositionedException {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new PositionedException(null, this, e);
        }
    }

    public final int next() throws PositionedException, IOException {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw new PositionedException(null, this, e);
        }
    }

    public final String getName() {
        return parser.getName();
    }

    public final String getText() {
        return parser.getText();
    }

    public final String getAttributeValue(String namespace, String name) {
        return parser.getAttributeValue(namespace, name);
    }

    /**
     * Line and column, for example "12:40".
     */
    public final String getPosition() {
        return parser.getLineNumber() + ":" + parser.getColumnNumber();
    }

    /**
     * Steps past the start tag the parser stands on, so that the tags inside
     * it are read next.
     */
    public final void mark() throws PositionedException, IOException {
        // On any other event nothing happens. The event after a start tag may be text, such as
        // whitespace before the first inner tag, not necessarily a start tag.
        if (getEventType() == XmlPullParser.START_TAG) {
            next();
        }
    }
}
