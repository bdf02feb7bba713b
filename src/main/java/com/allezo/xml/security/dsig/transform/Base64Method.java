/*
 * Implements the base64 transform by streaming the input data through a Base64 encoder into the
 * given byte stream. Only the OutputStream variant works, which is why canWriteToOutput reports
 * false. Input streams are copied as they are, cursor or output-capable data are serialized in
 * text format first, and any other data writes its own bytes.
 */
package com.allezo.xml.security.dsig.transform;

import com.allezo.io.FileUtil;
import com.allezo.xml.XmlResult;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.TextOutput;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.data.Data;
import com.allezo.xml.security.dsig.util.Base64;

import java.io.OutputStream;

public class Base64Method extends TransformMethod {

    public static final String ALGORITHM_URI = 
        "http://www.w3.org/2000/09/xmldsig#base64";

    public String getAlgorithmUri() {
        return ALGORITHM_URI;
    }

    public boolean canWriteToOutput() {
        return false;
    }

    public void process(ProcessContext context, Data data, 
            Output output) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void process(ProcessContext context, Data data, 
            OutputStream out) throws Exception {
        Base64.OutputStream base64Out = new Base64.OutputStream(out, 0);
        if (data.canProvideInputStream())
            FileUtil.copy(data.getInputStream(), base64Out);

        else if (data.canProvideCursor() || data.canWriteToOutput()) {
            OutputFormat format = new OutputFormat("text");
            // The cursor branch and the TextOutput branch share this format and a result that
            // writes into the encoder.
            XmlResult result = new XmlResult(base64Out);
            if (data.canProvideCursor()) {
                data.getCursor().writeTo(format, result);
            }

            else {
                TextOutput output = new TextOutput(format, result);
                data.write(context, output);
            }
        }

        else
            data.write(context, base64Out);

        // The flush pushes buffered encoder bytes into out; out itself is not closed here and
        // stays with the caller.
        base64Out.flush();
    }
}
