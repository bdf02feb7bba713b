/*
 * Holds the ordered key items of a KeyInfo element and selects keys from them. Adding an item
 * makes this element its parent. Reading clears the list and lets the context's KeyItemFactory
 * fill it from the child nodes, and writing emits the items in list order. Type lookups scan
 * forward from a start index.
 */
package com.allezo.xml.security.dsig.key;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.SignatureElement;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;

public class KeyInfo 
	extends SignatureElement 
	implements KeySelector 
{
	public static final String NAME = "KeyInfo";

	private ArrayList items_ = new ArrayList();
	
	public KeyInfo() {
	}

	public KeyInfo(SignatureElement parent) {
		super(parent);
	}
	
	public String getElementName() {
		return NAME;
	}
	
	public int getItemCount() {
		return items_.size();
	}
	
	public KeyItem getItem(int i) {
		return (KeyItem)items_.get(i);
	}
	
	public int nextItemIndex(int start, int type) {
		// A negative start returns -1 without scanning; otherwise this returns the first index at
		// or after start whose item has the given type, or -1 if there is none.
		if(start >= 0) {
			for(int i = Math.max(0, start); i < getItemCount(); ++i) {
				if(getItem(i).getItemType() == type) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first item of the type, or null.
	 */
	public KeyItem getKeyItemForType(int type) {
		int i = nextItemIndex(0, type);
		return i == -1 ? null : getItem(i);
	}

	public void addItem(KeyItem item) {
		if(item == null) {
			throw new IllegalArgumentException("item is null");
		}
		item.setParent(this);
		items_.add(item);
	}
	
	public PublicKey getPublicKey(String algorithm) {
		int i = -1;
		// Starting from -1 makes the first scan begin at index 0; each later scan resumes just
		// past the previous match. Values with a null key or a different algorithm name are passed
		// over.
		while((i = nextItemIndex(i + 1, KeyItem.TYPE_VALUE)) != -1) {
			PublicKey publicKey = ((KeyValue)getItem(i)).getPublicKey();
			if((publicKey != null) && publicKey.getAlgorithm().equals(algorithm)) {
				return publicKey;
			}
		}
		return null;
	}
	
	protected void readContent(ReadContext context) 
    	throws XmlSignatureException, XmlConfigException, IOException 
    {
		// Clearing first means reading the same object twice does not accumulate items.
		items_.clear();

		// KeyItems are read from our child nodes
		if(context.getCursor().toFirstChild()) {
    		KeyItemFactory factory = context.getKeyItemFactory();
    		factory.readItems(context, this);
    		// Moves back to this element after the factory has walked the children; this runs only
    		// when the cursor actually went down to a child.
    		context.toParent();
		}
    }
    
    protected void writeContent(Output output) 
    	throws IOException 
    {
    	int count = getItemCount();
    	for(int i = 0; i < count; ++i) {
    		KeyItem item = getItem(i);
    		item.writeTo(output);
    	}
    }
}
