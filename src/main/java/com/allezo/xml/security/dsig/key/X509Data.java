package com.allezo.xml.security.dsig.key;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * This class represents the &lt;dsig:X509Data&gt; element.
 * 
 * <P>The &lt;X509Data&gt; element does not always directly contain a public key.  Instead, one or more
 * of its children must be defined, as defined in the list below, which in turn may lead to one or more 
 * certificates that contain the 
 * public key.  Because there are several possible combinations, the general way to work with these 
 * objects is to call {@link #getItemCount} to get the number of children of &lt;X509Data&gt;, and 
 * then iterate over this list and process each object in a type-specific manner.
 * 
 * <P>Each child's class indicates the type of the child.  The list below shows the child element
 * and the corresponding class that represents it:
 * 
 * <PRE>
 * &lt;X509IssuerSerial&gt;........  {@link com.allezo.xml.security.dsig.key.X509Data.IssuerSerial}
 * &lt;X509SKI&gt;................... {@link com.allezo.xml.security.dsig.key.X509Data.Ski}
 * &lt;X509SubjectName&gt;........... {@link com.allezo.xml.security.dsig.key.X509Data.SubjectName}
 * &lt;X509Certificate&gt;........... {@link com.allezo.xml.security.dsig.key.X509Data.Certificate}
 * &lt;X509CRL&gt;................... {@link com.allezo.xml.security.dsig.key.X509Data.Crl}
 * (other elements, not defined by the XMLDSig specification).... {@link com.allezo.xml.security.dsig.key.X509Data.Other}
 * </PRE>
 * 
 * <P>In order to determine which type a particular child is, each item returns one of
 * the following integer constants from {@link Item#getX509ItemType()}:
 * 
 * <UL>
 * <LI>X509DATA_ISSUER_SERIAL: child is {@link com.allezo.xml.security.dsig.key.X509Data.IssuerSerial}
 * <LI>X509DATA_SKI: child is {@link com.allezo.xml.security.dsig.key.X509Data.Ski}
 * <LI>X509DATA_SUBJECT_NAME: child is {@link com.allezo.xml.security.dsig.key.X509Data.SubjectName}
 * <LI>X509DATA_CERTIFICATE: child is {@link com.allezo.xml.security.dsig.key.X509Data.Certificate}
 * <LI>X509DATA_CRL: child is {@link com.allezo.xml.security.dsig.key.X509Data.Crl}
 * <LI>X509DATA_OTHER child is not one of these element types
 * </UL>
 */
public class X509Data extends KeyItem {
	/** the XML element name, not including any namespace prefix: <tt>&quot;X509Data&quot;</tt> */
	public static final String NAME = "X509Data";

	/** element type constant defined in this class  */
	public static final int X509DATA_ISSUER_SERIAL = 0;
	/** element type constant defined in this class  */
	public static final int X509DATA_SKI = 1;
	/** element type constant defined in this class  */
	public static final int X509DATA_SUBJECT_NAME = 2;
	/** element type constant defined in this class  */
	public static final int X509DATA_CERTIFICATE = 3;
	/** element type constant defined in this class  */
	public static final int X509DATA_CRL = 4;
	/** element type constant defined in this class  */
	public static final int X509DATA_OTHER = 5;
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getReferentType()
	 */
	public ReferentType getReferentType() {
		return ReferentType.X509_DATA;
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getItemType()
	 */
	public int getItemType() {
		// 3, distinct from the other shown item types.
		return 3;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getElementName()
	 */
	public String getElementName() {
		return "X509Data";
	}
	
	/**
	 * Gets the number of child items.
	 * @return 	an integer
	 */
	public int getItemCount() {
		return items_.size();
	}
	
	/**
	 * Returns the variant object of the indexed child &lt;X509Data&gt; item.  Typically one of:
	 * <UL>
	 * <LI>{@link com.allezo.xml.security.dsig.key.X509Data.IssuerSerial}
	 * <LI>{@link com.allezo.xml.security.dsig.key.X509Data.Ski}
	 * <LI>{@link com.allezo.xml.security.dsig.key.X509Data.SubjectName}
	 * <LI>{@link com.allezo.xml.security.dsig.key.X509Data.Certificate}
	 * <LI>{@link com.allezo.xml.security.dsig.key.X509Data.Crl}
	 * <LI>{@link com.allezo.xml.security.dsig.key.X509Data.Other}
	 * </UL>
	 * @param index		the zero-based index of the item
	 * @return	the item
	 */
	public Item getItem(int index) {
		// Items enter only through addItem, so a returned item is never null. An index outside 0
		// to getItemCount() - 1 throws IndexOutOfBoundsException.
		return (Item)items_.get(index);
	}
	
	/**
	 * Adds an {@link com.allezo.xml.security.dsig.key.X509Data.Item} to this element.
	 * @throws IllegalArgumentException if the item is <tt>null</tt>
	 */
	public void addItem(Item item) {
		// Rejecting null keeps every stored item non-null. writeContent relies on this when it
		// calls writeTo on each item.
		if (item == null) {
			throw new IllegalArgumentException("item is null");
		}
		items_.add(item);
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#readContent(com.allezo.xml.security.dsig.ReadContext)

	 */
	protected void readContent(ReadContext context) throws XmlSignatureException, XmlConfigException, IOException {
		// Cleared so a reread replaces the earlier items rather than appending to them.
		items_.clear();
		// first child
		context.toRequiredFirstChildElement();
		// can be x509certificate, x509skis, x509issuerserials, x509subjectnames, and x509CRLs,  but no order
		do {
			// Each child becomes one item in document order, and types may repeat and mix. At
			// least one child is required by the call above.
			if (context.matchName("X509IssuerSerial")) {
				// x509IssuerSerial
				context.toRequiredFirstChildElement();
				// Inside X509IssuerSerial the order is fixed: X509IssuerName, then
				// X509SerialNumber.
				context.checkName("X509IssuerName");
				String name = context.getValue();
				context.toRequiredNextSiblingElement();
				context.checkName("X509SerialNumber");
				// The serial number is read and kept as an int.
				int number = context.getIntValue();
				// Back to X509IssuerSerial so the loop moves on to its next sibling.
				context.toParent();
				addItem(new IssuerSerial(name, number));
			} else if (context.matchName("X509SubjectName")) {
				// subject name 
				addItem(new SubjectName(context.getValue()));
			} else if (context.matchName("X509SKI")) {
				// read as a CryptoBinary
				addItem(new Ski(context.getCryptoBinaryValue()));
			} else if (context.matchName("X509Certificate")) {
				// also can be read as a CryptoBinary
				addItem(new Certificate(context.getCryptoBinaryValue()));
			} else if (context.matchName("X509CRL")) {
				// same as certificates
				addItem(new Crl(context.getCryptoBinaryValue()));
			} else {
				// Only the presence of an unrecognized child is kept; its name and content are
				// dropped.
				addItem(new Other());
			}
		} while (context.toNextSiblingElement());
		// Return the cursor to X509Data for the caller.
		context.toParent();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeContent(com.allezo.xml.output.Output)
	 */
	protected void writeContent(Output context) throws IOException {
		int count = getItemCount();
		for (int i = 0; i < count; ++i) {
			// Items are written in list order. An Other item makes this throw Error, since
			// Other.writeTo always throws.
			getItem(i).writeTo(context);
		}
	}
	
	private ArrayList items_ = new ArrayList();
	
	
	/**
	 * The possible child elements of &lt;X509Data&gt;.
	 */
	public static abstract class Item {
		/**
		 * Identifies the type of this variant &lt;X509Data&gt; item object.
		 */
		public abstract int getX509ItemType();
		
		/**
		 * Should write the &lt;X509Data&gt; item to the output.
		 */
		public abstract void writeTo(Output context) throws IOException;
	}
	
	
	/**
	 * Abstract class that represents &lt;X509CRL&gt;, &lt;X509Certificate&gt; and &lt;X509SKI&gt; children.
	 */
	public static abstract class CryptoBinaryItem extends Item {
		/**
		 * Gets the Base64-encoded String value of the CryptoBinaryItem.
		 * @return	a string with the text of the item
		 */
		public String getValue() {
			// Throws NullPointerException when the held CryptoBinary is null; neither the
			// constructor nor set rejects null.
			return value_.getText();
		}
		
		/**
		 * Gets a BigInteger number that represents the value.
		 */
		public BigInteger getNumber() {
			// Same null case as getValue.
			return value_.getNumber();
		}
		
		/**
		 * Gets the CryptoBinary that represents this binary object.
		 * @return	a {@link CryptoBinary} instance 
		 */
		public CryptoBinary get() {
			return value_;
		}
		
		/**
		 * Explicitly sets the CryptoBinary.
		 */
		public void set(CryptoBinary value) {
			value_ = value;
		}
		
		/**
		 * Creates an object to wrap a {@link CryptoBinary} object which represents this item.
		 * @param value		the {@link CryptoBinary} that represents the item.
		 */
		public CryptoBinaryItem(CryptoBinary value) {
			set(value);
		}
		
		protected CryptoBinary value_;
	}
	
	
	/**
	 * Represents the &lt;X509IssuerSerial&gt;.
	 */
	public static class IssuerSerial extends Item {
		/* (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#getX509ItemType()
		 */
		public int getX509ItemType() {
			return X509DATA_ISSUER_SERIAL;
		}
		
		/**
		 * Gets the issuer name.
		 * @return 	a string with the value of the &lt;X509IssuerName&gt; element
		 */
		public String getName() {
			return name_;
		}
		
		/**
		 * Gets the serial number.
		 */
		public int getNumber() {
			return number_;
		}
		
		/**
		 * Explicitly assigns both the name and numeric serial number of the certificate.
		 * @param name		the X509Name value
		 * @param number	the X509Number value
		 */
		public void set(String name, int number) {
			name_ = name;
			number_ = number;
		}
		
		/**
		 * Creates an object to wrap both the name and numeric serial number of the certificate.
		 * @param name		the X509Name value
		 * @param number	the X509Number value
		 */
		public IssuerSerial(String name, int number) {
			set(name, number);
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#writeTo(com.allezo.xml.output.Output)
		 */
		public void writeTo(Output context) throws IOException {
			// X509IssuerName is always written, and is empty when the name is null. The serial
			// number is written in decimal, e.g. 4096 becomes "4096" and -7 becomes "-7".
			context.startElement("http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial");
			context.startElement("http://www.w3.org/2000/09/xmldsig#", "X509IssuerName");
			if (name_ != null) {
				context.addText(name_);
			}
			context.endElement();
			context.startElement("http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber");
			context.addText(String.valueOf(number_));
			context.endElement();
			context.endElement();
		}
		private String name_;
		private int number_;
	}
	
	
	/**
	 * Represents the &lt;X509SubjectName&gt;.
	 */
	public static class SubjectName extends Item {
		/* (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#getX509ItemType()
		 */
		public int getX509ItemType() {
			return X509DATA_SUBJECT_NAME;
		}
		
		/**
		 * Gets the string value of the element.
		 * @return 	a string with the value of the element
		 */
		public String get() {
			return name_;
		}
		
		/**
		 * Explicitly assigns the value of the element.
		 * @param name		the value of the element
		 */
		public void set(String name) {
			name_ = name;
		}

		/**
		 * Creates an object to represent the value of the &lt;X509SubjectName&gt;.
		 * @param name		the value of the &lt;X509SubjectName&gt; 
		 */
		public SubjectName(String name) {
			set(name);
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#writeTo(com.allezo.xml.output.Output)
		 */
		public void writeTo(Output context) throws IOException {
			context.startElement("http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");
			// A null name gives an empty X509SubjectName element.
			if (name_ != null) {
				context.addText(name_);
			}
			context.endElement();
		}
		
		private String name_;
	}
	
	
	/**
	 * Represents the &lt;X509SKI&gt;.
	 */
	public static class Ski extends CryptoBinaryItem {
		/* (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#getX509ItemType()
		 */
		public int getX509ItemType() {
			return X509DATA_SKI;
		}
		
		/**
		 * Creates an object to wrap a {@link CryptoBinary} that represents the &lt;X509SKI&gt;.
		 * @param value		the <tt>&lt;X509SKI&gt;</tt> CryptoBinary
		 */
		public Ski(CryptoBinary value) {
			super(value);
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#writeTo(com.allezo.xml.output.Output)
		 */
		public void writeTo(Output context) throws IOException {
			// value_ goes to writeCryptoBinary as held, null included.
			writeCryptoBinary(context, "X509SKI", value_);
		}
	}
	
	
	/**
	 * Represents the &lt;X509CRL&gt;.
	 */
	public static class Crl extends CryptoBinaryItem {
		/* (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#getX509ItemType()
		 */
		public int getX509ItemType() {
			return X509DATA_CRL;
		}
		
		/**
		 * Creates an object to wrap a {@link CryptoBinary} that represents the &lt;X509CRL&gt;.
		 * @param value		the <tt>&lt;X509CRL&gt;</tt> CryptoBinary
		 */
		public Crl(CryptoBinary value) {
			super(value);
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#writeTo(com.allezo.xml.output.Output)
		 */
		public void writeTo(Output context) throws IOException {
			writeCryptoBinary(context, "X509CRL", value_);
		}
	}
	
	
	/**
	 * Represents the &lt;X509Certificate&gt;.
	 */
	public static class Certificate extends CryptoBinaryItem {
		/* (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#getX509ItemType()
		 */
		public int getX509ItemType() {
			return X509DATA_CERTIFICATE;
		}
		
		/**
		 * Creates an object to wrap a {@link CryptoBinary} that represents the &lt;X509Certificate&gt;.
		 * @param value		the <tt>&lt;X509Certificate&gt;</tt> CryptoBinary
		 */		
		public Certificate(CryptoBinary value) {
			super(value);
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#writeTo(com.allezo.xml.output.Output)
		 */
		public void writeTo(Output context) throws IOException {
			writeCryptoBinary(context, "X509Certificate", value_);
		}
	}
	
	
	/**
	 * Represents an unknown &lt;X509Data&gt; item.
	 */
	public static class Other extends Item {
		/* (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#getX509ItemType()
		 */
		public int getX509ItemType() {
			// Other items carry no data, so there is nothing to set after creation.
			return X509DATA_OTHER;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.allezo.xml.security.dsig.key.X509Data.Item#writeTo(com.allezo.xml.output.Output)
		 */
		public void writeTo(Output context) throws IOException {
			// the content of an unknown item is not kept, so it cannot be written
			throw new Error();
		}
	}
}
