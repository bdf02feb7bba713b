package com.allezo.xml.name;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Namespace declaration
 */
public class NamespaceDecl
  {
  // the built-in declaration of the xml namespace, bottom of every chain
  private NamespaceDecl()
    {
    this(null, "xml", "http://www.w3.org/XML/1998/namespace", INVALID_ELEMENT_ID);
    }


  /**
   * Each add links a new head onto an existing chain and never changes the nodes below it, so
   * earlier heads stay valid for outer elements.
   */
  private NamespaceDecl(NamespaceDecl next, String prefix, String uri, int elementId)
    {
    next_ = next;
    prefix_ = prefix;
    uri_ = uri;
    elementId_ = elementId;
    }

  /**
   * Shares next_ with the source; copyChain relinks the copy so the source chain is left as it
   * was.
   */
  private NamespaceDecl(NamespaceDecl decl)
    {
    prefix_ = decl.prefix_;
    uri_ = decl.uri_;
    next_ = decl.next_;
    elementId_ = decl.elementId_;
    }


  /**
   * Add a namespace declaration, don't allow the xml namespace to be mapped other than the proper prefix.
   * Don't allow the namespace prefix to be undeclared, if it is not the empty/default prefix string.
   * @throws IllegalArgumentException if attempt made to undeclare a namespace, but not if the default
   */
  public NamespaceDecl add(String prefix, String uri, int elementId)
    {
    if (prefix == null)
      throw new IllegalArgumentException("prefix is null");
    // The bottom node already binds the xml namespace, so binding it again returns this chain
    // unchanged.
    if ("http://www.w3.org/XML/1998/namespace".equals(uri))
      return this;
    // Only the default prefix may be undeclared; its empty uri is stored as null, which
    // isUndeclaration reports and getPrefix(uri) skips.
    if (uri == null || uri.length() == 0)
      if (prefix.length() != 0)
        throw new IllegalArgumentException("the namespace for prefix '"+prefix+"' cannot be undeclared");
      else
        uri = null;
    return new NamespaceDecl(this,prefix,uri,elementId);
    }


  public NamespaceDecl add(String prefix, String uri)
    {
    return add(prefix,uri,INVALID_ELEMENT_ID);
    }


  public NamespaceDecl remove(String prefix)
    {
    NamespaceDecl end = this;
    NamespaceDecl iter = this;
    for (; iter != null; iter = iter.next())
      if (iter.prefix_.equals(prefix))          // end found
        return copyChain(end,iter,iter.next().remove(prefix));
    return end;
    }


  // the start is copied to end, so that the end is not also modified
  private static NamespaceDecl copyChain(NamespaceDecl start, NamespaceDecl end, NamespaceDecl append)
    {
    if (start == end)
      return append;
    NamespaceDecl newStart = new NamespaceDecl(start);
    NamespaceDecl newEnd = newStart;
    for (NamespaceDecl nc = start.next(); nc != end; nc = nc.next())
      {
      NamespaceDecl n = new NamespaceDecl(nc);
      newEnd.next_ = n;
      newEnd = n;
      }
    newEnd.next_ = append;
    return newStart;
    }


  public String getPrefix()
    {
    return prefix_;
    }


  /**
   * Scans from the innermost declaration outward and returns the first prefix bound to uri, or
   * null if there is none.
   */
  public String getPrefix(final String uri)
    {
    // for a node, linear scan... a hash on the uri would be 'quick' to find a matching prefix
    NamespaceDecl p;
    p = this;
    do
      {
      if (p.uri_ != null && p.uri_.equals(uri) && find(p.prefix_) == p)
        return p.prefix_;
      p = p.next_;
      }while (p != null);
    return null;
    }


  public Iterator getPrefixes(String namespaceURI)
    {
    if (namespaceURI == null)
      throw new IllegalArgumentException("uri is null");
    return new PrefixIterator(namespaceURI, this);
    }


  public String getNamespaceUri()
    {
    return uri_;
    }

  public String getNamespaceUri(String prefix)
    {
    NamespaceDecl decl = find(prefix);
    return decl != null ? decl.uri_ : null;
    }


  public void setNamespaceUri(String uri)
    {
    uri_ = uri;
    }


  public NamespaceDecl find(NamespaceDecl decl)
    {
    NamespaceDecl iter = this;
    do
      {
      if (iter.prefix_.equals(decl.prefix_)
        && (iter.uri_ == null ? decl.uri_ == null : iter.uri_.equals(decl.uri_)))
        return iter;
      iter = iter.next_;
      } while (iter != null);
    return null;
    }


  /**
   * Innermost binding wins. An undeclaration is returned as well, so getNamespaceUri gives null
   * for it.
   */
  public NamespaceDecl find(String prefix)
    {
    NamespaceDecl iter = this;
    do
      {
      if (iter.prefix_.equals(prefix))
        return iter;
      iter = iter.next_;
      } while (iter != null);
    return null;
    }


  public boolean isDeclaredByElement(int elementId)
    {
    // The bottom xml node carries INVALID_ELEMENT_ID and is excluded, so pop(INVALID_ELEMENT_ID)
    // cannot pass it.
    return !isXmlNamespaceDecl() && elementId_ == elementId;
    }


  public boolean isXmlNamespaceDecl()
    {
    return next_ == null;
    }


  public boolean isUndeclaration()
    {
    return uri_ == null;
    }

  public NamespaceDecl next()
    {
    return next_;
    }


  /**
   * An element's declarations are added after its parent's, so they sit together at the head and
   * are dropped by skipping them.
   */
  public NamespaceDecl pop(int elementId)
    {
    NamespaceDecl iter = this;
    while (iter.isDeclaredByElement(elementId))
      iter = iter.next();
    return iter;
    }


  /**
   * Find size of declaration stack.
   * The 'xml' stack element is included in the count
   */
  public int size()
    {
    // Recursive, so it counts every node. One add on XML_NAMESPACE_DECL gives 2.
    return next_ == null ? 1 : 1+next_.size();
    }


  public void dump(PrintStream s)
    {
    NamespaceDecl iter = this;
    do
      {
      s.println(iter);
      iter = iter.next_;
      }while (iter != null);
    }


  public String toString()
    {
    return
      "NamespaceDecl['"
      +prefix_
      +"'='"
      +(uri_ == null ? "" : uri_)
      +"']";
    }


  public static final int INVALID_ELEMENT_ID = -1;

  public static final NamespaceDecl XML_NAMESPACE_DECL = new NamespaceDecl();

  /** Prefix of this namespace entry */ 
  private String prefix_;                           
  /** Uri of this namespace entry */
  private String uri_;                             
  /** Next namespace entry */
  private NamespaceDecl next_;
  /** Id of element that declared this */
  private int elementId_;                         


  private static class PrefixIterator implements Iterator
    {
    public PrefixIterator(String uri, NamespaceDecl decl)
      {
      uri_ = uri;
      scope_ = decl;
      findNext(decl);
      }

    /**
     * Leaves next_ null when no later node binds the uri, which ends the iteration. Prefixes come
     * innermost first.
     */
    private void findNext(NamespaceDecl decl)
      {
      next_ = null;
      while (decl != null)
        {
        if (uri_.equals(decl.getNamespaceUri()) && scope_.find(decl.getPrefix()) == decl)
          {
          next_ = decl;
          break;
          }
        decl = decl.next();
        }
      }


    public boolean hasNext()
      {
      return next_ != null;
      }

    public Object next()
      {
      if (next_ == null)
        throw new NoSuchElementException();
      String prefix = next_.getPrefix();
      findNext(next_.next());
      return prefix;
      }

    public void remove()
      {
      throw new UnsupportedOperationException();
      }

    private String uri_;
    private NamespaceDecl scope_;
    private NamespaceDecl next_;
    }
  }
