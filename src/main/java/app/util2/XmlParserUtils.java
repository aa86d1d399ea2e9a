/*
 * Advances an XmlPullParser to its next start tag and requires that tag to have the given name,
 * throwing XmlPullParserException otherwise.
 */
package app.util2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("WeakerAccess")
public final class XmlParserUtils {

	public static void expectStartTag(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		int type;
		// Skips text, end tags and other events until a start tag or the end of the document.
		do {
			type = parser.next();
		} while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
		if (type != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start comments found");
		}
		// On success the parser stays positioned on the matched start tag.
		if (!parser.getName().equals(name)) {
			throw new XmlPullParserException("Unexpected start comments: found " + parser.getName() + ", expected " + name);
		}
	}
}
