/*
 * Adapts the JAXP Transformer API onto a library Transformation, which does all the real work.
 * transform converts the TRaX source and result through TraxUtil and delegates. Parameters are
 * stored locally under converted names and also pushed to the transformation. Output properties
 * are read from the transformation's OutputFormat, layered over per-method defaults and cached
 * until setOutputProperty clears the cache. A URI resolver is wrapped before it is passed down,
 * while the error listener is only stored and returned.
 */
package com.allezo.xml.xslt11.trax;

import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.xslt11.Transformation;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * Implements a JAXP TRaX transformer.
 *
 */
public class TransformerImpl
extends Transformer
{
	/**
	 * Target of every forwarded call: parameter, resolver and output format changes all land here,
	 * so they persist across later transforms.
	 */
	private Transformation			transformation_;
	/**
	 * Null until the first setParameter call; keys are converted names, so getParameter must
	 * convert the same way to find them.
	 */
	private Hashtable				parameters_;
	private URIResolver				uriResolver_;
	private ErrorListener			errorListener_;
	/**
	 * Filled by the first getOutputProperty call and reset to null by setOutputProperty, so the
	 * next read rebuilds it; getOutputProperties itself never fills it.
	 */
	private Properties				cachedOutputProperties_;

	/**
	 * Shared by all instances and created lazily, one set per output method, on first request.
	 */
	private static Properties		defaultXmlProperties_;
	private static Properties		defaultHtmlProperties_;
	private static Properties		defaultTextProperties_;

	public TransformerImpl(Transformation xf)
	{
		transformation_ = xf;
	}

	public Transformation getTransformation()
	{
		return transformation_;
	}

	//---------------------------------------------------------
	public void transform(Source xmlSource, Result xsltResult)
	throws TransformerException
	{
		try
		{
			// Both conversions sit inside the try, so a failing conversion is reported as a
			// TransformerException too.
			XmlSource		in = TraxUtil.getXmlSource(xmlSource);
			XmlResult		out = TraxUtil.getXsltResult(xsltResult);

			transformation_.transform(in, out);
		}
		catch (TransformerException e)
		{
			// Rethrown unchanged so an existing TransformerException is not wrapped a second time.
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure is wrapped with the original exception as its cause.
			throw new TransformerException(e);
		}
	}

	//---------------------------------------------------------
	public void clearParameters()
	{
		if (parameters_ != null)
			parameters_.clear();
		// The transformation is cleared even when no parameter was ever set through this object.
		transformation_.clearParameters();
	}

	//---------------------------------------------------------
	public void setParameter(String name, Object value)
	{
		// Convert parameter name
		name = TraxUtil.convertQualifiedName(name);

		// Add to Hashtable of parameters, which may not otherwise exist.
		if (parameters_ == null)
			parameters_ = new Hashtable(10);
		// Hashtable rejects null values, so a null value removes the entry instead; the null is
		// still forwarded to the transformation below.
		if (value != null)
			parameters_.put(name, value);
		else
			parameters_.remove(name);

		// Update transformation with new or changed parameter
		transformation_.setParameter(name, value);
	}

	//---------------------------------------------------------
	public Object getParameter(String name)
	{
		// Returns null both when no parameter was ever set and when the name is unknown.
		return (parameters_ == null) ?
			null : parameters_.get(TraxUtil.convertQualifiedName(name));
	}

	//---------------------------------------------------------
	public URIResolver getURIResolver()
	{
		return uriResolver_;
	}

	//---------------------------------------------------------
	public void setURIResolver(URIResolver resolver)
	{
		uriResolver_ = resolver;
		// The TRaX resolver is kept as given for getURIResolver, while the transformation receives
		// the form produced by TraxUtil.
		transformation_.setUriResolver(TraxUtil.getUriResolver(resolver));
	}

	//---------------------------------------------------------
	public String getOutputProperty(String name)
	{
		if (cachedOutputProperties_ == null)
			cachedOutputProperties_ = getOutputProperties();
		return cachedOutputProperties_.getProperty(name);
	}

	//---------------------------------------------------------
	public Properties getOutputProperties()
	{
		// Create from default properties based upon the output method
		OutputFormat	outputFormat = transformation_.getOutputFormat();
		Properties		defaultProps = getDefaultOutputProperties(
			outputFormat.getMethod());
		// Values put below override the defaults; getProperty falls back to them, so for html with
		// no indent value, getProperty("indent") yields "yes".
		Properties		props = new Properties(defaultProps);

		OutputFormat.Option option;
		String				value;

		// An option whose formatValue is null is not put, so the method default stays visible for
		// it.
		for (int i = 0; i < 13; i ++)
		{
			option = OutputFormat.getOption(i);
			value = outputFormat.formatValue(option);
			if (value != null)
				props.put(option.getName(), value);
		}
		return props;
	}

	//---------------------------------------------------------
	private Properties getDefaultOutputProperties(String method)
	{
		// Methods other than text and html, including null, fall through to the XML defaults at
		// the end.
		if (method == "text")
		{
			if (defaultTextProperties_ == null)
			{
				defaultTextProperties_ = new Properties();
				defaultTextProperties_.put("method", "text");
				defaultTextProperties_.put("media-type", "text/plain");
			}
			return defaultTextProperties_;
		}

		if (method == "html")
		{
			if (defaultHtmlProperties_ == null)
			{
				defaultHtmlProperties_ = new Properties();
				defaultHtmlProperties_.put("method", "html");
				defaultHtmlProperties_.put("media-type", "text/html");
				defaultHtmlProperties_.put("indent", "yes");
				defaultHtmlProperties_.put("version", "4.0");
			}
			return defaultHtmlProperties_;
		}

		// Default for everything else is xml
		if (defaultXmlProperties_ == null)
		{
			defaultXmlProperties_ = new Properties();
			defaultXmlProperties_.put("method", "xml");
			defaultXmlProperties_.put("media-type", "text/xml");
			defaultXmlProperties_.put("version", "1.0");
			defaultXmlProperties_.put("encoding", "UTF-8");
			defaultXmlProperties_.put("indent", "no");
			defaultXmlProperties_.put("omit-xml-declaration", "no");
			defaultXmlProperties_.put("standalone", "no");
		}
		return defaultXmlProperties_;
	}

	//---------------------------------------------------------
	public void setOutputProperties(Properties outputProperties)
	throws IllegalArgumentException
	{
		// Only the passed object's own keys are visited, not its defaults; an exception on any key
		// stops the loop, and keys already applied stay applied.
		Enumeration	keys = outputProperties.keys();
		String		key;
		String		val;

		while (keys.hasMoreElements())
		{
			key = (String) keys.nextElement();
			val = outputProperties.getProperty(key);
			setOutputProperty(key, val);
		}
	}

	//---------------------------------------------------------
	public void setOutputProperty(String name, String value)
	throws IllegalArgumentException
	{
		if (name == null)
			throw new IllegalArgumentException("name is null");
		if (value == null)
			throw new IllegalArgumentException("value is null");
		// The cache is cleared before parsing, so a failed parse still forces the next read to
		// rebuild it.
		cachedOutputProperties_ = null;
		// The name is mapped to an option, and the value is parsed straight into the
		// transformation's own format.
		transformation_.getOutputFormat().parseValue(
			OutputFormat.getValidOption(name), value);
	}

	//---------------------------------------------------------
	public void setErrorListener(ErrorListener listener)
	throws IllegalArgumentException
	{
		// The listener is only kept for getErrorListener and is not passed to the transformation.
		errorListener_ = listener;
	}

	//---------------------------------------------------------
	public ErrorListener getErrorListener()
	{
		return errorListener_;
	}
}
