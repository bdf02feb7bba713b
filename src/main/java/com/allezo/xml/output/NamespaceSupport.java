package com.allezo.xml.output;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.util.XmlUtil;

import java.io.IOException;

/**
 * Support for keeping track of namespace scope outside of a tree,
 * e.g., in a streaming event-based system like SAX.
 */
public class NamespaceSupport {
  
  //-------------------------------------------------------------------------
  // Interface
  //-------------------------------------------------------------------------
  
  /**
   * Declare the given namespace URI with the given prefix.
   * @param prefix The qualified name prefix to declare (may be null).
   * @param namespaceUri The namespace URI to declare.
   * @param isSingleScope if true, an existing binding of the prefix may be
   *                  shadowed; else an exception is thrown
   * @throws IOException The prefix is already bound to another namespace
   *                     URI and shadowing is not allowed.
   */
  public void addDeclaration(String prefix, String namespaceUri, boolean isSingleScope) throws IOException {
    // true allows rebinding a prefix. false throws IOException when the prefix is bound to a
    // different URI.
    int shadowMode = isSingleScope ? SHADOW_ALLOW : SHADOW_ERROR;
    addDeclaration(prefix, namespaceUri, shadowMode);

  }
  
  /** Called when an element starts. */
  public void startElement(String namespaceUri, NamespaceDecl nsContext, NamespaceDecl lastContext) throws IOException {
    // The level is raised first so that declarations collected below carry this element's level,
    // which endElement uses to pop them.
    level_++;
    elementDeclaration_ = null;
    NamespaceDecl nc = nsContext;
    // Only declarations added since lastContext are walked, and the stop is found by identity, not
    // equality.
    while (nc != null && nc != lastContext) {
      // The xml prefix is predeclared and is never emitted; of a prefix declared more than once
      // since lastContext only the innermost binding counts.
      if (!nc.isXmlNamespaceDecl() && nsContext.find(nc.getPrefix()) == nc) {
        addDeclaration(nc.getPrefix(), nc.getNamespaceUri(), true);
      }
      nc = nc.next();
    }
    if (namespaceUri == null && declaration_ != null && declaration_.isDefaultNsDeclared) {
      addDeclaration("", "", true);
    }

  }
  
  /**
   * Called when an element ends.
   */
  public void endElement() {
    // This pops only this level's entries. It relies on the chain being ordered newest-first, with
    // levels never increasing along next. elementDeclaration_ is left alone until the next
    // startElement.
    while (declaration_ != null && declaration_.level == level_) {
      declaration_ = declaration_.next;
    }
    level_--;
  }
  
  /**
   * Get the namespace declarations whose scope is the new element.
   * @return the first declaration for the element or null (declarations are chained)
   */
  public Declaration getElementDeclarations() {
    return elementDeclaration_;
  }

  /**
   * Adjusts the given attribute name and declares its namespace if
   * necessary.
   * @param name        The normalized name of the attribute.
   * @param prefix      The prefix part - may be null.
   * @param namespaceUri   The namespace URI (may be null or empty).
   * @return String     The adjusted name, qualified with the
   *                    namespace prefix if present.
   * @throws IOException IO error.
   */
  public String adjustAttributeName(String name, String prefix, String namespaceUri) throws IOException {
    // Unqualified attributes and xml-prefixed attributes keep their name unchanged.
    if (namespaceUri == null || namespaceUri.length() == 0 || "xml".equals(prefix)) {
      return name;  // not in a namespace, or xml namespace
    }
    if (prefix != null && prefix.length() > 0) {
      String declaredUri = getUri(prefix);
      if (namespaceUri.equals(declaredUri)) {
        return name; // already defined otherwise apply new prefix
      } else if (declaredUri == null || getElementUri(prefix) == null) {
        // The prefix is unbound or not declared on the current element, so it can be declared here.
        addDeclaration(prefix, namespaceUri, true);
        return name;
      }
    }
    String newPrefix = getPrefix(namespaceUri);
    if (newPrefix == null || newPrefix.length() == 0) { // not defined, or only as the default namespace
      do {
        // Generated prefixes are "ns0", "ns1" and so on, skipping any prefix already in scope.
        // Only reset() restarts the counter.
        newPrefix = "ns" + namespaceCounter_++;
      } while (getUri(newPrefix) != null); // make sure it is not used in one of the scopes
      addDeclaration(newPrefix, namespaceUri, false);
    }
    String localName = XmlUtil.getLocalPart(name);
    return (newPrefix.length() > 0) ? (newPrefix + ':' + localName) : localName;
  }
  
