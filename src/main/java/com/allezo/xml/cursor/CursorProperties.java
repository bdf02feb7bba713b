package com.allezo.xml.cursor;

import com.allezo.xml.name.IdNameList;
import com.allezo.xml.name.QNamePool;

import org.xml.sax.EntityResolver;

/**
 * CursorProperties encapsulates settings for cursor creation from XML documents.
 */
public class CursorProperties {
	/**
	 * Copies the settings of a properties object to this
	 * object.
	 * @param source
	 */
	public void copy(CursorProperties source) {
		// This is a shallow copy, so the pool, name list and resolver end up shared. The document
		// id counter is copied, so both objects continue from the same value and can hand out
		// equal ids.
		this.collectLineNumbers_=source.collectLineNumbers_;
		this.validating_=source.validating_;
		this.nextDocumentId_=source.nextDocumentId_;
		this.qnamePool_=source.qnamePool_;
		this.idNameList_=source.idNameList_;
		this.entityResolver_=source.entityResolver_;
	}
	
	/** 
	 * Provides explicitly an IdNameList.
	 * @param idNameList the IdNameList of the factory's parser/validator
	 */
	public void setIdNameList(IdNameList idNameList) {
		this.idNameList_=idNameList;
	}

	/** 
	 * Gets the IdNameList if set. */
	public IdNameList getIdNameList() {
		return idNameList_;
	}
	
	/** 
	 * Provides explicitly an QNamePool.
	 * @param qnamePool the QNamePool of the factory's parser/validator
	 */
	public void setQNamePool(QNamePool qnamePool) {
		this.qnamePool_=qnamePool;
	}

	/** 
	 * Gets the QNamePool if explicitly set.
	 */
	public QNamePool getQNamePool() {
		return qnamePool_;
	}

	/** Either returns the qnamePool_ or creates a new QNamePool (if not set) */
	public QNamePool createOrGetQNamePool() {
		// When no pool is set, each call returns a new pool that is not stored. Two calls
		// therefore give two different pools.
		return qnamePool_!=null ? qnamePool_ : new QNamePool();
	}
	
	/** Sets value of next document id that is increased by
	 * createNextDocumentId()
	 */
	public void setNextDocumentId(int nextDocumentId) {
		this.nextDocumentId_=nextDocumentId;
	}

	/** Gets value of next document id and increase its value */
	public int createNextDocumentId() {
		// The current value is returned and then incremented, e.g. 5 is returned and the next call
		// gives 6.
		return nextDocumentId_++;
	}

    /** 
     * Request that line numbers are collected; note that
     * not all factories support line numbers.
     * @param b true if line numbers should be collected. The default mode is false.
     */
    public void setCollectLineNumbers(boolean b) {
    	this.collectLineNumbers_ = b;
	}
    
	/**
	 * Returns true if line numbers are collected */
	public boolean collectLineNumbers() {
		return collectLineNumbers_;
	}
	
	/** 
	 * Registers an entity resolver used to resolve external entities.
	 * @param entityResolver 
	 */
	public void setEntityResolver(EntityResolver entityResolver) {
		this.entityResolver_=entityResolver;
	}
	
	/**
	 * Gets the EntityResolver if set.
	 */
	public EntityResolver getEntityResolver() {
		return entityResolver_;
	}
	
	/**
	 * Sets whether cursors are created by validating the document.
	 */
	public void setValidating(boolean validating) {
		this.validating_ = validating;
	}
	
	/**
	 * Returns true if validating is set.
	 */
	public boolean isValidating() {
		return validating_;
	}
	
	private boolean collectLineNumbers_;
	private boolean validating_;
	private int nextDocumentId_;
	private QNamePool qnamePool_;
	private IdNameList idNameList_;
	private EntityResolver entityResolver_;
}
