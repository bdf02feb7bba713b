package com.allezo.xml.security.dsig;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.security.dsig.key.KeySelectorFactory;
import com.allezo.xml.security.dsig.util.DefaultUriDereferencer;
import com.allezo.xml.security.dsig.util.UriDereferencer;

/**
 * A ProcessContext contains context information for the processing of a signed object.
 *
 * <p>Context information are:
 * <ul>
 * <li>a URI dereferencer,
 * <li>a CursorFactory,
 * <li>a KeySelectorFactory.
 * </ul>
 */
public class ProcessContext
{
    /**
     * Creates a process context without a signature.
     */
    public ProcessContext ()
    {
    }

    /**
     * Initializes this ProcessContext for the specified signature.
     */
    public ProcessContext (XmlSignature signature)
    {
	validating_ = true;
	signature.initProcessContext(this);
    }

    void init (XmlCursor c, int serial)
    {
	sigCursor_ = c;
	sigElemSerialId_ = serial;

	if (sigCursor_ == null)
	{
	    throw new IllegalArgumentException("signature was not created from a cursor");
	}
    }

    /**
     * Indicates whether this process context is for validation,
     * that is whether it has been created by ProcessContext(XmlSignature).
     * @return true if this process context is for signature validation
     */
    public boolean validating () { return validating_; }

    /**
     * Returns the UriDereferencer this process context uses.
     * You may replace the UriDereferencer by another one to facilitate various kinds of references.
     * @see #setUriDereferencer
     * @return the dereferencer
     */
    public UriDereferencer getUriDereferencer () { return dereferencer_; }

    /**
     * Sets a UriDereferencer this process context will use.
     * You may replace the UriDereferencer by another one to facilitate various kinds of references.
     * @see #getUriDereferencer
     * @param dereferencer a UriDereferencer
     * @throws IllegalArgumentException if dereferencer is null
     */
    public void setUriDereferencer (UriDereferencer dereferencer)
    {
	if (dereferencer == null)
	{
	    throw new IllegalArgumentException("dereferencer is null");
	}

	dereferencer_ = dereferencer;
    }

    /**
     * Returns the cursor of the signature object.
     */
    public XmlCursor getSigCursor () { return sigCursor_; }

    /**
     * Returns the serial id of the signature element in the cursor's document.
     */
    public int getSigElemSerialId () { return sigElemSerialId_; }

    /**
     * Returns the CursorFactory this process context uses.
     * @see #setCursorFactory
     * @return the cursor factory
     * @throws XmlConfigException the XML&nbsp;parser configuration fails
     */
    public CursorFactory getCursorFactory ()
    throws XmlConfigException
    {
	if (cursorFactory_ == null)
	{
	    cursorFactory_ = CursorFactory.newInstance();
	}

	return cursorFactory_;
    }

    /**
     * Sets a CursorFactory this process context uses.
     * By default, a factory created by CursorFactory.newInstance() is used.
     * @see #getCursorFactory
     * @param factory a CursorFactory
     */
    public void setCursorFactory (CursorFactory factory)
    {
	cursorFactory_ = factory;
    }

    /**
     * Returns the factory to create KeySelectors from input data,
     * creating a default one if none is set.
     * @return the KeySelectorFactory
     */
    public KeySelectorFactory getKeySelectorFactory ()
    {
        if (selectorFactory_ == null)
        {
            selectorFactory_ = new KeySelectorFactory();
        }

        return selectorFactory_;
    }

    /**
     * Sets the factory to create KeySelectors from input data.
     * @param factory the KeySelectorFactory
     */
    public void setKeySelectorFactory (KeySelectorFactory factory)
    {
        selectorFactory_ = factory;
    }

    private UriDereferencer dereferencer_ = new DefaultUriDereferencer();
    private CursorFactory cursorFactory_;
    private KeySelectorFactory selectorFactory_;
    private XmlCursor sigCursor_;
    private boolean validating_;
    private int sigElemSerialId_;
}
