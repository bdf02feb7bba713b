/*
 * Root of a normal-model document that also serves as its registry: it holds the base URI, the
 * name pool, the document id, elements by id value, unparsed entities and the line-number map.
 * Descendants reach it through getRoot for global ids and line numbers. getFragment copies the
 * subtree of an id element under a new root with the same name pool, document id and line map.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.NodeType;
import com.allezo.xml.model.Node;
import com.allezo.xml.model.NodeVisitor;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QNamePool;

import java.util.Hashtable;

final class NormalRootNode extends CompositeNode implements RootNode {

  public NormalRootNode(final String baseUri,
                        final QNamePool nodeNamePool,
                        final int documentId)
  {
    if (baseUri == null) {
      throw new IllegalArgumentException("base uri is null");
    }
    baseUri_      = baseUri;
    nodeNamePool_ = nodeNamePool;
    documentId_   = documentId;
    // getGlobalId later joins this prefix with the node's serial number.
    idPrefix_     = "d"+documentId_+"n";
  }

  private NormalRootNode(final NormalRootNode blueprint,
                         final String fragmentId,
                         final NormalNode firstChild)
  {
    // The fragment's base URI is the original with the id as the fragment; for example, 'a.xml'
    // with id 'x' gives 'a.xml#x'.
    this(blueprint.baseUri_+'#'+fragmentId, blueprint.nodeNamePool_, blueprint.documentId_);
    lineNumberMap_ = blueprint.lineNumberMap_; // share line number
    // The copied subtree keeps its serial numbers, so the shared line map still resolves them.
    firstChild_ = (TreeNode) firstChild.copy(this);
    increaseChildCount();
  }

  public int getType() {
    return NodeType.ROOT;
  }

  public RootNode getRoot() {
    return (RootNode) this;
  }

  public NamespaceDecl getNamespaceDecl() {
    return NamespaceDecl.XML_NAMESPACE_DECL;
  }

  public String getValue() {
    return getTextValue();
  }

  public Node getElementForId(final String id) {
    return idElements_ != null
         ? (ElementNode) idElements_.get(id)
         : null;
  }

  void setIdElement(final String id, final ElementNode element) {
    if (idElements_ == null) {
      idElements_ = new Hashtable(10);
    }
    // When an id is seen twice, the earlier element is put back, so the first registration for an
    // id wins.
    final Object o = idElements_.put(id, element);
    if (o != null) {
      // Reinstate element and ignore the one we passed
      idElements_.put(id, o);
    }
  }

  public String getUnparsedEntityUri(final String name) {
    return unparsedEntities_ != null
         ? (String) unparsedEntities_.get(name)
         : null;
  }

  void addUnparsedEntity(final String name, final String uri) {
    if (unparsedEntities_ == null) {
      unparsedEntities_ = new Hashtable(3);
    }
    unparsedEntities_.put(name, uri);
  }

  public int getDocumentId() {
    return documentId_;
  }

  public String getGlobalId(final int serialNumber) {
    int i = serialNumber;
    final int idn = idPrefix_.length();
    // Eleven characters leave room for the longest int string. Digits are written from the end of
    // the array and the prefix is copied in front of them; for example, document 2 and serial 15
    // give d2n15.
    final int cap = idn + 11; // max length of int string.
    final char s[] = new char[cap];
    int pos = cap;
    do {
      s[--pos] = (char) ('0' + (i % 10));
      i /= 10;
    }
    while (i > 0);
    for (i=idn-1; i>=0; i--) {
      s[--pos] = idPrefix_.charAt(i);
    }
    return new String(s, pos, cap - pos);
  }

  public String getDocumentBaseUri() {
    return baseUri_;
  }

  public boolean stripSpace() {
    return false;
  }

  public QNamePool getNodeNamePool() {
    return nodeNamePool_;
  }

  int getLineNumber(final NormalNode node) {
    // Returns -1 when no line numbers were collected for this document.
    return lineNumberMap_ == null
         ? -1
         : lineNumberMap_.getLineNumber(node.serialNumber_);
  }

  void setLineNumberMap(final LineNumberMap lineNumberMap) {
    lineNumberMap_ = lineNumberMap;
  }

  public RootNode getFragment(final String id) {
    final NormalNode node = (NormalNode) getElementForId(id);
    return (node == null) ? null : new NormalRootNode(this, id, node);
  }

  public void cleanup() {
    // nothing to do
  }

  public void accept(final NodeVisitor visitor) {
    visitor.root(this);
  }

  public String getModelName() {
    return MODEL_NAME;
  }

  public String toString() {
    // Shows only the last path segment of the base URI.
    final int p = baseUri_.lastIndexOf((int) '/');
    return toString(p == -1 ? baseUri_ : baseUri_.substring(p+1));
  }

  private QNamePool  nodeNamePool_;
  private String     baseUri_;
  private String     idPrefix_;
  private int        documentId_;
  private Hashtable  unparsedEntities_; // name -> system id
  private Hashtable  idElements_;
  private LineNumberMap lineNumberMap_;

  public static final
  String  MODEL_NAME = "normal";

}
