package com.allezo.xml.cursor;

import com.allezo.xml.NodeType;
import com.allezo.xml.name.QName;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;

import java.io.IOException;

/** 
 * Class for writing cursor subtrees to an Output object.
 */
public class CursorWriter {
	/**
	 * Creates CursorWriter for the subtree rooted at the cursor's position.
	 */
	protected CursorWriter(XmlCursor cursor, Output output) {
		this.cursor_=cursor;
		this.output_=output;
		
		OutputFormat outputFormat=output.getOutputFormat();
		String method=outputFormat.getMethod();
		
		// Only these two methods enable the subset handling and the element pruning.
		this.isC14nOutput_="c14n".equals(method) ||
			"c14n-exclusive".equals(method);
		this.excludedElementName_=isC14nOutput_ ? outputFormat.getC14nExclusiveElementQName() : null;
	}
	
	/**
	 * Gets the cursor that has been passed to the constructor. */
	public XmlCursor getCursor() {
		return cursor_;
	}
	
	/**
	 * Gets the Output passed to the constructor. */
	public Output getOutput() {
		return output_;
	}
	
	/**
	 * Sets a filter that may skip nodes. */
	public void setFilter(Filter filter) {
		this.filter_=filter;
	}
	
	/**
	 * Gets the filter that may skip nodes. */
	public Filter getFilter() {
		return filter_;
	}


	/**
	 * Writes the subtree rooted at the cursor passed to the constructor of
	 * CursorWriter. The cursor's position is preserved, even in case of IOException.
	 * 
	 * @throws IOException Can be thrown while writing the output.
	 */
	public void write() throws IOException {
		cursor_.pushPosition();
		try {
			// Only an element gets ancestor namespaces and xml: attributes. A root or any other
			// node is written as usual.
			boolean startElementSubset=isC14nOutput_ && cursor_.getNodeType()==NodeType.ELEMENT;
			
			if (startElementSubset) {
				writeC14nSubsetElement();
			} else {
				writeNode();
			}
		} finally {
			cursor_.popPosition();
		}
	}
	
	/**
	 * Writes the element at the cursor as a c14n document subset, including
	 * the parent's namespace declarations and inherited xml: attributes.
	 */
	protected void writeC14nSubsetElement() throws IOException {
		// A rejected element skips its whole subtree, including attributes and children.
		if (filter_!=null && !filter_.accept(cursor_)) {
			return;
		}
		
		XmlCursor c=cursor_;
		
		QName qname=c.getNodeQName();
		
		if (excludedElementName_!=null && excludedElementName_.equals(qname)) {
			return; // prune subtree
		}
		
		// The parent's declarations must reach the output before startElement. The position is
		// restored before this element's own name and declarations are read.
		c.pushPosition();
		if (c.toParent()) {
			output_.setSupersetNamespaceDecl(c.getNamespaceDecl());
		}
		c.popPosition();
		
		output_.startElement(qname.getNamespaceUri(), qname.getName(), 
			c.getNamespaceDecl(), qname.isCDataSectionName());

		// Inherited xml: attributes are written before the element's own attributes; exclusive
		// c14n does not inherit them.
		if (!"c14n-exclusive".equals(output_.getOutputFormat().getMethod())) {
			writeInheritedC14nAttr();
		}
			
		writeAttributes();
		writeChildren();
		output_.endElement();
	}
	
	
	/** 
	 * Writes the attributes of the http://www.w3.org/XML/1998/namespace namespace
	 * inherited from the ancestor elements, outermost first.
	 */
	private void writeInheritedC14nAttr() throws IOException {
		cursor_.pushPosition();
		if (cursor_.toParent() && cursor_.getNodeType()==NodeType.ELEMENT) {
			// Recursing first reaches the outermost element ancestor, so its attributes come out
			// first. Recursion stops at a parent that is not an element, such as the root.
			writeInheritedC14nAttr();	
				
			// This loop leaves the cursor on an attribute; popPosition() below restores it.
			while(cursor_.toNextAttribute()) {
				QName qname=cursor_.getNodeQName();
				if ("http://www.w3.org/XML/1998/namespace".equals(qname.getNamespaceUri())) {
					output_.addAttribute(qname.getName(), qname.getPrefix(), "http://www.w3.org/XML/1998/namespace",
						cursor_.getNodeValue());
				}					
			} 
		}
		
		cursor_.popPosition();
	}
	
