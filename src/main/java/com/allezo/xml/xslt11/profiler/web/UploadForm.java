package com.allezo.xml.xslt11.profiler.web;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Multipart form.
 */

public class UploadForm
{
  /**
   * Constructor.
   */

  public UploadForm ()
  {
    // The fields are added in display order, and readFields searches them in this order. Names
    // must be unique, because the first matching name takes the item.
    add (xmlFile    = new UploadField (UploadField.TYPE_FILE, "xmlfile", "XML document"));
    add (xslFile    = new UploadField (UploadField.TYPE_FILE, "xslfile", "Stylesheet(s)"));
    add (xslMainName = new UploadField (UploadField.TYPE_TEXT, "xslmain", "Main stylesheet"));
    add (includeExpr= new UploadField (UploadField.TYPE_CHECKBOX, "inclExpr", "profile expressions"));
    add (includeSort= new UploadField (UploadField.TYPE_CHECKBOX, "inclSort", "profile sort instructions"));
    add (threshold  = new UploadField (UploadField.TYPE_TEXT, "threshold", "Threshold in ms"));
    add (ok         = new UploadField (UploadField.TYPE_SUBMIT, "ok", null));


    // The checkboxes start checked so the blank form shows both options on.
    includeExpr.setBooleanValue (true);
    includeSort.setBooleanValue (true);
  }




  /**
   * Adds a field.
   */

  private void add (UploadField field)
  {
    fields_.add (field);
  }




  /**
   * Returns the indexed field.
   */

  private UploadField get (int i)
  {
    return  (UploadField)fields_.get  (i);
  }




  /**
   * Reads upload form.
   */

  public boolean readFields (HttpServletRequest request)  throws FileUploadException
  {
    // A request that is not multipart leaves every field untouched and returns false, so the
    // defaults stay in place.
    if (!ServletFileUpload.isMultipartContent (request))
    {
      return  false;
    }

    // Create a factory for disk-based file items
    DiskFileItemFactory factory = new DiskFileItemFactory();

    // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(factory);

    // Set the boolean fields to false.
    includeExpr.setBooleanValue (false);
    includeSort.setBooleanValue (false);


    // Parse the request
    List /* FileItem */ items = upload.parseRequest(request);
    // A browser leaves an unchecked checkbox out of the request. The false reset above is
    // therefore the only way such a box ends up off.
    for (int i = 0; i < items.size(); i++)
    {
      FileItem item = (FileItem)items.get (i);
      boolean matched = false;

      for (int f = 0; f < fields_.size(); f++)
      {
        UploadField field = get (f);
        // An item whose name matches no field is deleted. A name that occurs twice keeps the later
        // item.
        if (field.name.equals (item.getFieldName()))
        {
          if (field.getItem() != null)
          {
            field.getItem().delete();
          }
          field.setItem (item);
          matched = true;
          break;
        }
      }

      if (!matched)
      {
        item.delete();
      }
    }

    // The non-short-circuit & makes both checks run, so both file fields are marked MISSING when
    // both are absent.
    return  checkRequiredFile (xmlFile) &
            checkRequiredFile (xslFile);
  }






  /**
   * Checks the file field: assures the field has a valid value.
   */

  private boolean checkRequiredFile (UploadField field)
  {
    // An upload of zero bytes counts as missing. A status that is already not OK also fails the
    // check.
    if ((field.getItem() == null)||
        (field.getItem().getSize() == 0))
    {
      field.status  = UploadField.STATUS_MISSING;
    }

    return  field.status == UploadField.STATUS_OK;
  }






  /**
   * Cleans up the upload form. This method assures that all
   * FileItems have been deleted.
   */

  public void cleanup ()
  {
    // This has to run after the request is handled, or the disk-backed items keep their stored
    // data.
    for (int f = 0; f < fields_.size(); f++)
    {
      get (f).cleanup();
    }
  }






  public UploadField  xmlFile;
  public UploadField  xslFile;
  public UploadField  xslMainName;
  public UploadField  includeExpr;
  public UploadField  includeSort;
  public UploadField  threshold;
  public UploadField  ok;

  private ArrayList   fields_ = new ArrayList();


}
