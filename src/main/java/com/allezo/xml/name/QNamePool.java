package com.allezo.xml.name;

import java.util.Vector;

/**
 * Interns names per namespace uri. Each uri and local name pair gets one id from nextNameId_, and
 * all of its prefix variants share that id.
 */
public class QNamePool
  {
  /**
   * Buckets are chosen by first character, e.g. "a" (97) goes to 97 % 17 = 12.
   */
  private static final int NAME_TABLE_SIZE = 17;

  public QNamePool(boolean stripSpace)
    {
    stripSpace_ = stripSpace;
    // The no-namespace item is created first, so it has id 0 and stays last in the uri list;
    // copies find it again with last().
    defaultUriItem_ = new UriItem(null,null,stripSpace);
    firstUriItem_ = defaultUriItem_;
    hasStripSpace_ = false;
    }


  public QNamePool()
    {
    this(false);
    }


  public QNamePool(QNamePool clone)
    {
    // The source is sealed so the two pools, which start from the same nextNameId_, cannot give
    // one id to different names.
    clone.sealed_ = true;
    createdFrom_ = clone;
    stripSpace_ = clone.stripSpace_;
    hasStripSpace_ = clone.hasStripSpace_;
    nextNameId_ = clone.nextNameId_;
    firstNameItem_ = clone.firstNameItem_;
    // The uri items and tables are copied, so names created here go only into this pool. The QName
    // objects are shared with the source.
    firstUriItem_ = clone.firstUriItem_.copy();
    defaultUriItem_ = firstUriItem_.last();
    }


  public boolean isCreatedFrom(QNamePool pool)
    {
    return createdFrom_ != null && (createdFrom_ == pool || createdFrom_.isCreatedFrom(pool));
    }


  public void setCDataSectionName(String uri,String localName, String prefix)
    {
    // Flags live on QName objects shared with the source pool, so a clone may not change them.
    checkNameFlagChange();
    checkNotSealed();
    QName nodeName = getPooledName(uri,localName);
    if (nodeName == null) // it doesn't yet exist
      nodeName = getName(uri,localName,prefix);
    nodeName.setCDataSectionName();
    }


  // this method takes prefix for the case that the name doesn't exist... you could
  // check in the list, but that is slow, i.e. this will implicitly create it which
  // is only reasonable as there is no such thing as a namespace itself and the name
  // will be created when the document is parsed
  public void setStripSpace(String uri, String localName, String prefix, boolean isStrip)
    {
    checkNameFlagChange();
    checkNotSealed();
    QName qname = getPooledName(uri,localName);
    if (qname == null)
      qname = getName(uri,localName,prefix);
    qname.setStripSpace(isStrip);
    initHasStripSpace(isStrip);
    }


  /**
   *
   * @param uri
   * @param localName if localName is null, then set all names under the namespace, or all names if uri == null too
   * @param isStrip
   */
  public void setStripSpace(String uri, String localName, boolean isStrip)
    {
    checkNameFlagChange();
    checkNotSealed();
    uri = normNamespaceUri(uri);
    if (localName != null)
      {
      QName qname = getPooledName(uri,localName);
      if (qname == null) // it doesn't yet exist
        {
        // The name is created with an empty prefix in a namespace and a null prefix outside one,
        // as getName requires.
        String prefix = uri == null ? null : "";
        qname = getName(uri,localName,prefix);
        }
      qname.setStripSpace(isStrip);
      }
    else
      {
      // Also becomes the table default, applied to names created later under that uri. With no
      // uri, the pool default and every table are set.
      if (uri != null) // only set for uri.. this can be without pre-checking if the uri exists
        getUriItem(uri).nameTable.setStripSpace(isStrip);
      else
        {
        // set the default state
        stripSpace_ = isStrip;
        // and that for each item in the pool
        UriItem item = firstUriItem_;
        do
          {
          item.nameTable.setStripSpace(isStrip);
          item = item.next;
          } while (item != null);
        }
      }

    initHasStripSpace(isStrip);
    }


  /**
   * hasStripSpace_ records whether any pooled name strips. Turning a name on sets it; turning one
   * off rescans all names only when it was set.
   */
  private void initHasStripSpace(boolean isStrip)
    {
    if (isStrip)
      hasStripSpace_ = true;
    else
      {
      if (hasStripSpace_)
        {
        // must find if any are stripping, only when an entry was true and new is false
        NameItem nameItem = firstNameItem_;
        while (nameItem != null)
          {
          if (nameItem.name.stripSpace())
            {
            // an item is true so NO CHANGE to hasStrip
            return;
            }
          nameItem = nameItem.next;
          }
        // got to end without any true, so reset to false
        hasStripSpace_ = false;
        }
        // else nothing was true anyway so this entry cannot have reset the flag
      }
    }


  public boolean hasStripSpaceEntries()
    {
    return hasStripSpace_;
    }


  /**
   * Return the pooled name from the name table, or null if it doesn't exist
   * @param uri  the namespace uri, empty string or null for no namespace
   * @param localName the local name
   * @return the name or null if none
   */
  private QName getPooledName(String uri, String localName)
    {
    UriItem uriItem = getUriItem(normNamespaceUri(uri));
    return uriItem.nameTable.get(localName);
    }


  /**
   * Get a name, creating it if necessary.
   * @param namespaceUri is null or a non-empty uri
   * @param localName is string
   * @param prefix is null if no namespace, or empty string, or prefix
   */
  public QName getName(String namespaceUri, String localName, String prefix)
    {
    // we need to check validity here, that name, uri and prefix form a valid triplet

    if (localName == null)
      throw new IllegalArgumentException("invalid localName: "+localName);
    if (namespaceUri != null && namespaceUri.length() == 0 )
      throw new IllegalArgumentException("namespaceUri has length 0");
    // The prefix must be null exactly when there is no namespace.
    if ((namespaceUri == null) != (prefix == null))
      throw new IllegalArgumentException("invalid prefix: "+prefix);

    namespaceUri = normNamespaceUri(namespaceUri);

    UriItem uriItem = getUriItem(namespaceUri);
    // Lookup comes before the seal check, so a sealed pool still returns names it already holds.
    // Only creation needs an unsealed pool.
    QName qname = uriItem.nameTable.get(localName);
    if (qname == null)
      {
      checkNotSealed();
      qname = new QName(namespaceUri,localName,prefix, uriItem.id,nextNameId_++);
      NameTable nameTable = uriItem.nameTable;
      qname.setStripSpace(nameTable.stripSpace);
      firstNameItem_ = new NameItem(qname, firstNameItem_);
      nameTable.put(localName, qname);
      initHasStripSpace(qname.stripSpace());
      }
    else if (namespaceUri != null)
      {
      // the name exists, is it for this prefix?
      while (!qname.getPrefix().equals(prefix))
        if (qname.next_ != null)
          qname = qname.next_;
        else
          {
          checkNotSealed();
          // A new prefix gets a variant with the same id at the head of the chain, replacing the
          // table entry so later lookups start from it.
          qname = new QName(qname,prefix);
          uriItem.nameTable.put(localName,qname);
          firstNameItem_ = new NameItem(qname, firstNameItem_);
          break;
          }
      }

    return qname;
    }

  /**
   * Get a name, creating it if necessary, and mark it as a cdata section name if requested.
   * @param namespaceUri is null or a non-empty uri
   * @param localName is string
   * @param prefix null if no namespace, else it is prefix for namespace
   * @param isCDataSectionName, if true then the node is a cdata node of the given name
   */
  public QName getName(String namespaceUri, String localName, String prefix, boolean isCDataSectionName)
    {
    QName n = getName(namespaceUri,localName,prefix);
    if (isCDataSectionName)
      setCDataSectionName(namespaceUri,localName,prefix);
    return n;
    }


  public QName getNamePattern(String uri)
    {
    // Registers the uri if it is new. The wildcard name itself is not stored in the pool.
    UriItem uriItem = getUriItem(uri);
    String prefix = uri == null ? null : "";
    // the pattern has INVALID_ID as its name id, so comparing against it falls back to a string compare
    return new QName(uri,"*", prefix,uriItem.id,QName.INVALID_ID);
    }




  private UriItem getUriItem(String uri)
    {
    UriItem item = getExistingUriItem(uri);
    if (item == null)
      {
      // New uri items go at the head, so ids count up from 0 for the default item.
      item = firstUriItem_ = new UriItem(uri,firstUriItem_,stripSpace_);
      }
    return item;
    }


  private UriItem getExistingUriItem(String uri)
    {
    UriItem item = null;
    if (uri == null)
      item = defaultUriItem_;
    else
      {
      item = firstUriItem_;
      do
        {
        if (uri.equals(item.uri))
          break;
        else
          item = item.next;
        }while (item != null);
      }
    return item;
    }

  public int size()
    {
    // Counts distinct names, not prefix variants, and includes names inherited from the source
    // pool.
    return nextNameId_;
    }

  public QName[] getNames()
    {
    Vector names = new Vector();
    NameItem nameItem = firstNameItem_;
    while (nameItem != null)
      {
      names.addElement(nameItem.name);
      nameItem = nameItem.next;
      }

    int size = names.size();
    QName[] qnameList = new QName[size];
    int j = 0;
    // The list is newest first, so filling from the end returns names in creation order. Prefix
    // variants are included.
    for (int i = size-1;  i >= 0; i--, j++)
      qnameList[i] = (QName) names.elementAt(j);

    return qnameList;
    }



  /**
   * For an id with several prefix variants, this returns the most recently added variant.
   */
  public QName getNameForId(int nameId)
    {
    NameItem item = firstNameItem_;
    while (item != null)
      {
      if (item.name.getNameId() == nameId)
        return item.name;
      item = item.next;
      }
    return null;
    }


  private void checkNameFlagChange()
    {
    if (createdFrom_ != null)
      throw new IllegalStateException("cannot modify name properties for a cloned pool");
    }


  private void checkNotSealed()
    {
    if (sealed_)
      throw new IllegalStateException("cannot modify a sealed name pool");
    }


  public void seal()
    {
    sealed_ = true;
    }


  public boolean isSealed()
    {
    return sealed_;
    }


  private String normNamespaceUri(String uri)
    {
    return uri != null && uri.length() <= 0 ? null : uri;
    }

  /**
   * Not thread safe
   * Will contain only qnames in the same namespace URI
   */
  private static class NameTable
    {
    /**
     * Not thread safe, and it holds only names in one namespace uri.
     */
    public NameTable(boolean stripSpace)
      {
      this.stripSpace = stripSpace;
      entries_ = new NameTableEntry[NAME_TABLE_SIZE];
      }


    public NameTable(NameTable parent)
      {
      stripSpace = parent.stripSpace;
      // Only the bucket array is copied. Entries are shared with the parent, and owner records
      // which table may overwrite an entry in place.
      entries_ = parent.entries_.clone();
      }


    public void setStripSpace(boolean isStrip)
      {
      stripSpace = isStrip;
      for (int i = 0; i < NAME_TABLE_SIZE; i++)
        {
        NameTableEntry entry = entries_[i];
        while (entry != null)
          {
          entry.nodeName.setStripSpace(isStrip);
          entry = entry.next;
          }
        }
      }


    public QName get(String localName)
      {
      NameTableEntry entry = entries_[getIndex(localName)];
      int hashCode = localName.hashCode();
      while (entry != null)
        {
        if (entry.hashCode == hashCode && entry.localName.equals(localName))
          return entry.nodeName;
        entry = entry.next;
        }

      return null;
      }



    public void put(String localName, QName nodeName)
      {
      int hashCode = localName.hashCode();
      int index = getIndex(localName);
      NameTableEntry entry = entries_[index];
      while (entry != null)
        {
        // An entry owned by the parent is left untouched. A new entry is put in front to shadow
        // it, so the parent's lookups are unaffected.
        if (entry.hashCode == hashCode && entry.localName.equals(localName))
          if (entry.owner == this)
            {
            entry.nodeName = nodeName;
            return;
            }
          else
            break;
        entry = entry.next;
        }
      // not found, or found in inherited table
      entries_[index] = new NameTableEntry(this,localName,nodeName,entries_[index]);
      }


    private int getIndex(String localName)
      {
      // An empty local name goes to bucket 0.
      return localName.length() == 0 ? 0 : localName.charAt(0) % NAME_TABLE_SIZE;
      }

    private boolean stripSpace;
    private NameTableEntry[] entries_;

    }


  private static class NameTableEntry
    {
    public NameTableEntry(NameTable owner, String localName, QName nodeName, NameTableEntry next)
      {
      this.owner = owner;
      this.localName = localName;
      this.hashCode = localName.hashCode();
      this.nodeName = nodeName;
      this.next = next;
      }

    private NameTable owner;
    private final String localName;
    private final int hashCode;
    private QName nodeName;
    private final NameTableEntry next;
    }


  private static class UriItem
    {
    public UriItem(String uri, UriItem next, boolean stripSpace)
      {
      this(uri,next, new NameTable(stripSpace));
      }


    public UriItem(String uri, UriItem next, NameTable nameTable)
      {
      this.uri = uri;
      // Ids follow position from the tail, e.g. the third uri added after the default item gets 3.
      this.id = next == null ? 0 : next.id+1;
      this.next = next;
      this.nameTable = nameTable;
      }


    public UriItem copy()
      {
      // Rebuilds a chain of the same length, so every id is kept.
      return new UriItem(uri,next == null ? null : next.copy(), new NameTable(nameTable));
      }


    public UriItem last()
      {
      if (next == null)
        return this;
      return next.last();
      }


    private final String uri;
    private final int id;
    private final UriItem next;
    private final NameTable nameTable;
    }


  /**
   * Newest-first list of every pooled QName, prefix variants included.
   */
  private static class NameItem
    {
    public NameItem(QName name, NameItem n)
      {
      this.name = name;
      next = n;
      }


    private final QName name;
    private final NameItem next;
    }


  private NameItem firstNameItem_;
  private UriItem firstUriItem_;


  private UriItem defaultUriItem_;
  private int nextNameId_;
  private QNamePool createdFrom_;
  private boolean sealed_;
  private boolean stripSpace_;
  private boolean hasStripSpace_;

  }
