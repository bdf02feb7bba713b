package com.allezo.xml.xslt11.template;

/**
 * Implemented by holders whose child template can be swapped for another.
 */
public interface TemplateHolder {

  /**
   * Replaces template with another template.
   */
  public void replaceTemplate(Template org, Template repl);

}
