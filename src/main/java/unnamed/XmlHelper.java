package unnamed;

import java.io.IOException;
import java.io.UTFDataFormatException;

import org.xmlpull.v1.XmlPullParser;

/**
 * Static helpers over PullParser. A null parser or name returns false or null without moving the
 * parser.
 */
public final class XmlHelper {

	/**
	 * Skips text and the start of the document and returns true if the
	 * next start tag is named tagName. Any other event ends the search.
	 */
	public static boolean findTag(PullParser parser, String tagName)
			throws PositionedException, IOException {
		if (parser == null || tagName == null) {
			return false;
		}

		// Unlike seekTag, any event other than text or document start ends the search, so only
		// leading text may precede the tag.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG & tagName.equals(parser
					.getName())) {
				return true;
			} else {
				if (eventType == XmlPullParser.TEXT
						|| eventType == XmlPullParser.START_DOCUMENT) {
					eventType = parser.next();
					continue;
				} else {
					// the document did not match
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Moves forward to the next start tag named tagName. Unless peek is set,
	 * the parser is then moved past that tag.
	 * 
	 * @return true if the tag was found before the end of the document.
	 */
	private static boolean seekTag(PullParser parser, String tagName, boolean peek) throws PositionedException,
			IOException {
		if (parser == null || tagName == null) {
			return false;
		}

		// Starts from the current event. A matching start tag at any depth ends the search.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG & tagName.equals(parser.getName())) {
                // Without peek the parser moves to the first event inside the tag.
                if(!peek)
                    parser.next();
				return true;
			} else {
				eventType = parser.next();
			}
		}
		return false;
	}
	
	public static boolean enterTag(PullParser parser, String tagName) throws PositionedException, IOException{
		return seekTag(parser, tagName, false);
	}
	
	public static boolean peekTag(PullParser parser, String tagName) throws PositionedException, IOException{
		return seekTag(parser, tagName, true);
	}
	
	/**
	 * Moves forward to the end of the tagName tag and past it. Returns true
	 * if it was found, false when the end of the document was reached.
	 */
	public static boolean skipEndTag(PullParser parser, String tagName) throws PositionedException, IOException{
		if (parser == null || tagName == null) {
			return false;
		}

		int eventType = parser.getEventType();
		while  (eventType != XmlPullParser.END_DOCUMENT) {
			// Matches the first end tag with this name, even one closing a nested element of the
			// same name.
			if (eventType == XmlPullParser.END_TAG && tagName.equals(parser.getName())) {
				parser.next();
				return true;
				
			} else {
				eventType = parser.next();
			}
		}
		return false;
	}
	
	/**
	 * Checks if the current event is the end of the tagName tag, skipping
	 * text but not moving past the tag itself.
	 */
	public static boolean isEndTag(PullParser parser, String tagName) throws PositionedException, IOException {
		if (parser == null || tagName == null) {
			return false;
		}
		
		int eventType = parser.getEventType();
		// Move cursor if the next tag occurs just after whitespace character.
		while (eventType == XmlPullParser.TEXT) {
			parser.next();
			eventType = parser.getEventType();
		}

		if (eventType == XmlPullParser.END_TAG && tagName.equals(parser.getName())) {
			return true;
		}
		
		return false;
	}

	/**
	 * Moves to the start tag currTag, reads its text and moves past the end
	 * tag. Works only if the tag consists of text only.
	 * 
	 * @return the text, or an empty string if there is none.
	 */
	public static String readTextContent(PullParser parser, String currTag) throws PositionedException, IOException {

		if (parser == null || currTag == null) {
			return null;
		}

		String text = "";
		try {
			// seek the tag
		    seekTag(parser, currTag, true);

		    // Now move to the next tag should be text, or end tag
		    int eventType = parser.next();
		    // For an empty element the next event is END_TAG, and the text stays "".
		    if (eventType == XmlPullParser.TEXT) {
		        // Set the text
		        text = parser.getText();
		    }

		    // Move cursor to end tag
		    skipEndTag(parser, currTag);
		} catch (Exception e) {
			// Only UTF errors are logged, but every exception is rethrown.
			if (e instanceof UTFDataFormatException) {
				Log.error("tag: " + parser.getName());
				Log.error("exc: " + e.toString());
			}
			throw e;
		}
		return text;
	}

	public static String[] readNameValuePair(PullParser parser)
			throws PositionedException, IOException {
		String value = null;
		String tagName = null;
		if (parser == null) {
			return null;
		}
		// Skips to the next start tag. An end tag first means there are no more pairs, and null is
		// returned.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.END_TAG) {
				break;
			} else if (eventType != XmlPullParser.START_TAG) {
				eventType = parser.next();
				continue;
			}
			tagName = parser.getName();

			value = readTextContent(parser, tagName);
			if (tagName != null || value != null) {
				return new String[] { tagName, value };
			} else {
				break;
			}

		}
		return null;
	}
	
	

	/**
	 * Gets the value of a given attribute in current tag.
	 */
	public static String readAttribute(PullParser parser, String key)
			throws PositionedException, IOException {
		if (parser == null || key == null) {
			return null;
		}
		// A null namespace matches the attribute by its name alone.
		return parser.getAttributeValue(null, key);
	}


}
