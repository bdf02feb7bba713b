package com.allezo.xml.xslt11.trax;

import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.output.DomOutput;
import com.allezo.xml.output.SaxOutput;
import com.allezo.xml.util.UriResolver;

import java.io.File;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Converts between the TrAX sources, results and resolvers and the library's own forms.
 */
public class TraxUtil
{
	/**
	 * Converts a stream, SAX, DOM or model source into an XmlSource. DOM and model sources carry
	 * their node as the XmlSource's data; the XMLReader of a SAX source becomes its parser.
	 */
	public static XmlSource getXmlSource(Source source) throws TransformerException
	{
		String systemId = (source.getSystemId() == null) ? "" : source.getSystemId();
		XmlSource xmlSource;
		if (source instanceof TraxModelXmlSource)
		{
			xmlSource = new XmlSource(systemId);
			xmlSource.setData(((TraxModelXmlSource) source).getRoot());
		}
		else if (source instanceof DOMSource)
		{
			xmlSource = new XmlSource(systemId);
			xmlSource.setData(((DOMSource) source).getNode());
		}
		else
		{
			// stream and SAX sources
			InputSource inputSource = SAXSource.sourceToInputSource(source);
			if (inputSource == null)
				throw new TransformerException("unsupported source " + source.getClass().getName());
			inputSource.setSystemId(systemId);
			xmlSource = new XmlSource(inputSource);
			if (source instanceof SAXSource)
				xmlSource.setParser(((SAXSource) source).getXMLReader());
		}
		return xmlSource;
	}

	/**
	 * Converts a stream, DOM or SAX result into an XmlResult. A DOMResult without a node gets a
	 * new Document, which the caller reads back through getNode().
	 */
	public static XmlResult getXsltResult(Result result) throws TransformerException
	{
		String systemId = result.getSystemId();
		try
		{
			if (result instanceof StreamResult)
			{
				StreamResult stream = (StreamResult) result;
				String uri = (systemId == null) ? "" : systemId;
				if (stream.getOutputStream() != null)
					return new XmlResult(uri, stream.getOutputStream(), false);
				if (stream.getWriter() != null)
					return new XmlResult(uri, stream.getWriter(), false);
				if (systemId != null)
					return new XmlResult(systemId.startsWith("file:") ?
						new File(new URI(systemId)) : new File(systemId));
			}
			else if (result instanceof DOMResult)
			{
				DOMResult dom = (DOMResult) result;
				Node node = dom.getNode();
				if (node == null)
				{
					node = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
					dom.setNode(node);
				}
				return new XmlResult((node instanceof Document) ?
					node : new DomOutput(node.getOwnerDocument(), node));
			}
			else if (result instanceof SAXResult)
			{
				SAXResult sax = (SAXResult) result;
				return new XmlResult((sax.getLexicalHandler() == null) ? sax.getHandler() :
					new SaxOutput(systemId, sax.getHandler(), sax.getLexicalHandler()));
			}
		}
		catch (Exception e)
		{
			throw new TransformerException(e);
		}
		throw new TransformerException("unsupported result " + result.getClass().getName());
	}

	/**
	 * Converts a TrAX name "{uri}local" into the form of the stylesheet's expanded names,
	 * "uri:local". A name without a namespace is returned as it is.
	 */
	public static String convertQualifiedName(String name)
	{
		int end = name.indexOf('}');
		if (!name.startsWith("{") || end == -1)
			return name;
		return (end == 1) ? name.substring(2) : name.substring(1, end) + ':' + name.substring(end + 1);
	}

	/**
	 * Adapts a TrAX URIResolver to a UriResolver; null stays null.
	 */
	public static UriResolver getUriResolver(URIResolver resolver)
	{
		return (resolver == null) ? null : new UriResolverAdapter(resolver);
	}

	public static SAXException toSaxException(Exception e)
	{
		return (e instanceof SAXException) ? (SAXException) e : new SAXException(e);
	}
}
