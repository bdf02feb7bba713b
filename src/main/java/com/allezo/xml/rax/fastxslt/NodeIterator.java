/*
 * Walks a RAX document's token list once, reporting each node (root, element, attribute, text,
 * comment, processing instruction) to a Listener with a running node index and the token index
 * where it starts. Multi-token nodes are consumed whole; other tokens are skipped uncounted; a
 * false return stops the walk.
 */
package com.allezo.xml.rax.fastxslt;

import com.allezo.xml.NodeType;
import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.token.XmlToken;
import com.allezo.xml.rax.token.XmlTokenList;

class NodeIterator
{
  public abstract static class Listener
  {
    /** Called for each node found in the document;
     *  returning false stops the iteration.
     */
    public abstract boolean map(int index, int type, int tokenIndex);
  }
  
  public void run(RaxDocument document, Listener listener)
  {
    final int numXmlTokens = document.getTokenList().size();
    XmlTokenList.Iterator tli = document.getTokenList().getIterator();
    // Starts at -1 so the first reported node gets index 0.
    int nodeIndex = -1;
    // skip the first token
    tli.next();
    
    while (tli.valid())
    {
      // Captured before any advance, so the listener gets the node's first token.
      int tokenIndex = tli.getTokenIndex();
      int nodeType;
      
      switch (tli.getTokenId())
      {
      case XmlToken.NULL_TOKEN_ID:
      {
        nodeType = NodeType.ROOT;
        tli.next();
        break;
      }
      
      case XmlToken.START_TAG_ELEMENT_PREFIX:
      {
        // A prefixed element name is two tokens: advance past the prefix, then fall through to
        // consume the local part.
        tli.next();
        // fall thru
      }
      
      case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
      {
        tli.next();
        nodeType = NodeType.ELEMENT;
        break;
      }
      
      case XmlToken.START_TAG_ATTR_PREFIX:
      case XmlToken.START_TAG_ATTR_LOCAL_PART:
      {
        skipAttributeTokens(tli);
        nodeType = NodeType.ATTRIBUTE;
        break;
      }
      
      // a run of consecutive text tokens forms a single text node
      case XmlToken.CHARACTER_DATA_CR:
      case XmlToken.CDATA_SECTION:
      case XmlToken.ENTITY_REFERENCE:
      case XmlToken.CHAR_REFERENCE:
      case XmlToken.CHARACTER_DATA:
      case XmlToken.CHARACTER_DATA_WS:
      case XmlToken.CHARACTER_DATA_WSCR:
      {
        skipTextTokens(tli);
        nodeType = NodeType.TEXT;
        break;
      }
      
      case XmlToken.COMMENT:
      {
        tli.next();
        nodeType = NodeType.COMMENT;
        break;
      }
      
      case XmlToken.PI_TARGET:
      {
        nodeType = NodeType.PROCESSING_INSTRUCTION;
        // Skip the target and the data token after it.
        tli.next();
        tli.next();
        break;
      }

      default:
      {
        tli.next();
        continue;
      }
      }
      
      nodeIndex++;
      
      if (! listener.map(nodeIndex, nodeType, tokenIndex))
        break;
    }
  }

  private void skipTextTokens(XmlTokenList.Iterator tli)
  {
    // Returns with the iterator on the first non-text token, which the main loop then examines;
    // running off the end leaves it invalid.
    while (tli.next())
    {
      switch (tli.getTokenId())
      {
      case XmlToken.CHARACTER_DATA_CR:
      case XmlToken.CDATA_SECTION:
      case XmlToken.ENTITY_REFERENCE:
      case XmlToken.CHAR_REFERENCE:
      case XmlToken.CHARACTER_DATA:
      case XmlToken.CHARACTER_DATA_WS:
      case XmlToken.CHARACTER_DATA_WSCR:
      {
        continue;
      }
      
      default:
        return;
      }
    }
  }
  
  private void skipAttributeTokens(XmlTokenList.Iterator tli)
  {
    while (tli.next())
    {
      if (tli.getTokenId() == XmlToken.START_TAG_ATTR_VALUE_END)
      {
        // Consume the value-end token too, so the main loop resumes after the attribute.
        tli.next();
        break;
      }
    }
  }
}
