/*
 * Parses an in-memory XML string with a SAX reader, sending every parse event to the given content
 * handler. The text is captured from the builder when the object is built, so later edits to the
 * builder do not reach parse(). Each call to parse() creates a new reader.
 */
package com.solsatra.android.GAND.GloftLB2P.solsatra.util.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlStringParser
{
  private static final String 	TAG = XmlStringParser.class.getSimpleName();
  private ContentHandler 		handler;
  private String 				xml;

  public XmlStringParser(ContentHandler handler, StringBuilder builder) {
    this.handler = handler;
    this.xml = builder.toString();
  }

  public void parse() throws IOException, ParserConfigurationException, SAXException {
    XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    xmlReader.setContentHandler(this.handler);
    // External entities resolve to empty input so the document cannot pull in outside resources.
    xmlReader.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    InputSource source = new InputSource();
    // Because the XML is supplied as characters, the reader does not need to detect a byte
    // encoding.
    source.setCharacterStream(new StringReader(this.xml));
    // Handler callbacks run on this thread before parse returns, and malformed XML is thrown to
    // the caller as SAXException.
    xmlReader.parse(source);
  }
}
