/*
 * Text node holding one run of character data as its value, with no name. Its string form writes
 * each newline as a backslash followed by n, so the output stays on one line.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.util.StringUtil;
import com.allezo.xml.NodeType;
import com.allezo.xml.model.NodeVisitor;

final class TextNode extends TreeNode {
  public TextNode(final String text) {
    text_ = text;
  }

  public int getType() {
    return NodeType.TEXT;
  }

  public String getName() {
    return null;
  }

  public String getValue() {
    return text_;
  }

  NormalNode createCopy() {
    return new TextNode(text_);
  }

  public void accept(final NodeVisitor visitor) {
    visitor.text(this);
  }

  public String toString() {
    return toString(StringUtil.replace(text_, "\n", "\\n"));
  }
  
  private String text_;
}
