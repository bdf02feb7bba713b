/*
 * Implements the enveloped-signature transform: it serializes the signature's own document with
 * the Signature element's subtree left out. readContent records the signature element's position,
 * and process needs that position. The stream variant runs process through a C14n output. Only
 * validation is handled; signing throws. The nested Writer does the filtering by excluding a range
 * of node serial ids.
 */
package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.SignatureInput;
import com.allezo.xml.security.dsig.data.Data;

import java.io.IOException;
import java.io.OutputStream;

public class EnvelopedSigMethod extends TransformMethod {

    public static final String ALGORITHM_URI = 
        "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

    private XmlCursor.Position sigElementPosition_;

    public String getAlgorithmUri() {
        return ALGORITHM_URI;
    }

    protected void readContent(SignatureInput input) throws IOException, 
            XmlConfigException {
        super.readContent(input);
        // Captured while the transform is read so that process can find the signature element
        // later; if it stays null, validation throws.
        sigElementPosition_ = input.getSignatureElementNodeId();
    }

    public boolean canWriteToOutput() {
        return true;
    }

    public void process(ProcessContext context, Data data, 
            Output output) throws Exception {
        if (context.validating()) {
            if (sigElementPosition_ == null)
                throw new XmlSecurityException(
                        "position of signature element not initialized");

            // make sure we have an XmlCursor and the signature element
            // position belongs to it
            XmlCursor cursor = null;
            boolean inputValid = false;
            // The removal is defined on node ids of the signature's document, so a stream or a
            // cursor on another document is rejected.
            if (data.canProvideCursor()) {
                cursor = data.getCursor();
                inputValid = sigElementPosition_.belongsTo(cursor);
            }
            if (!inputValid)
                throw new XmlSecurityException("enveloped signature transform "+
                        "needs signature document as input");

            Writer writer = new Writer(cursor, sigElementPosition_);
            writer.writeCursor(cursor, output);
        }
        else {
            throw new UnsupportedOperationException("signing not yet implemented");
        }
    }

    public void process(ProcessContext context, Data data, 
            OutputStream out) throws Exception {
        // write the filtered nodes through a C14n output
        Output output = getC14nOutput(false, false, out);
        // endDocument runs only when process succeeds, while cleanup runs on every path, including
        // failures.
        try {
            process(context, data, output);
            output.endDocument();
        }
        finally {
            output.cleanup();
        }
    }

    /**
     * Hides ids in [signature id, id of the first node after its subtree). For example, a
     * signature id of 40 with a following node id of 57 hides ids 40 to 56; the filter depends on
     * the subtree's ids lying in that range.
     */
    private static class Writer extends FilterWriter {

        // nodes which have serial id >= excludeFrom_ && serial id < excludeTo_
        // are excluded from the output to simulate removal of the
        // signature node from the XML-Document.
        private int excludeFrom_, excludeTo_;

        public Writer(XmlCursor cursor, XmlCursor.Position sigElementPosition) {
            excludeFrom_ = sigElementPosition.getNodeSerialId();

            // the cursor position is restored afterwards
            XmlCursor.Position pos = cursor.getPosition();
            try {
                cursor.setPosition(sigElementPosition);
                // If no node follows the subtree, the bound is Integer.MAX_VALUE and everything
                // from the signature onward is hidden.
                excludeTo_ = getNextNonSubtreeSerialId(cursor);
            }
            finally {
                // The caller's cursor position is restored because writeCursor later starts from
                // the cursor's current node.
                cursor.setPosition(pos);
            }
        }

        protected boolean accept(XmlCursor cursor) {
            int id = cursor.getNodeSerialId();
            return (id < excludeFrom_ || id >= excludeTo_);
        }
    }
}
