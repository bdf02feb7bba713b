/*
 * Keeps the set of attribute names, each a namespace URI plus local part, that count as ID
 * attributes. The constructor seeds it with xml:id and the WS-Security utility Id, add appends
 * further names, and isId reports whether a given name matches any entry. Both add and isId
 * synchronize on the instance, so names can be added while lookups run.
 */
package com.allezo.xml.name;

import java.util.ArrayList;
import java.util.List;

public class IdNameList
  {
  /**
   * Holds Name entries in insertion order and may contain duplicates.
   */
  private List list_;


  public IdNameList()
    {
    list_ = new ArrayList();

    // the XML id attribute is always id
    list_.add(NAME_XMLID);
    // the WS-Security utility 1.0 Id attribute
    list_.add(NAME_WSUID);
    }

  
  private static class Name 
    {
    private Name(String ns, String n)
      {
      namespaceUri_ = ns;
      localPart_ = n;
      }
    
    /**
     * A null namespace matches only a null namespace, and the local part is compared
     * case-sensitively, so "ID" does not match "Id".
     */
    private boolean equals(String ns, String n)
      {
      return localPart_.equals(n)
        && (namespaceUri_ == null ? ns == null : namespaceUri_.equals(ns));
      }

    private final String namespaceUri_;
    private final String localPart_;
    }


  /**
   * A null namespace URI is accepted and means the name is in no namespace.
   */
  public synchronized void add(String namespaceUri, String localPart)
    {
    if (localPart == null)
      throw new IllegalArgumentException("localPart is null");
    list_.add(new Name(namespaceUri,localPart));
    }


  public synchronized boolean isId(String ns, String n)
    {
    // Any single match returns true, so scanning from the newest entry gives the same answer as
    // scanning from the oldest.
    for (int i = list_.size() - 1;  i >= 0; i--)
      {
      Name name = (Name) list_.get(i);
      if (name.equals(ns,n))
        return true;
      }
    return false;
    }
  
  
  /**
   * Only the namespace URI and local name are used, and the prefix plays no part in the match.
   */
  public boolean isId(QName idName)
    {
    return isId(idName.getNamespaceUri(), idName.getLocalName());
    }


  private static final Name NAME_XMLID 
    = new Name("http://www.w3.org/XML/1998/namespace", "id");
  
  private static final Name NAME_WSUID 
    = new Name("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wsswssecurity-utility-1.0.xsd","Id");

  }
