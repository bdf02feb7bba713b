package com.allezo.xml.xslt11;

/**
 * Restricted access for security-relevant XSLT functions.
 * <p>
 * The behaviour of the engine concerning disallowed file
 * accesses and other accesses to the local file system
 * can be controlled by installing a security manager in
 * the engine. Whenever a security-relevant task is performed,
 * a permission check in the XsltSecurityManager is done; this
 * can result in an exception being thrown. You can suppress
 * that by installing an adequate manager that allows certain
 * accesses but not others. The default XsltSecurityManager
 * implementation allows everything, so if you do not install
 * a XsltSecurityManager, everything is allowed.
 * <p>
 * There is also a global security manager instance. That
 * global manager is never null; by default the DEFAULT
 * instance, which allows everything, is used as global
 * manager instance.
 * <p>
 * A XsltSecurityManager object can be replaced by another object by calling
 * replace(). The old manager decides via checkReplace() whether it may be
 * replaced; if it denies that, an exception is produced.
 * <p>
 * The basic idea is that an implementation of this class
 * must give the permission or deny permission. Therefore,
 * if a permission is denied, a SecurityException is thrown.
 * <p>
 * It is your responsibility to throw a SecurityException if an operation shall fail.
 */
public class XsltSecurityManager
{
  /**
   * This the XsltSecurityManager object that is used as global
   * manager instance unless another one is set.
   */
  public static final XsltSecurityManager DEFAULT = new XsltSecurityManager();

  /**
   * Sets the new global security manager instance.
   * The global manager will never be null, but DEFAULT
   * if no other manager object is set.
   * <p>
   * If the current global XsltSecurityManager instance's
   * checkReplace() throws an exception, the replacing
   * is of course not allowed.
   * @param manager the new global manager instance;
   * or null if it shall be reset to DEFAULT.
   * @throws SecurityException if the global manager object
   * replacing is not allowed.
   */
  public static void setGlobalInstance(XsltSecurityManager manager)
  {
    // A null argument resets to DEFAULT, so the global instance is never null.
    if (manager == null) manager = DEFAULT;
    // The current global manager checks before the field changes. If it throws, the old manager
    // stays in place.
    global_.checkReplace(manager);
    global_ = manager;
  }

  /**
   * Returns the global manager instance or
   * DEFAULT if none has been set yet.
   * Will never be null.
   */
  public static XsltSecurityManager getGlobalInstance()
  {
    // global_ starts as DEFAULT because DEFAULT is initialized earlier in textual order. Moving
    // the field above DEFAULT would leave global_ null.
    return global_;
  }

  /**
   * Replaces the current security manager by another manager object.
   * Use this method to replace a non-global manager instance by another one.
   * @param oldMgr the old security manager object that shall
   * be replaced. The old manager implementation decides if the
   * replacing is granted.
   * @param newMgr the new security manager object,
   * or null if it shall be reset to the DEFAULT instance.
   * @return the object that is now the new security manager,
   * thus the DEFAULT manager instance if newMgr is null.
   * @throws SecurityException if the old manager denies
   * permission to be replaced by the new manager.
   */
  public static XsltSecurityManager replace(XsltSecurityManager oldMgr, XsltSecurityManager newMgr)
    throws SecurityException
  {
    // Nothing is stored here; the caller must keep the returned manager.
    if (newMgr == null) newMgr = DEFAULT;
    // With no old manager there is nobody to ask, so the replacement is granted. The base
    // checkReplace is empty, so replacing a plain XsltSecurityManager, DEFAULT included, is always
    // allowed; only subclasses can deny.
    if (oldMgr != null) oldMgr.checkReplace(newMgr);
    return newMgr;
  }

  /**
   * This method is called when somebody wants to replace this
   * security manager by another security manager, including
   * replacing the global security manager instance.
   * The processor may keep a reference to a XSLT script,
   * so the replacing could result in weird program behaviour.
   * If the caller wants to take that risk, this method
   * simply returns.
   * @throws SecurityException if the replacing of this
   * manager by the given manager is not allowed.
   */
  public void checkReplace(XsltSecurityManager manager)
    throws SecurityException
  {
  }

  /**
   * Indicates that a document shall be opened for reading.
   * You can limit all read statements by throwing a security
   * exception if you don't want the given file to be read.
   * @throws SecurityException if access to the given document
   * is not allowed.
   */
  public void checkDocumentRead(String href, String baseUri)
    throws SecurityException
  {
  }

  /**
   * Indicates that a document shall be opened for writing.
   * You can limit all write statements by throwing a security
   * exception if you don't want the given file to be written.
   * @param xslUri the href of the script who tries to write a document -
   * can be null if the script has never been loaded via a URL.
   * @param parentUri see checkDocumentRead.
   * @throws SecurityException to indicate that access
   * on that document is not allowed.
   */
  public void checkDocumentWrite(String xslUri, String parentUri, String href)
    throws SecurityException
  {
  }

  /**
   * Indicates that a script shall be executed.
   * You can limit all external scripts by throwing a security
   * exception if you don't want the script to be executed.
   * Extensions to the XSLT specs also count into this,
   * so you can also deny a certain extension by disallowing the matching script.
   * @throws SecurityException if executing the script is not allowed.
   */
  public void checkExecuteScript(String xslUri, String language, String src, String content)
    throws SecurityException
  {
  }

  // the global security manager instance:
  private static XsltSecurityManager global_ = DEFAULT;
}
