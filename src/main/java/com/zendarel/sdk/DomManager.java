package com.zendarel.sdk;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Parses XML text into an Element tree: one Element per tag, a leaf keeps its trimmed text. */
public class DomManager {
	/** The document, or null when the text is not XML. */
	public static Document parseData(String xml) {
		final Document doc = new Document();
		final Deque<Element> stack = new ArrayDeque<Element>();
		final StringBuilder text = new StringBuilder();
		stack.push(doc);
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					Element e = new Element(qName);
					stack.peek().getChildren().add(e);
					stack.push(e);
					text.setLength(0);
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					Element e = stack.pop();
					if (e.isLeaf()) e.setText(text.toString().trim());
					text.setLength(0);
				}
			});
		} catch (Exception e) {
			return null;
		}
		return doc;
	}
}
