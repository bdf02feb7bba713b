package com.allezo.xml.xslt11.trax;

import com.allezo.xml.XmlSource;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

/**
 * Conversions between TrAX objects and the library's own.
 */
public class TraxUtil
{
	/**
	 * Returns an XmlSource that reads the same content as the given TrAX source.
	 */
	public static XmlSource getXmlSource(Source source)
	{
		String uri = source.getSystemId() == null ? "" : source.getSystemId();
		if (source instanceof StreamSource)
		{
			StreamSource ss = (StreamSource) source;
			if (ss.getInputStream() != null)
				return new XmlSource(uri, ss.getInputStream(), false);
			if (ss.getReader() != null)
				return new XmlSource(uri, ss.getReader(), false, null);
		}
		else if (source instanceof SAXSource && ((SAXSource) source).getInputSource() != null)
		{
			return new XmlSource(((SAXSource) source).getInputSource());
		}
		return new XmlSource(uri);
	}
}
