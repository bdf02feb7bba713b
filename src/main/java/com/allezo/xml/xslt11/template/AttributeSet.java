/*
 * Holds the CreateAttribute instructions of an attribute-set and writes them in list order when
 * instantiated. Attributes merged from other sets through add(AttributeSet) are inserted before
 * the set's own attributes. They keep the order in which they were merged.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;
import java.util.Vector;

/**
 * An attribute-set.
 */

public class AttributeSet extends Template
{


  /**
   * Constructor.
   */

  public AttributeSet (String name)
  {
    name_ = name;
  }




  /**
   * Returns name.
   */

  public String getName ()
  {
    return  name_;
  }



	/**
	 * Accepts a visitor.
   */

  @Override
  public void accept (TemplateVisitor visitor)
  {
    // Passes the visitor to each attribute rather than reporting the set as one unit.
    final int           size;

    size            = attributes_.size ();
    for (int i = 0; i < size; i++)
    {
      ((CreateAttribute)attributes_.elementAt (i)).accept (visitor);
    }
  }




  /**
   * Adds an attribute.
   */

  public void add (CreateAttribute attribute)
  {
    attributes_.addElement (attribute);
  }





  /**
   * Adds attributes of the indicated attribute-set.
   */

  public void add (AttributeSet set)
  {
    int         size;

    size = set.attributes_.size ();
    attributes_.ensureCapacity (attributes_.size () + size);
    for (int i = 0; i < size; i++)
    {
      // The insertion index only grows. For example, own A, then set S with X and Y, gives X,Y,A;
      // a later set T with Z is inserted at index 2, giving X,Y,Z,A. Only the attributes S holds
      // at this call are copied.
      attributes_.insertElementAt (set.attributes_.elementAt (i), addNextFromSet_++);
    } // of loop through added attributes
  }






  @Override
  public void instantiate (XsltContext context, Output output) throws IOException {
    final int               size;

    size            = attributes_.size ();
    for (int i = 0; i < size; i++)
    {
      ((CreateAttribute)attributes_.elementAt (i)).instantiate (context, output);
    }
  }




  /**
   * Next insertion index for merged attributes, which equals the number of attributes merged so
   * far.
   */
  private int           addNextFromSet_;
  private Vector        attributes_     = new Vector (2, 0);
  private String        name_;

}
