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
    // Runs for every closing tag, not only "text", and stores under the most recent name read.
    map.put(this.key, this.text);
    this.inText = false;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    this.inText = true;
    // Text is cleared at each opening tag, so only text after the last opening tag is kept.
    this.text = "";
    if (localName.equals("text"))
      this.key = attributes.getValue("name");
  }
}
