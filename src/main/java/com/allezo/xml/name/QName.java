/*
 * Represents a qualified name (namespace URI, local name, prefix) together with numeric URI and
 * name ids supplied by its creator; both constructors are package-private, so instances come from
 * the pool. Variants of one name that differ only in prefix are linked through next_, and the flag
 * setters walk that link so the variants share strip-space and CDATA-section settings. Equality,
 * hashing and ordering ignore the prefix and depend only on the namespace URI and local name, with
 * a fast path through matching name ids.
 */
package com.allezo.xml.name;

public class QName implements Cloneable, Comparable
  {
  // utility...

  public static String qualify(String p, String localName)
    {
    // A null or empty prefix gives the bare local name, for example ("", "b") gives "b", while
    // ("a", "b") gives "a:b".
    if (p == null)
      return localName;
    return p.length() == 0 ? localName : p+':'+localName;
    }



  // object proper...

  public static final int INVALID_ID = -1;

  QName(String uri, String localName, String prefix, int namespaceUriId, int nameId)
    {
    namespaceUri_ = uri;
    localName_ = localName;
    prefix_ = prefix;
    namespaceUriId_ = namespaceUriId;
    nameId_ = nameId;
    name_ = qualify(prefix,localName);
    // The test looks at the prefix text "xml", not the namespace URI.
    isXmlSpace_ = "xml".equals(prefix) && "space".equals(localName);
    }


  // used by pool to create a new entry for a name with the same URI and local name but different prefix
  QName(QName qname, String prefix)
    {
    // The URI id and name id are copied, so the new variant equals the original and hashes the
    // same.
    this(qname.namespaceUri_,qname.localName_,prefix,qname.namespaceUriId_,qname.nameId_);
    stripSpace_ = qname.stripSpace_;
    isCDataSectionName_ = qname.isCDataSectionName_;
    // The new variant points at the older one, so the chain runs from the newest prefix toward the
    // first.
    next_ = qname;
    }


  public String getName()
    {
    return name_;
    }

  public int getNameId()
    {
    return nameId_;
    }


  public int getNamespaceUriId()
    {
    return namespaceUriId_;
    }


  public String getPrefix()
    {
    return prefix_;
    }


  public String getLocalName()
    {
    return localName_;
    }


  public String getNamespaceUri()
    {
    return namespaceUri_;
    }


  public boolean isXmlSpaceName()
    {
    return isXmlSpace_;
    }

  public boolean isCDataSectionName()
    {
    return isCDataSectionName_;
    }


  /**
   * Only this entry and those after it in the next_ chain are updated; a variant whose next_
   * points here is not reached from this call.
   */
  void setCDataSectionName()
    {
    QName qname = this;
    while (qname != null)
      {
      qname.isCDataSectionName_ = true;
      qname = qname.next_;
      }
    }

  public boolean stripSpace()
    {
    return stripSpace_;
    }


  void setStripSpace(boolean stripSpace)
    {
    QName qname = this;
    while (qname != null)
      {
      qname.stripSpace_ = stripSpace;
      qname = qname.next_;
      }
    }



  /**
   * The prefix is left out to stay consistent with equals, so p:a and q:a in the same namespace
   * give the same hash.
   */
  public final int hashCode()
    {
    return namespaceUri_ == null ? localName_.hashCode() : namespaceUri_.hashCode()^localName_.hashCode();
    }


  public Object clone()
    {
    try
      {
      QName c = (QName) super.clone();
      // The prefix chain is cloned recursively, so the copy shares no chain entries with the
      // original.
      if (next_ != null)
        c.next_ = (QName) next_.clone();
      return c;
      }
    catch (CloneNotSupportedException never)
      {
      throw new InternalError();
      }
    }


  /**
   * Test if this name matches an externally specified local name and namespace uri
   */
  public boolean equalsName(String namespaceUri, String localName)
    {
    return localName_.equals(localName)
       && (namespaceUri_ == null ? namespaceUri == null : namespaceUri_.equals(namespaceUri));
    }


  public final boolean equalsName(QName qname)
    {
    // Two valid, equal ids prove a match; otherwise, for example when either side is a pattern
    // with INVALID_ID, the check falls back to comparing the strings.
    if (nameId_ != INVALID_ID && qname.nameId_ != INVALID_ID && nameId_ == qname.nameId_)
      return true;
    return equalsName(qname.namespaceUri_,qname.localName_);
    }


  public final boolean equals(Object object)
    {
    return object == this || (object instanceof QName && equalsName((QName) object));
    }


  public int compareTo(Object object)
    {
    QName qname = (QName) object;
    int result = 0;
    // A null URI sorts before any non-null URI, so (null, "b") comes before ("u", "a"), and local
    // names decide only when the URIs are equal.
    if (namespaceUri_ != null)
      result = qname.namespaceUri_ != null ? namespaceUri_.compareTo(qname.namespaceUri_) : 1;
    else
      if (qname.namespaceUri_ != null)
        result = -1;
    if (result == 0)
      result = localName_.compareTo(qname.localName_);
    return result;
    }


  public String toString()
    {
    return "QName[" + name_ + ']';
    }

  /** Id (index) of this element name */
  private final int nameId_;
  /** Id of URI */
  private final int namespaceUriId_;
  /** Namespace URI, may be null */
  private String namespaceUri_;
  /** Name, without prefix */
  private String localName_;
  /** Prefix */
  private String prefix_;
  /** Complete name, prefix:localName */
  private String name_;
  /** (cached) from name, xml:space */
  private final boolean isXmlSpace_;

  private boolean stripSpace_;

  private boolean isCDataSectionName_;

  /** Chain for prefix */
  QName next_;
  }
