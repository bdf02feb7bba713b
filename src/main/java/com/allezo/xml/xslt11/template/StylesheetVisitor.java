/*
 * Callbacks for the top-level parts of a stylesheet: the default rule list, global variables,
 * named keys and the output format.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xslt11.pattern.Key;

public interface StylesheetVisitor {

  public void defaultTemplateRules(TemplateRuleList list);

  public void globalVariable(Variable var);

  public void key(String name, Key key);

  public void outputFormat(OutputFormatTemplate format);

}
