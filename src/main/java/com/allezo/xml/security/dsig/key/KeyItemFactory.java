/*
 * Builds KeyItem objects from the child nodes of a KeyInfo element. readItems walks the sibling
 * nodes from the cursor, and adds each resulting item to the KeyInfo. Elements become items
 * through readItem, which dispatches on the element name; non-blank text becomes a plain item.
 * Names outside the known set go to readExtensionKeyItem, which throws unless a subclass overrides
 * it.
 */
package com.allezo.xml.security.dsig.key;

import com.allezo.xml.NodeType;
import com.allezo.xml.XmlConfigException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;

public class KeyItemFactory {
	/**
	 * Expects the cursor on the first child node and leaves it moved along the siblings, so the
	 * caller must return to the parent. Node types other than element and text add nothing.
	 */
	public void readItems(ReadContext context, KeyInfo keyInfo) 
		throws XmlSignatureException, XmlConfigException, IOException
	{	
		XmlCursor cursor = context.getCursor();
				
        do {
        	KeyItem item = null;
            switch(cursor.getNodeType()) {
            case NodeType.ELEMENT:
                // Keep the cursor position while the item is read.
                context.getCursor().pushPosition();
                // Reading the item may move the cursor into the element; popping restores it so
                // that toNextSibling continues from this element.
                item = readItem(context);                
                context.getCursor().popPosition();
                break;
            case NodeType.TEXT:
            	// This becomes a PlainKeyItem
            	item = readPlainItem(cursor.getNodeValue());
            	break;
            }
            // The item is null for blank text and for unhandled node types, so those are skipped.
            if(item != null) {
            	keyInfo.addItem(item);
            }
        } while(cursor.toNextSibling());
	}
	
	public PlainKeyItem readPlainItem(String s) {
		PlainKeyItem item = null;
		// Text that is only whitespace, such as the newlines and indentation between elements,
		// trims to empty and yields null.
		s = s.trim();
		if(s.length() != 0) {
			item = new PlainKeyItem();
			item.setValue(s);
		}
		return item;
	}
	
	private KeyItem readItem(ReadContext context)
		throws XmlSignatureException, XmlConfigException, IOException
	{
		if(context.matchName(KeyName.NAME)) 
        {
            return readName(context);
        } 
        else if(context.matchName("KeyValue")) 
        {
            return readValue(context);
        }
        else if(context.matchName("RetrievalMethod")) 
        {
            return readRetrievalMethod(context);
        } 
        else if(context.matchName("X509Data")) 
        {
            return readX509Data(context);
        }
        else if(context.matchName("PGPData")) 
        {
            return readPgpData(context);
        }
        else if(context.matchName("MgmtData")) 
        {
            return readMgmtData(context);
        }
        else 
        {
            // XmlSignatureException is itself an XmlSecurityException, so it is caught first and
            // rethrown unchanged. Only other XmlSecurityException subtypes are wrapped, which
            // keeps readItem within its declared exceptions.
            try {
                return readExtensionKeyItem(context);
            } catch (XmlSignatureException e) {
                throw e;
            } catch (XmlSecurityException e) {
                throw new XmlSignatureException(e);
            }
        }
	}

	/**
	 * Reads a key item of another namespace or name; override to support one.
	 */
	protected KeyItem readExtensionKeyItem(ReadContext context)
		throws XmlSecurityException, XmlConfigException, IOException
	{
		// By default any unrecognised element fails, with its local name in the message.
		throw new XmlSignatureException(
			"unknown key item: " +
			context.getCursor().getNodeLocalName()
			);
	}
	
    /**
     * This reader and those below each create an empty item and have it read its own content at
     * the current cursor position.
     */
    public KeyName readName(ReadContext context) 
    	throws XmlSignatureException, XmlConfigException, IOException
    {
        KeyName keyName = new KeyName();
        keyName.read(context);
        return keyName;
    }

    public KeyValue readValue(ReadContext context) 
    	throws XmlSignatureException, XmlConfigException, IOException
    {
        // Steps into the first child element, if there is one, so that createValue can choose the
        // class by that element's name and the value reads from it. The move back to the parent
        // happens only when the cursor went down.
        boolean hasChildElement = context.toFirstChildElement();
        KeyValue value = createValue(context, hasChildElement);
        value.read(context);
        if(hasChildElement) {
            context.toParent();
        }
        
        return value;		
	}
    
    public KeyValue createValue(ReadContext context, boolean hasChildElement)
    	throws XmlSignatureException
    {
        // With no child element the result is a PlainKeyValue. A DSA or RSA child name picks that
        // class, and any other child falls back to OtherKeyValue, which keeps the element as
        // parsed content.
        if(!hasChildElement) {
            return new PlainKeyValue();
        } else if(context.matchName(DsaKeyValue.VALUE_NAME)) {
            return new DsaKeyValue();
        } else if(context.matchName("RSAKeyValue")) {
            return new RsaKeyValue();
        } else {
        	return new OtherKeyValue();
        }
    }
    
    
    public RetrievalMethod readRetrievalMethod(ReadContext context) 
    	throws XmlSignatureException, XmlConfigException, IOException
    {
        RetrievalMethod retrivalMethod = new RetrievalMethod();
        retrivalMethod.read(context);
        return retrivalMethod;
	}
    
    public X509Data readX509Data(ReadContext context) 
    	throws XmlSignatureException, XmlConfigException, IOException
    {	
        X509Data x509Data = new X509Data();
        x509Data.read(context);
        return x509Data;
	}
    
    public MgmtData readMgmtData(ReadContext context) 
    	throws XmlSignatureException, XmlConfigException, IOException
    {	
        MgmtData mgmtData = new MgmtData();
        mgmtData.read(context);
        return mgmtData;
	}

    public PgpData readPgpData(ReadContext context) 
    	throws XmlSignatureException, XmlConfigException, IOException
    {	
        PgpData data = new PgpData();
        data.read(context);
        return data;
	}
	
	/**
	 * Returns rather than throws, so the caller writes throw unknownElement(...). For example,
	 * what = "key item" with local name Foo gives "unknown key item element: Foo".
	 */
	protected XmlSignatureException unknownElement(String what, ReadContext context) {
		return unknownElement(what, context.getCursor().getNodeLocalName());
	}
	
	protected XmlSignatureException unknownElement(String what, String localName) {
		return new XmlSignatureException("unknown " + what + " element: " + localName);
	}

}
