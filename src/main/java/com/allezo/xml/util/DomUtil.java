package com.allezo.xml.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Utility methods for the XML Document Object Model (DOM). 
 */
public abstract class DomUtil {

  /**
   * Get the parent or element that owns the attribute.
   */
  public static Node getParentOrOwner(Node node) {

      return (node.getNodeType() == Node.ATTRIBUTE_NODE ?
	((Attr)node).getOwnerElement() : node.getParentNode());
   }

  /**
   * Get the node for an inherited (namespace) attribute. Returns the
   * closest attribute found for the given local names. If an URI
   * is given, the attribute is looked up by namespace URI and local name.
   * @param node node to search inherited attribute for
   * @param uri URI of namespace for inherited attribute, null if not
   *  namespace aware
   * @param localName local name of inherited attribute
   * @return attribute node for inherited attribute, null if not found
   */
  public static Attr getInheritedAttribute(Node node, String uri,
	String localName) {

    int type;
    Attr attr = null;

    // Search all elements upwards
    
    while (node != null) {

      type = node.getNodeType();

      if (type == Node.ELEMENT_NODE && node.hasAttributes()) {

        // Found an element: get attribute set for element
        // If attr is valid, we're finished
      
	NamedNodeMap atts = node.getAttributes();

	// If no URI given, then document is not namespace aware
	
	if (uri == null) {
	  attr = (Attr)(atts.getNamedItem(localName));
	} else {
	  attr = (Attr)(atts.getNamedItemNS(uri, localName));
	}
	if (attr != null) return attr;
      }

      // Move up one level in tree
      
      node = getParentOrOwner(node);
    }
    
    return attr;
  }

  /**
   * Get the base URI of a node.
   * @param node node to get reference URI from
   * @param documentBaseUri the base URI of the document
   * @return URI for this node
   */
  public static String getXmlBaseUri(Node node, String documentBaseUri) {

      Attr attr;

      // Try to find xml:base
      
      if ((attr = getInheritedAttribute(node,
	XmlUtil.XML_NAMESPACE_URI, "base")) != null) {

        return UriUtil.getUri(attr.getNodeValue(), documentBaseUri);

      } else {

	// No base: return document base
	
	return documentBaseUri;
      }
  }

  /**
   * Check for xml:lang.
   * @param node node to check
   * @return xml:lang value if found, else null
   */
  public static String getXmlLanguage(Node node) {

    Attr xmlLang;
    return ((xmlLang = getInheritedAttribute(node,
	XmlUtil.XML_NAMESPACE_URI, "lang")) == null ? null :
	xmlLang.getValue());
  }

  /**
   * Return if preservation of xml:space attribute is requested.
   * @param node node to check
   * @return true if xml:space was found and has value 'preserve'
   */
  public static boolean getPreserveXmlSpace(Node node) {

    Attr xmlSpace;
    return ((xmlSpace = getInheritedAttribute(node,
	XmlUtil.XML_NAMESPACE_URI, "space")) == null ? false :
	xmlSpace.getValue().equals("preserve"));
  }

  /**
   * Get the first sibling of this node. This method determine the parent
   * of the node and returns its first child.
   */
  public static Node  getFirstSibling(Node node) {

      Node parent = node.getParentNode();

      if (parent != null) {
	return parent.getFirstChild();
      } else {
	Node prev;
	while ((prev = node.getPreviousSibling()) != null) {
	  node = prev;
	} 
      }
      
      return node;
   }

  /**
   * Get tree level of this node. The root of the tree has level 0.
   */
  public static int getNodeLevel(Node node) {

    int level = -1;

    while (node != null) {
      ++level;
      node = node.getParentNode();
    }

    return level;
  }

  /**
   * Get if an attribute is a namespace node.
   * @param att attribute to check
   */
  public static boolean isNamespaceNode(Node att) {

    return isNamespaceNode(att.getNodeName());
  }


  /**
   * Check for namespace prefix on an attribute name.
   * @param attName attribute name to check
   */
  public static boolean isNamespaceNode(String attName) {

    return (attName.startsWith("xmlns") &&
      (attName.length() == 5 || attName.charAt(5) == ':'));
  }

  /**
   * Get the namespace URI for a prefix of an element.
   * @param element element to use as anchor in tree
   * @param prefix namespace prefix to get
   * @return namespace URI requested, null if not found
   */
  public static String getNamespaceUri(Node element, String prefix) {

      int size, i;
      Attr attr;
      NamedNodeMap atts;

      // Namespace declarations are in the attributes of an element. We
      // traverse the tree upwards to find declarations. If the element
      // is an attribute, we use the owner.
      
      if (element.getNodeType() == Node.ATTRIBUTE_NODE) {
	element = ((Attr)element).getOwnerElement();
      }

      // Traverse upwards

      while (element != null) {

	atts = element.getAttributes();
	size = (atts == null ? 0 : atts.getLength());

	// Check all attributes for a matching prefix

	for (i = 0; i < size; ++i) {
	  attr = (Attr)atts.item(i);

	  if (isNamespaceNode(attr) &&
	     prefix.equals(attr.getLocalName())) {
	     return attr.getNodeValue();
	  }
	}

	// Move up one level in tree
      
        element = element.getParentNode();
      }
      
      // URI not found
      return null;
  }
  
  /**
   * Remove all empty text nodes and trim the others. This method should
   * not be called if a DTD or schema is available.
   * @param doc the document to process
   */
  public static void stripWhitespace(Document doc) {

    String value;
    try {
      doc.normalize();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Scan all text nodes

    DomDescendants desc= new DomDescendants(doc);
    Node node, sibling;

    while ((node = desc.next()) != null) {
      while (node != null && node.getNodeType() == Node.TEXT_NODE) {

	// Check value for white space characters
	
	value = node.getNodeValue().trim();
	if (value.length() == 0) {

	  // Advance the iteration before removing the node
	  
	  sibling = desc.next();
	  node.getParentNode().removeChild(node);

	  // Move to next

	  node = sibling;

        } else {

	  // Node has value, stop and replace with trimmed
	  
	  node.setNodeValue(value);
	  break;
        }
      }
    }
  }
}
