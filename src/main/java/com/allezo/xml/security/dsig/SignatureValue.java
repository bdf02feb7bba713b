package com.allezo.xml.security.dsig;

import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.util.Base64;

import java.io.IOException;

/**
 * The base64 encoded signature value.
 */
public class SignatureValue extends SignatureElement {
  private String value_;
  private byte[] bytes_;

  public String getElementName() {
    return "SignatureValue";
  }

  /**
   * Returns the base64 encoded value.
   *
   * @return the base64 value.
   */
  public String getValue() {
    return value_;
  }

  /**
   * Returns the decoded signature value.
   *
   * @return the signature value or null if no value has been set.
   */
  public byte[] getBytes() {
    // decode base64 value only if/when needed
    if (bytes_ == null && value_ != null) {
      // Decoded on first use and cached, so later calls return the same array instance.
      bytes_ = Base64.decode(value_);
    }
    return bytes_;
  }

  protected void readContent(ReadContext readContext) {
    // read the raw base64 text
    value_ = readContext.getCursor().getNodeValue();
    bytes_ = null;
  }

  protected void writeContent(Output output) throws IOException {
    if (value_ != null) {
      // The value comes from a read document and may hold markup characters, so it is escaped.
      output.addText(value_);
    }
  }
}
