/*
 * Adapts a JAXP URIResolver to the library's UriResolver interface, so hrefs are resolved through
 * the caller's TRaX resolver, and any Source it returns is converted by TraxUtil.
 */
package com.allezo.xml.xslt11.trax;

import com.allezo.xml.XmlSource;
import com.allezo.xml.util.UriResolver;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

public class UriResolverAdapter
implements UriResolver
{
	private URIResolver			traxUriResolver_;

	public UriResolverAdapter(URIResolver traxUriResolver)
	{
		traxUriResolver_ = traxUriResolver;
	}

	public XmlSource resolveUri(String href, String base)
	throws IOException
	{
		try
		{
			Source		src = traxUriResolver_.resolve(href, base);
			// A null Source from the TRaX resolver is returned as null rather than converted.
			return (src != null) ?
				TraxUtil.getXmlSource(src) : null;
		}
		catch (TransformerException e)
		{
			// The TransformerException is re-raised as an IOException carrying only its string
			// text, since resolveUri declares only IOException.
			throw new IOException(e.toString());
		}
	}

	public URIResolver getTraxResolver()
	{
		return traxUriResolver_;
	}
}
