/*
 * Mutable holder for a namespace URI, local name and prefix, with no validation or normalization
 * of any value. setData replaces all three at once, and the protected fields let subclasses read
 * and write them directly.
 */
package com.allezo.xml.name;

public class QNameData
  {
  public String getLocalName()
    {
    return localName_;
    }

  public void setLocalName(String localName)
    {
    localName_ = localName;
    }

  public String getNamespaceUri()
    {
    return namespaceUri_;
    }

  public void setNamespaceUri(String namespaceUri)
    {
    namespaceUri_ = namespaceUri;
    }

  public String getPrefix()
    {
    return prefix_;
    }

  public void setPrefix(String prefix)
    {
    prefix_ = prefix;
    }


  public void setData(String uri, String localName, String prefix)
    {
    namespaceUri_ = uri;
    localName_ = localName;
    prefix_ = prefix;
    }

  protected String namespaceUri_;
  protected String localName_;
  protected String prefix_;

  }
