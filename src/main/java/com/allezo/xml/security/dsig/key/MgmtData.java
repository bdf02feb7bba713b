package com.allezo.xml.security.dsig.key;

import com.allezo.xml.security.dsig.ReferentType;

/**
 * Text-only key item: reading and writing come from TextKeyItem, so the element's content is held
 * as a single string.
 */
public class MgmtData extends TextKeyItem {
	/** the XML element name, not including any namespace prefix: <tt>&quot;MgmtData&quot;</tt> */
	public static final String NAME = "MgmtData";
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getItemType()
	 */
	public int getItemType() {
		// 4, distinct from the other shown item types.
		return 4;
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getReferentType()
	 */
	public ReferentType getReferentType() {
		return ReferentType.MGMT_DATA;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getElementName()
	 */
	public String getElementName() {
		return "MgmtData";
	}
}
