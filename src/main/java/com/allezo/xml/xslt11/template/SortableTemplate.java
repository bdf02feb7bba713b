/*
 * Base for templates that carry a Sort, which subclasses read through the protected field and
 * other code reads through getSort.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xslt11.format.Sort;

public abstract class SortableTemplate extends Template {

  public SortableTemplate(Sort sort) {
    this.sort_ = sort;
  }

  public Sort getSort() {
    return sort_;
  }

  protected Sort sort_;

}