	/**
	 * Writes the subtree at the current position of the cursor
	 */
	protected void writeNode() throws IOException {
		if (filter_!=null && !filter_.accept(cursor_)) {
			return;
		}
		
		Output output=output_;
        // Attribute, namespace, element-end and undefined nodes produce no output here.
        switch (cursor_.getNodeType()) {
		case NodeType.ELEMENT:
			writeElement();
			break;
		case NodeType.TEXT:
			output.addText(cursor_.getNodeValue());
			break;
		case NodeType.ROOT:
			// A root node has no tag; only its children are written.
			writeChildren(); // implied
			break;
		case NodeType.COMMENT:
			output.addComment(cursor_.getNodeValue());
			break;
		case NodeType.PROCESSING_INSTRUCTION:
			output.addProcessingInstruction(cursor_.getNodeName(), cursor_.getNodeValue());
			break;
		default:
			// ignore attributes
			break;
		}
	}
	
	/**
	 * Write the element rooted at the specified cursor position. 
	 */
	protected void writeElement() throws IOException {
		XmlCursor c=cursor_;
		
		QName qname=c.getNodeQName();
		
		// A match removes the element together with all its attributes and descendants.
		if(excludedElementName_!=null && excludedElementName_.equals(qname)) {
			return; // prune subtree
		}

		output_.startElement(qname.getNamespaceUri(), qname.getName(), 
			c.getNamespaceDecl(), qname.isCDataSectionName());
			
		writeAttributes();			
		writeChildren();
		output_.endElement();
	}
	
	/**
	 * Writes the attribute nodes of an element to the Output.
	 * */
	public void writeAttributes() throws IOException {
		// From an element, this moves to its first attribute. An element without attributes leaves
		// the cursor where it was.
		if (!cursor_.toNextAttribute()) {
			return;
		}

		do {
			// A rejected attribute is skipped, but iteration continues with the next one.
			if (filter_==null || filter_.accept(cursor_)) {
				QName qname=cursor_.getNodeQName();
				output_.addAttribute(qname.getName(), qname.getPrefix(), 
					qname.getNamespaceUri(), cursor_.getNodeValue());
			}
		} while (cursor_.toNextAttribute());
		// Returning to the element lets the caller continue with writeChildren() from the same
		// node.
		cursor_.toParent();
	}
	
	/**
	 * Writes the child nodes of the current node to the Output. */
	public void writeChildren() throws IOException {
		// writeNode() must leave the cursor on the node it started on, or toNextSibling() would
		// continue from the wrong place.
		if (!cursor_.toFirstChild()) {
			return;
		}

		do {
			writeNode();
		} while (cursor_.toNextSibling());
		// The cursor returns to the parent, leaving it where this method began.
		cursor_.toParent();
	}	


	/**
	 * Starts the element at the current cursor position on the Output if it
	 * is accepted by the filter and not excluded.
	 * 
	 * @return true if the element was started
	 * @throws IOException Can be thrown if the Output implementation receives an IOException.
	 */
	public boolean startElement() throws IOException {
		// Only a start tag is written, and only for an accepted, non-excluded element. When this
		// returns true, the caller owns the matching endElement().
		if (cursor_.getNodeType()!=NodeType.ELEMENT) {
			return false;
		}
		
		if (filter_==null || filter_.accept(cursor_)) {
			QName qname=cursor_.getNodeQName();
			
			if(excludedElementName_==null || !excludedElementName_.equals(qname)) {
				// write namespace declarations of element
				output_.startElement(qname.getNamespaceUri(), qname.getName(), 
					cursor_.getNamespaceDecl(), qname.isCDataSectionName());
				
				return true;
			}
		}

		return false;
	}
	
	/** Accepts nodes that are not of a certain type */
	public static class TypeFilter implements Filter {
		public TypeFilter(int type) {
			this.type_=type;
		}
		
		/**
		 * Returns true if the cursor's node type differs from the constructor's
		 * type argument.
		 */
		public boolean accept(XmlCursor cursor) {
			// This rejects only the one configured node type.
			return cursor.getNodeType()!=type_;
		}
		
		private int type_;
	}
	
	/** Accepts nodes that are not the node with a specific serial id */
	public static class SerialIdFilter implements Filter {
		public SerialIdFilter(int serialId) {
			this.serialId_=serialId;

		}
		
		/**
		 * Returns true if the cursor's node serial id differs from the constructor's
		 * serialId argument.
		 */
		public boolean accept(XmlCursor cursor) {
			// This rejects only the node with the given serial id; its subtree is skipped as well.
			return cursor.getNodeSerialId()!=serialId_;
		}
		
		private int serialId_;
	}
	
	/** Filter interface deciding which nodes are written */
	public static interface Filter {
		/**
		 * Returns true if the node at the cursor should be written. */
		public boolean accept(XmlCursor cursor);
	}
	
	/** The cursor the writer writes from. */
	protected XmlCursor cursor_;
	
	/** The output the writer writes to. */
	protected Output output_;
	
	/** The user-defined node filter when writing the subtree. */
	protected Filter filter_;
	
	/** flag that indicates if this writer writes c14n output */
	protected boolean isC14nOutput_;
	
	/** the element used to prune the c14n output */
	protected QName excludedElementName_;
}
