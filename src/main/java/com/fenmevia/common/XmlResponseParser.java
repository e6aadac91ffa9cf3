/*
 * Flattens an XML reply into an insertion-ordered map from element name to the element's own
 * trimmed text, where a later element with the same name replaces the earlier value; a parse error
 * is printed and the entries gathered so far are returned.
 */
package com.fenmevia.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlResponseParser {

	public static Map<String, String> parse(String transformedXML)
	{
		Map<String, String> referenceInfoMap = new LinkedHashMap<>();
		XmlPullParserFactory factory = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(transformedXML));
			int eventType;
			String text = "";
			String startTagName = "";
			int i = 0;
			for (String nodeName = ""; (eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT; parser.next()) {
				nodeName = parser.getName();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						// Clearing at each start tag keeps an empty element such as <b/> from
						// taking text that came before it.
						text = null;
						startTagName = nodeName;
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						text = text.trim();
						break;
					case XmlPullParser.END_TAG:
						if (!StringUtils.isEmpty(text)) {
							// Newlines and '@' are stripped, and a value left empty gets no entry.
							text = text.replaceAll("[\n@]", "");
						}
						if (!StringUtils.isEmpty(text)) {
							// Repeated Field_Values entries get an index suffix
							if ("Field_Values".equalsIgnoreCase(startTagName)){
								// i grows only when an entry is kept, so keys run Field_Values_0,
								// Field_Values_1 and on without gaps.
								referenceInfoMap.put(startTagName + "_" + i, text.trim());
								i++;
							}else{
								referenceInfoMap.put(nodeName, text.trim());
							}
						}
						text = "";
						break;

				}

			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return referenceInfoMap;
	}
}
