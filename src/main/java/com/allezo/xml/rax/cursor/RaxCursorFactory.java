/*
 * Builds RAX documents from XML sources and hands out cursors over them, under the factory name
 * "RAX". createDocument parses the source and, when the cursor properties ask for it, validates
 * the result, turning unexpected exceptions into parse errors. create builds a document and its
 * cursor in one call. Neither method releases a document that is the source's own data.
 */
package com.allezo.xml.rax.cursor;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.rax.RaxDocument;

import java.io.IOException;

public class RaxCursorFactory extends CursorFactory {

    public RaxCursorFactory() {
    }

    public RaxCursor createCursor(String uri, RaxDocument doc) {
        return new com.allezo.xml.rax.cursor.RaxCursor(uri, doc, cursorProperties_);
    }

    public RaxDocument createDocument(XmlSource xmlSource) throws IOException, XmlParseException {
        RaxDocument doc = null;
        try {
            doc = RaxDocument.createDocument(xmlSource);
            if (doc == null) {
                throw new XmlParseException("don't know how to create a xml document from " + xmlSource);
            }
            // A document that fails validation is released only if it was built here rather than
            // supplied as the source's data.
            if (cursorProperties_.isValidating() && !doc.validate()) {
                if (doc != xmlSource.getData()) {
                    doc.release();
                }
                throw new XmlParseException("document is not valid");
            }
            return doc;
        } catch (IOException ioe) {
            throw ioe;  
        }  catch (XmlParseException xpe) {
            throw xpe;
        } catch(Exception e) {
            throw new XmlParseException("error when creating the cursor", e);
        }
    }

    protected XmlCursor create(XmlSource xmlSource) throws XmlParseException, IOException, XmlConfigException  {
        RaxDocument doc = null;
        try {
            doc = RaxDocument.createDocument(xmlSource);
            return createCursor(xmlSource.getUri(), doc);
        } finally {
            // This runs whether the cursor was created or creation threw.
            if (doc != null && doc != xmlSource.getData()) {
                doc.release();
            }
        }
    }

    public String getName() {
        return "RAX";
    }


}
