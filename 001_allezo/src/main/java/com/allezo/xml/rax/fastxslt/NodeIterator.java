package com.allezo.xml.rax.fastxslt;

import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.token.XmlTokenList;

/**
 * Walks a document's token list and reports each node to a Listener with a running node index, a
 * node type code and its first token index.
 */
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
      int tokenIndex = tli.getTokenIndex();
      int nodeType;
      
      switch (tli.getTokenId())
      {
      case 0:
      {
        nodeType = 3;
        tli.next();
        break;
      }
      
      // Consumes one extra token, then falls through, so ids 1 and 2 both report node type 0.
      case 1:
      {
        tli.next();
        // fall thru
      }
      
      case 2:
      {
        tli.next();
        nodeType = 0;
        break;
      }
      
      case 4:
      case 5:
      {
        skipAttributeTokens(tli);
        nodeType = 2;
        break;
      }
      
      // a run of consecutive text tokens forms a single text node
      case 15:
      case 17:
      case 59:
      case 75:
      case 79:
      case 80:
      case 81:
      {
        skipTextTokens(tli);
        nodeType = 1;
        break;
      }
      
      case 16:
      {
        tli.next();
        nodeType = 4;
        break;
      }
      
      // Consumes two tokens for this node.
      case 18:
      {
        nodeType = 5;
        tli.next();
        tli.next();
        break;
      }

      // Other ids are skipped without counting; continue bypasses the nodeIndex increment.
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

  /**
   * Stops on the first token that is not text and leaves the iterator there, so the main loop
   * handles that token next.
   */
  private void skipTextTokens(XmlTokenList.Iterator tli)
  {
    while (tli.next())
    {
      switch (tli.getTokenId())
      {
      case 15:
      case 17:
      case 59:
      case 75:
      case 79:
      case 80:
      case 81:
      {
        continue;
      }
      
      default:
        return;
      }
    }
  }
  
  /**
   * Advances to the next token with id 7 and then one past it.
   */
  private void skipAttributeTokens(XmlTokenList.Iterator tli)
  {
    while (tli.next())
    {
      if (tli.getTokenId() == 7)
      {
        tli.next();
        break;
      }
    }
  }
}
