package com.allezo.xml.xslt11.profiler.web;

import org.apache.commons.fileupload.FileItem;

/**
 * Upload field wrapper.
 */

public class UploadField
{


  /**
   * Constructor.
   */

  public UploadField  (int type, String name, String label)
  {
    this.type   = type;
    this.name   = name;
    this.label  = label;
  }




  /**
   * Sets the string value for this field.
   */

  public void setStringValue (String value)
  {
    this.value_ = value;
  }




  /**
   * Returns the string value for this field.
   */

  public String getStringValue (String defaultValue)
  {
    return  value_ == null ? defaultValue : value_;
  }




  /**
   * Sets the boolean value for this field.
   */

  public void setBooleanValue (boolean value)
  {
    // A boolean is stored as presence, as with a submitted checkbox: "on" when true, null when
    // false.
    this.value_ = value ? "on" : null;
  }




  /**
   * Returns the boolean value for this field.
   */

  public boolean getBooleanValue ()
  {
    return  value_ != null;
  }





  /**
   * Returns an int value for this field.
   */

  public int getIntValue (int defaultValue)
  {
    try
    {
      // A missing or empty value returns the default and leaves the status unchanged. Only text
      // that does not parse sets STATUS_INVALID, and nothing here sets it back to OK.
      if ((value_ == null)|| (value_.length() <= 0))
      {
        return  defaultValue;
      }

      return  Integer.parseInt (value_);
    }
    catch (NumberFormatException e)
    {
      status    = STATUS_INVALID;
      return  defaultValue;
    }
  }






  /**
   * Assigns the item for this field.
   */

  public void setItem (FileItem item)
  {
    item_  = item;
    if (type != UploadField.TYPE_FILE)
    {
      // A file field keeps only the item, while every other field copies the item's text as its
      // value. item must not be null.
      value_ = item.getString ();
    }
  }




  /**
   * Returns the assigned item.
   */

  public FileItem getItem ()
  {
    return  item_;
  }




  /**
   * Deletes the assigned item if possible.
   */

  public void cleanup ()
  {
    // This removes the item's stored data. A field that never received an item is skipped.
    if (item_ != null)
    {
      item_.delete ();
    }
  }




  public static final int   TYPE_TEXT = 0;
  public static final int   TYPE_FILE = 1;
  public static final int   TYPE_SUBMIT = 2;
  public static final int   TYPE_CHECKBOX = 3;

  public static final int   STATUS_OK = 0;
  public static final int   STATUS_MISSING = 1;
  public static final int   STATUS_INVALID = 2;

  public final int    type;
  public final String name;
  public final String label;
  public int          status = STATUS_OK;

  private FileItem    item_;
  private String      value_;


}