  /**
   * Finds the prefix associated with the given namespace URI.
   * @param namespaceUri The namespace URI.
   * @return The prefix associated with the given namespace URI.
   */
  public String getPrefix(String namespaceUri) {
    // The newest binding is found first, so the innermost declaration of a URI wins.
    Declaration d = declaration_;
    while (d != null) {
      if (d.uri.equals(namespaceUri)) {
        return d.prefix;
      }
      d = d.next;
    }
    return null;
  }
  
  /**
   * Finds the namespace URI associated with the given prefix.
   * @param prefix The namespace prefix.
   * @return The namespace URI associated with the given prefix.
   */
  public String getUri(String prefix) {
    Declaration d = declaration_;
    while (d != null) {
      if (d.prefix.equals(prefix)) {
        return d.uri;
      }
      d = d.next;
    }
    return null;
  }
  
  public String getElementUri(String namespaceUri) {
    Declaration d = elementDeclaration_;
    while (d != null) {
      // The argument is compared against prefixes, and only declarations on the current element
      // are searched.
      if (d.prefix.equals(namespaceUri)) {
        return d.uri;
      }
      d = d.next;
    }
    return null;
  }
  
  public void reset() {
    level_ = 0;
    declaration_ = null;
    namespaceCounter_ = 0;
    
  }


  //-------------------------------------------------------------------------
  // Protected
  //-------------------------------------------------------------------------
  
  /** No validation - allow shadowing */
  public static final int SHADOW_ALLOW = 0;
  /** Ignore the new declaration */
  public static final int SHADOW_IGNORE = 1;
  /** Report a fatal error */
  public static final int SHADOW_ERROR = 2;
  
  /**
   * The current declaration. Declarations are chained - if a prefix is
   * redefined, the redefinition is added to the start of hte chain. As
   * long as no declaration of the same level is earlier in the chain, this
   * is just the correct behavior.
   */
  protected Declaration declaration_;
  /**
   * All declarations defined on the current element.
   */
  protected Declaration elementDeclaration_;
  /**
   * The current element level
   */
  protected int level_;
  /**
   * int used for auto-generation of namespace identifiers.
   */
  protected int namespaceCounter_;

  /**
   * Add a namespace declaration and just try to shadow it. If the binding
   * already exists, do nothing - else add a new declaration with
   * the current level.
   * @param prefix The string to use as prefix for the binding - may be null.
   * @param namespaceUri The namespace URI
   * @throws IOException The namespace is rejected.
   */
  protected void addDeclaration(String prefix, String namespaceUri, int shadowMode) throws IOException {
    // A null prefix or URI is stored as "", so later equals() calls never see null.
    prefix = (prefix == null) ? "" : prefix;
    namespaceUri = (namespaceUri == null) ? "" : namespaceUri;
    Declaration d = declaration_;
    while (d != null) {
      // Only the innermost binding of the prefix is checked, and an identical binding is a no-op.
      if (d.prefix.equals(prefix)) {
        if (d.uri.equals(namespaceUri)) {
          return;
        } else if (shadowMode == SHADOW_IGNORE) {
          return;
        } else if (shadowMode == SHADOW_ERROR) {
          throw new IOException("cannot add namespace '" + prefix + '=' + namespaceUri + "': prefix already in use");
        }
        // SHADOW_ALLOW falls through and pushes the new binding over the old one.
        break;
      }
      d = d.next;
    }
    declaration_ = new Declaration(prefix, namespaceUri, level_, declaration_);
    // For the default namespace, isDefaultNsDeclared records whether a non-empty default is in
    // scope. A default already declared on this element is updated in place instead of being
    // listed twice.
    if (prefix.length() == 0) {
      declaration_.isDefaultNsDeclared = (namespaceUri.length() != 0);
      Declaration ed = elementDeclaration_;
      while (ed != null) {
        if (ed.prefix.length() == 0) {
          ed.uri = namespaceUri;
          return;
        }
        ed = ed.next;
      }
    }
    elementDeclaration_ = new Declaration(prefix, namespaceUri, level_, elementDeclaration_);
  }

  //-------------------------------------------------------------------------
  // Declaration
  //-------------------------------------------------------------------------
  
  public static class Declaration {
    public String uri;
    public final String prefix;
    public final Declaration next;
    final int level;
    boolean isDefaultNsDeclared; // if true a non-empty default namespace is in scope, so elements with a null namespaceUri need xmlns=""

    public Declaration(String prefix, String uri, int level, Declaration next) {
      this.prefix = prefix;
      this.uri = uri;
      this.level = level;
      this.next = next;
      if (next != null) {
        // Each node inherits the flag from the chain below it, so the head always reflects the
        // current scope.
        this.isDefaultNsDeclared = next.isDefaultNsDeclared;
      }
    }

    public String getName() {
      // For example, prefix "a" gives "xmlns:a", and "" gives "xmlns".
      return (prefix.length() == 0) ? "xmlns" : ("xmlns:" + prefix);
    }
  }


}
