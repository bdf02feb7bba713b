/*
 * Restricts stylesheets run by the profiler servlet: script execution and extra document output or
 * input are always refused with a SecurityException. Replacing the manager is allowed only by
 * another instance of exactly this class.
 */
package com.allezo.xml.xslt11.profiler.web;

import com.allezo.xml.xslt11.XsltSecurityManager;

/**
 * Xslt Security manager for the profiler servlet.
 */

public class ServletXsltSecurityManager extends XsltSecurityManager
{


  @Override
  public void checkExecuteScript
    (String xslUri, String language, String src, String content) throws SecurityException
  {
    throw new SecurityException ("scripts not allowed");
  }



  @Override
  public void checkDocumentWrite (String xslUri, String parentUri, String href) throws SecurityException {
    throw new SecurityException ("multiple document output not allowed");
  }



  @Override
  public void checkDocumentRead (String href, String baseUri) throws SecurityException {
    throw new SecurityException ("multiple document input not allowed");
  }



  /**
   * Allows replacement only by a manager of the same class.
   */

  @Override
  public void checkReplace (XsltSecurityManager manager) throws SecurityException
  {
    // Compares exact classes, so even a subclass of this manager is refused.
    if (manager.getClass() != this.getClass())
    {
      throw new SecurityException ("cannot replace ServletSecurityManager");
    }
  }



}
