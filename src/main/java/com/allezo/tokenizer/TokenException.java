/*
 * Carries an integer error code plus the offset, row and column where tokenizing failed, and turns
 * the code into text by looking it up as a key in a resource bundle for the default locale.
 */
package com.allezo.tokenizer;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TokenException extends java.lang.Exception {
    
    public TokenException(int error, int offset, int row, int column) {
        this.error = error;
        this.offset = offset;
        this.row = row;
        this.column = column;
        fillInStackTrace();
    }
    
    public String getMessage(String bundleName) {
        // The first message found is cached, so later calls return it for any bundle name;
        // fallback text is never cached.
        if (message != null)  {
            return message;
        }
        ResourceBundle b = ResourceBundle.getBundle(bundleName, Locale.getDefault());
        if (b == null) {
            return getClass().getName() + " error: " + error;
        }
        try {
            message = b.getString(Integer.toString(error));
            return message;
        } catch (MissingResourceException ex) {
            return getUndefinedMsg();
        }
    }
    
    protected String getUndefinedMsg() {
        return "Token error: " + error;
    }
    
    public int error;
    public int offset;
    public int row;
    public int column;
    protected String message = null;
}
