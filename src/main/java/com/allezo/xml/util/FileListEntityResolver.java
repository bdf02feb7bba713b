package com.allezo.xml.util;

import com.allezo.xml.XmlResult;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFactory;
import com.allezo.xml.output.OutputFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves filelist://path/to/a/dir into an xml stream
 * containing the files/dirs
 */
public class FileListEntityResolver implements EntityResolver
{
	private static final String PREFIX = "filelist://";


	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException
	{
		if (systemId.startsWith(PREFIX))
		{
			return getFileList(systemId);
		}

		// return null so the parser will try to resolve itself
		return null;
	}

	private InputSource getFileList(String systemId) throws IOException
	{
		// Whitespace around the path is trimmed; the stripped path also serves as the InputSource
		// system id.
		String path = systemId.substring(PREFIX.length()).trim();

		// build filelist
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlResult xr = new XmlResult(baos);
		OutputFormat outf = new OutputFormat("xml");
		outf.setIndent(true);
		Output out = OutputFactory.createOutput(outf, xr);

		buildFileList(new File(path), "", out);
		out.endDocument();

		// return inputsource from bytes
		InputSource is = new InputSource(path);
		is.setByteStream(new ByteArrayInputStream(baos.toByteArray()));

		return is;
	}

	private void buildFileList(File f, String path, Output out)
			throws IOException
	{
		boolean isDir = f.isDirectory();
		String name = f.getName();

		out.startElement(isDir ? "dir" : "file");
		out.addAttribute("name", name);

		if (isDir) {
			// append name to pass down to children
			path += name + '/';
			out.addAttribute("path", path);

			File[] children = f.listFiles();
			// listFiles gives null when the directory can't be listed, so it is handled as an
			// empty directory.
			if (children == null)
			{
				children = new File[0];
			}
			// Sorting by File's natural order makes the output order repeatable.
			Arrays.sort(children);

			for (int i = 0; i < children.length; i++)
			{
				buildFileList(children[i], path, out);
			}
		}

		// Files are written as empty elements carrying only a name; directories also get a path
		// and their children.
		out.endElement();
	}
}
