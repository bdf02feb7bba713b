package com.allezo.xml.rax.fastxslt;

import com.allezo.xml.NodeType;
import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.token.XmlToken;
import com.allezo.xml.rax.token.XmlTokenList;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a node's value to the stream as bytes copied from the document (references and CDATA
 * text as writeTokenValue says).
 */
class NodeWriter
{
  public NodeWriter(RaxDocument document, OutputStream out)
  {
    document_ = document;
    out_ = out;
    iterator_ = document.getByteTokenList().getIterator();
  }

  public void writeNodeValue(int type, int tokenIndex) throws IOException
  {
    // Positions the iterator just before the node, so the first next() in each writer lands on the
    // node's own token.
    iterator_.beforeTokenIndex(tokenIndex);
    
    switch (type)
    {
    case NodeType.ELEMENT:
    {
      writeNodeChildValues(true);
      break;
    }
    
    case NodeType.ROOT:
    {
      writeNodeChildValues(false);
      break;
    }
    
    case NodeType.TEXT:
    {
      writeNodeTextValue();
      break;
    }
    
    case NodeType.ATTRIBUTE:
    case NodeType.NAMESPACE:
    {
      writeNodeAttributeValue();
      break;
    }
    
    case NodeType.PROCESSING_INSTRUCTION:
    {
      writeNodePiValue();
      break;
    }
    
    case NodeType.COMMENT:
    {
      writeNodeCommentValue();
      break;
    }
    
    default:
      throw new IllegalStateException("invalid node type " + type);
    }
    
  }
  
  private void writeNodeChildValues(boolean isElement) throws IOException
  {
    final XmlTokenList.Iterator tli = iterator_;
    // current nesting level
    int nElements = isElement ? 0 : 1;
    boolean inStartTag = false;

    while (tli.next())
    {
      switch (tli.getTokenId())
      {
      case XmlToken.START_TAG_ELEMENT_PREFIX:
      {
        tli.next();
        nElements++;
        inStartTag = true;
        break;
      }

      case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
      {
        nElements++;
        inStartTag = true;
        break;
      }

      case XmlToken.START_TAG_END:
      {
        inStartTag = false;
        break;
      }

      case XmlToken.EMPTY_ELEMENT_TAG_END:
      case XmlToken.END_TAG:
      {
        if (--nElements == 0)
          return;
        inStartTag = false;
        break;
      }

      case XmlToken.CHARACTER_DATA_CR:
      case XmlToken.CDATA_SECTION:
      case XmlToken.CHARACTER_DATA:
      case XmlToken.CHARACTER_DATA_WS:
      case XmlToken.CHARACTER_DATA_WSCR:
      {
        writeTokenValue();
        break;
      }
      
      // these tokens are written only outside of a start tag
      case XmlToken.ENTITY_REFERENCE:
      case XmlToken.CHAR_REFERENCE:
      {
        if (! inStartTag)
          writeTokenValue();
        break;
      }
      
      case XmlToken.SIZE_TOKEN:
      {
        nElements = 0;
        break;
      }
      
      default:
        break;
      }
    }
  }
  
  private void writeNodeTextValue() throws IOException
  {
    final XmlTokenList.Iterator tli = iterator_;
    while (tli.next())
    {
      switch (iterator_.getTokenId())
      {
      case XmlToken.CHARACTER_DATA_CR:
      case XmlToken.CDATA_SECTION:
      case XmlToken.ENTITY_REFERENCE:
      case XmlToken.CHAR_REFERENCE:
      case XmlToken.CHARACTER_DATA:
      case XmlToken.CHARACTER_DATA_WS:
      case XmlToken.CHARACTER_DATA_WSCR:
      {
        writeTokenValue();
        break;
      }
      
      default:
        return;
      }
    }
  }
  
  private void writeNodeAttributeValue() throws IOException
  {
    final XmlTokenList.Iterator tli = iterator_;
    while (tli.next())
    {
      // Ids 4 and 5 are skipped, id 7 ends the value, and every other token is written.
      switch (iterator_.getTokenId())
      {
      case XmlToken.START_TAG_ATTR_PREFIX:
      case XmlToken.START_TAG_ATTR_LOCAL_PART:
      {
        // skip
        break;
      }
      
      case XmlToken.START_TAG_ATTR_VALUE_END:
      {
        return;
      }
      
      default:
        writeTokenValue();
      }
    }
  }


  private void writeNodeCommentValue() throws IOException
  {
    if (iterator_.next())
      writeTokenValue();
  }

  
  /**
   * Skips the first token after the node and writes the second. If either token is missing,
   * nothing is written.
   */
  private void writeNodePiValue() throws IOException
  {
    if (iterator_.next())
    {
      if (iterator_.next())
        writeTokenValue();
    }
  }

  /**
   * Copies the token in chunks the size of the buffer; for example, 600 bytes go out as 256, 256
   * and 88. A zero length still runs once and writes 0 bytes. An entity reference token holds only
   * the name, written as "&name;"; CDATA text and the character of a character reference are
   * written escaped as the XML output escapes them ('"' too for the reference, which may stand in
   * an attribute value).
   */
  private void writeTokenValue() throws IOException
  {
    int id = iterator_.getTokenId();
    if (id == XmlToken.CDATA_SECTION || id == XmlToken.CHAR_REFERENCE)
    {
      String value = iterator_.getTokenValue();
      if (value == null)
        return;
      if (id == XmlToken.CHAR_REFERENCE && value.length() == 2)
        value = "&#" + value.codePointAt(0) + ';';   // a surrogate pair, as the XML output writes it
      else
        value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      out_.write((id == XmlToken.CHAR_REFERENCE ? value.replace("\"", "&quot;") : value).getBytes(StandardCharsets.UTF_8));
      return;
    }
    if (id == XmlToken.ENTITY_REFERENCE)
      out_.write('&');
    int offset = iterator_.getTokenOffset();
    int length = iterator_.getTokenLength();
    
    // copy the token bytes through the buffer in chunks
    do 
    {
      int l = Math.min(length, buffer_.length);
      document_.getDocumentBytes(offset, l, buffer_);
      out_.write(buffer_, 0, l);
      length -= l;
      offset += l;
    }
    while (length > 0);
    if (id == XmlToken.ENTITY_REFERENCE)
      out_.write(';');
  }

  private XmlTokenList.Iterator iterator_;
  private RaxDocument document_;
  /**
   * This single buffer is reused by every write, so one NodeWriter must not write from two
   * threads.
   */
  private byte[] buffer_ = new byte[256];
  private OutputStream out_;
}
