/*
 * Element node whose name, prefix and namespace come from its QName and whose value is the
 * concatenated text of its descendants. It stores no namespace declaration, so its scope is the
 * parent's. getNamespaceNodes turns the in-scope declaration chain into namespace nodes on demand.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.NodeType;
import com.allezo.xml.model.Node;
import com.allezo.xml.model.NodeVisitor;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;

class ElementNode extends CompositeNode {

  public ElementNode(final QName name) {
    name_ = name;
  }

  final public int getType() {
    return NodeType.ELEMENT;
  }

  final public String getValue() {
    if (firstChild_ == null) {
      return "";
    }
    // We try to avoid creating a StringBuffer
    TreeNode n = firstChild_;
    if (n.getType() == NodeType.TEXT && n.next_ == null) {
      return n.getValue();
    }
    return getTextValue();
  }

  public QName getQName() {
    return name_;
  }

  final public String getName() {
    return name_.getName();
  }

  public String getPrefix() {
    return name_.getPrefix();
  }

  public String getLocalName() {
    return name_.getLocalName();
  }

  public String getNamespaceUri() {
    return name_.getNamespaceUri();
  }

  public boolean hasName(final QName queryName) {
    return name_.equalsName(queryName);
  }

  public boolean hasNamespaceUri(final QName queryName) {
    return name_.getNamespaceUriId() == queryName.getNamespaceUriId();
  }

  public Node[] getNamespaceNodes() {
    NamespaceDecl namespaceDecl = getNamespaceDecl();
    final int count = namespaceDecl.size();
    NamespaceNode nodes[] = new NamespaceNode[count];
    String prefix, uri;
    // This flag stays true until the first empty-prefix entry is met, and only that entry decides
    // whether a default namespace node exists. A skipped empty default is never put into nodes, so
    // the prefix check alone would not catch later empty-prefix entries.
    boolean defaultNsFound = true;
    NamespaceNode nsNode;
    boolean add;
    int k = 0, i, j;
    // Namespace nodes take the serial numbers right after the element, which the builder reserves
    // per in-scope declaration. For example, an element numbered 5 with three declarations gets
    // namespace nodes numbered at most 6, 7 and 8.
    int serial = serialNumber_ + 1;
    for (i=0; i<count; i++) {
      add       = true;
      prefix    = namespaceDecl.getPrefix();
      // check if namespace has been overriden.
      for (j=0; j<k; j++) {
        // An earlier entry in the chain with the same prefix wins, so later entries for that
        // prefix are skipped.
        if (prefix.equals(nodes[j].getName())) {
          add = false;
          break;
        }
      }
      if (add) {
        uri    = namespaceDecl.getNamespaceUri();
        if (prefix.length() == 0) {
          if (defaultNsFound) {
            defaultNsFound = false;
            if (uri == null || uri.length() == 0) {
              add = false; // no default namespace or default namespace was removed
            }
          }
          else {
            add = false;  // only one default namespace node
          }
        }
        if (add) {
          nsNode = nodes[k++] = new NamespaceNode(prefix, uri, this);
          nsNode.setSerialNumber(serial++);
        }
      }
      namespaceDecl = namespaceDecl.next();
    }
    // Shrinks the array when overridden or removed entries left slots unused.
    if (k < count) {
      final NamespaceNode all[] = nodes;
      nodes = new NamespaceNode[k];
      System.arraycopy(all, 0, nodes, 0, k);
    }
    return nodes;
  }

  public boolean stripSpace() {
    return name_.stripSpace();
  }

  NormalNode createCopy() {
    return new ElementNode(name_);
  }

  public void accept(final NodeVisitor visitor) {
    visitor.element(this);
  }

  public String toString() {
    return toString(name_.getName());
  }

  protected QName name_;
}
