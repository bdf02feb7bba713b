/*
 * Reports invalid node-value uses, keeping the item list passed in and exposing its count and
 * items by index.
 */
package com.allezo.xml.rax.fastxslt;

import com.allezo.xml.XmlConfigException;

import java.util.ArrayList;

public class FastStylesheetException extends XmlConfigException
{
  FastStylesheetException(ArrayList invalidItems)
  {
    // An empty list fails here, since get(0) throws.
    super("invalid use of a node-value in " + invalidItems.size() + " item(s), first: " + invalidItems.get(0));
    invalidItems_ = invalidItems;
  }
  
  public int getItemCount()
  {
    return invalidItems_.size();
  }
  
  public Object getItem(int i)
  {
    return invalidItems_.get(i);
  }
  
  private ArrayList invalidItems_;
}
