package com.solsatra.android.GAND.GloftLB2P.solsatra.util.xml;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TextMapHandler extends DefaultHandler
{
  private String text;
  private boolean inText;
  private Map map;
  private String key;

  public TextMapHandler(Map map)
  {
    this.map = map;
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.inText) {
    	// SAX may split one element's text across several calls, so the pieces are appended.
    	this.text += new String(ch, start, length);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    // Stores the collected text when a "text" element closes, under the name read at its start.
    String name = localName.length() > 0 ? localName : qName;
    if (name.equals("text")) {
      map.put(this.key, this.text);
      this.inText = false;
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // Text is cleared at each opening "text" tag, so child elements inside it keep adding to it.
    String name = localName.length() > 0 ? localName : qName;
    if (name.equals("text")) {
      this.inText = true;
      this.text = "";
      this.key = attributes.getValue("name");
    }
  }
}
