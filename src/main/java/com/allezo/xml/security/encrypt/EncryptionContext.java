/*
 * Carries the settings shared by an encryption or decryption call: a cursor factory and a key
 * selector, each created with defaults on first get if none was set, and an optional security
 * provider that stays null unless set.
 */
package com.allezo.xml.security.encrypt;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.cursor.CursorFactory;

import java.security.Provider;

/**
 * This class provides a supporting context for XML encryption 
 * operations. 
 * 
 * @see com.allezo.xml.security.encrypt.EncryptedData
 * @see com.allezo.xml.security.encrypt.KeySelector
 */
public class EncryptionContext {

    private CursorFactory cursorFactory_;
    private KeySelector keySelector_;
    private Provider provider_;
    
    public CursorFactory getCursorFactory() throws XmlConfigException {
        if (cursorFactory_ == null) {
            cursorFactory_ = CursorFactory.newInstance();
        }
        return cursorFactory_;
    }
    
    public void setCursorFactory(CursorFactory factory) {
        cursorFactory_ = factory;
    }
    
    public KeySelector getKeySelector() {
        if (keySelector_ == null) {
            keySelector_ = new KeySelector();
        }
        return keySelector_;
    }
    
    public void setKeySelector(KeySelector keySelector) {
        // Passing null makes the next getKeySelector create a fresh default selector.
        keySelector_ = keySelector;
    }
    
    public Provider getSecurityProvider() {
        return provider_;
    }
    
    public void setSecurityProvider(Provider provider) {
        provider_ = provider;
    }
}
