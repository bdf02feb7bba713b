/*
 * Builds a normal-model tree from parse events. startBuild creates the root; element, text,
 * comment and processing instruction events then append nodes under the current parent, and
 * endBuild returns the root with any collected line numbers. Serial numbers rise in document
 * order, and room is kept after each element for its namespace nodes and attributes. One
 * endElement must close each startElement, all between startBuild and endBuild.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.util.TextBuffer;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.model.build.ElementInfo;
import com.allezo.xml.model.build.ModelBuilder;
import com.allezo.xml.model.build.ModelLocator;
import com.allezo.xml.name.QNamePool;

public class NormalModelBuilder extends ModelBuilder {
  public void startBuild(final String baseUri,
                         final QNamePool nodeNamePool,
                         final int documentId,
                         final ModelLocator locator,
                         final boolean collectLineNumbers)
  {
    root_          = new NormalRootNode(baseUri, nodeNamePool, documentId);
    currentParent_ = root_;
    currentNsDecl_ = root_.getNamespaceDecl();
    currentNsCount_= currentNsDecl_.size();
    lastChild_     = null;
    nextSerialNumber_ = 1;
    if (collectLineNumbers && locator != null) {
      collectLineNumbers_ = true;
      locator_            = locator;
      lineNumberMap_      = new LineNumberMap();
    }
    else {
      collectLineNumbers_ = false;
      locator_            = null;
      lineNumberMap_      = null;
    }
    root_.setSerialNumber(0); // The root is always zero
  }

  public RootNode endBuild() {
    if (root_ != null) {
      root_.setLineNumberMap(lineNumberMap_);
    }
    return root_;
  }

  protected int peekNextElementNumber() {
    return nextSerialNumber_;
  }

  public void startElement(final ElementInfo info) {
    // A plain element is used only when there are no attributes and the namespace declaration in
    // effect is still the parent's. Otherwise a complex element stores both.
    if (info.attrCount > 0 || currentNsDecl_ != currentParent_.getNamespaceDecl()) {
      final ComplexElementNode element = new ComplexElementNode(info.name, currentNsDecl_);
      startElement(element);
      // Reserves one serial number per in-scope namespace declaration, and attributes are numbered
      // after them. For example, element 4 with 2 declarations and 1 attribute gives namespaces 5
      // and 6, attribute 7, and 8 for the next node.
      nextSerialNumber_+= currentNsCount_;
      if (info.attrCount > 0) {
        // Set id attributes
        if (info.idValue != null) {
          root_.setIdElement(info.idValue, element);
        }
        // Add attributes
        AttributeNode node;
        final AttributeNode attributes[] = new AttributeNode[info.attrCount];
        for (int a=0; a<info.attrCount; a++) {
          node = attributes[a] = new AttributeNode(info.attrNames[a], info.attrValues[a], element);
          node.setSerialNumber(nextSerialNumber_++);
        }
        element.setAttributes(attributes);
      }
    }
    else {
      startElement(new ElementNode(info.name));
      nextSerialNumber_+= currentNsCount_;
    }
    if (collectLineNumbers_) {
      final int lineNumber = locator_.getLineNumber();
      if (lineNumber < 0) {
        // A negative line from the locator stops collection for the rest of this build; endBuild
        // still attaches the map gathered so far.
        collectLineNumbers_ = false;
      }
      else {
        // currentParent_ is now the new element, so the map records its serial number against the
        // line it starts on.
        lineNumberMap_.add(currentParent_.serialNumber_, lineNumber);
      }
    }
  }

  private void startElement(final ElementNode node) {
    addNode(node);
    currentParent_ = node;
    lastChild_     = null; // no children yet
  }

  public void endElement() {
    // The closed element becomes the last child, so the next node is attached as its sibling, and
    // the parent's namespace declaration comes back into effect.
    lastChild_     = currentParent_;
    currentParent_ = currentParent_.parent_;
    setNamespaceDecl(currentParent_.getNamespaceDecl());
  }

  public void addProcessingInstruction(final String target, final String data) {
    addNode(new PiNode(target, data));
  }

  public void addComment(final String data) {
    addNode(new CommentNode(data));
  }

  public void addUnparsedEntity(final String name, final String systemId) {
    root_.addUnparsedEntity(name, systemId);
  }

  private void addNode(final TreeNode node) {
    node.setSerialNumber(nextSerialNumber_++);
    if (lastChild_ == null) {
      currentParent_.setFirstChild(node);
    }
    else {
      lastChild_.setNextSibling(node);
    }
    lastChild_ = node;
  }

  public void addText(final TextBuffer text) {
    addNode(new TextNode(text.toString()));
  }

  public void addText(final String text) {
    addNode(new TextNode(text));
  }

  public void cleanup() {
    root_          = null;
    currentNsDecl_ = null;
    currentParent_ = null;
    lastChild_     = null;
  }

  private ModelLocator      locator_;
  private LineNumberMap     lineNumberMap_;
  private boolean           collectLineNumbers_;

  private NormalRootNode    root_;
  private TreeNode          lastChild_;
  private CompositeNode     currentParent_;
  private int               nextSerialNumber_;

  public static final
  String  MODEL_NAME = "normal";
}
