package com.allezo.xml.rax.fastxslt;

import com.allezo.io.Encoding;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.cursor.RaxCursorFactory;
import com.allezo.xml.xslt11.Stylesheet;
import com.allezo.xml.xslt11.Transformation;
import com.allezo.xml.xslt11.XsltException;
import com.allezo.xml.xslt11.parser.XsltParseException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A Transformation that caches a Template per document in a TemplateCache. The first time a
 * document is seen, the real stylesheet runs through a TemplateCursor to build the template. Later
 * matching documents replay that template instead of running the stylesheet again.
 */
public class FastStylesheet extends Transformation
{
    /**
     * @param xslSource the stylesheet source
     * @param expectedDocTypes the expected number of distinct document types for the template cache
     */
    public FastStylesheet(XmlSource xslSource, int expectedDocTypes)
      throws XsltParseException, XmlParseException, IOException, FastStylesheetException
    {
        Stylesheet stylesheet = Stylesheet.create(xslSource);
        StylesheetAnalyzer.analyze(stylesheet);
        // A stylesheet that declares no output encoding defaults to UTF-8 here and is accepted.
        // Any other encoding is rejected.
        Encoding encoding = stylesheet.getOutputFormat().getEncoding(Encoding.UTF8);
        if (encoding != Encoding.UTF8)
        {
          throw new IllegalArgumentException("can only handle UTF-8 output encoding");
        }

        init(stylesheet, new TemplateCache(expectedDocTypes));
    }
    
    public FastStylesheet(XmlSource xslSource)
      throws XsltParseException, XmlParseException, FastStylesheetException, IOException
    {
      // Sizes the template cache for 10 expected document types.
      this(xslSource, 10);
    }
    
    public FastStylesheet(FastStylesheet t)
    {
      // The copy gets its own Stylesheet but shares t's template cache. The property copy runs
      // after init(), so t's settings override those that init() just set.
      init(new Stylesheet(t.stylesheet_), t.templateCache_);
      // copy the CursorProperties from our template
      cursorFactory_.getCursorProperties().copy(t.cursorFactory_.getCursorProperties());
    }
    
    /**
     * The name pool must be set on the cursor properties before the factory is attached to the
     * stylesheet, so that cursors created for the stylesheet share that pool.
     */
    private void init(Stylesheet stylesheet, TemplateCache templateCache)
    {
      stylesheet_ = stylesheet;
      templateCache_ = templateCache;
      
      // create a node name pool from the stylesheet
      // and share it with our cursor factory
      cursorFactory_.getCursorProperties().setQNamePool(stylesheet.createNodeNamePool());
      // hook up our cursor factory to the stylesheet's transformation
      stylesheet_.setCursorFactory(cursorFactory_);
    }
    
    /** Returns a copy with its own copy of the Stylesheet,
     *  sharing the template cache. */
    public Transformation createThreadCopy()
    {
      return new FastStylesheet(this);
    }
    
    
    //------------------------------------
    // delegate to stylesheet
    //

    public boolean setParameter(String name, Object value)
    {
      throw new UnsupportedOperationException("FastTransformation cannot handle parameters");
    }

    /**
     * Nothing to clear, because setParameter never accepts a parameter.
     */
    public void clearParameters()
    {
    }

    /** Not supported: the CursorFactory cannot be changed. */
    public void setCursorFactory(CursorFactory cursorFactory)
    {
      throw new UnsupportedOperationException("cannot change the CursorFactory");
    }

    /** Tracing is not supported; the call is ignored. */
    public void setTrace(boolean trace)
    {
    }
    
    /** Return the output format of the stylesheet. */
    public OutputFormat getOutputFormat()
    {
      return stylesheet_.getOutputFormat();
    }
    
    /** Creates a node name pool from the stylesheet. */
    public QNamePool createNodeNamePool()
    {
      return stylesheet_.createNodeNamePool();
    }

    //
    // delegate to stylesheet - end
    //------------------------------------
    
    
    
    //------------------------------------
    // transformation
    //
    
    /** Transform source applying the XSL Styleheet specified in the constructor. */
    public void transform(XmlSource source, XmlResult result) 
        throws IOException, XmlParseException, XsltException
    {
      // Checked before createDocument, so no RAX document is created for a result that has no
      // stream.
      if (result.getOutputStream() == null)
        throw new IOException("result does not contain an OutputStream");

      // This is created inside the try, so if it throws, the source and result cleanup in finally
      // still runs.
      RaxDocument document = null;
      Output output = null;
      
      try
      {
        document = cursorFactory_.createDocument(source);
        // look for an existing template
        Template template = templateCache_.getTemplate(document);
        // if not found, create one
        if (template == null)
          template = createTemplate(source.getUri(), document);
      
        // run the template
        template.transform(document, result.getOutputStream());
      }
      finally
      {
        // release the RAX document
        if (document != null && document != source.getData())
        {
          document.release();
        }
      
        source.cleanup();
        result.cleanup();
      }
    }
    
    /** Test/debugging only. 
     *  Runs the transformation through the underlying Stylesheet.
     */
    public void transformTest(XmlSource source, XmlResult result) 
        throws IOException, XmlParseException, XsltException
    {
      stylesheet_.transform(source, result);
    }
    
    
    /** Test/debugging only.
     *  Verify the result of transform() against transformTest()
     *  given two equivalent XmlSources (one for each transformation).
     * @return null if the results are equal, otherwise the expected and the actual result bytes
     */
    public byte[][]verifyTransformation(XmlSource xmlSource1, XmlSource xmlSource2) 
      throws XsltException, XmlParseException, IOException
    {
      XmlResult result1 = createByteArrayResult();
      XmlResult result2 = createByteArrayResult();
      transformTest(xmlSource1, result1);
      // transform() cleans up its source in finally, which is why each run takes its own source.
      transform(xmlSource2, result2);
      byte[] expectedBytes = extractByteArray(result1);
      byte[] actualBytes = extractByteArray(result2);
      return (equals(expectedBytes, actualBytes)) ? null : new byte[][] { expectedBytes, actualBytes };
    }
    
    /**
     * Equal only when the lengths match and every byte matches. Two empty arrays compare equal.
     */
    private boolean equals(byte[] expectedBytes, byte[] actualBytes)
    {
      if (expectedBytes.length != actualBytes.length)
        return false;
      for (int i=0; i<expectedBytes.length; i++)
        if (expectedBytes[i] != actualBytes[i])
          return false;
      return true;
    }

    private XmlResult createByteArrayResult()
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      return new XmlResult(out);
    }
    
    private byte[] extractByteArray(XmlResult result)
    {
      return ((ByteArrayOutputStream)result.getOutputStream()).toByteArray();
    }

    private Template createTemplate(String uri, RaxDocument document) 
        throws XsltException, XmlParseException, IOException
    {
      // create a TemplateCursor to intercept the XSLT transformation
      TemplateCursor tc = new TemplateCursor(document, cursorFactory_.getCursorProperties());
      // transform through the TemplateCursor; the result becomes the template's output
      XmlResult result = createByteArrayResult();
      XmlSource source = new XmlSource(tc.getDocumentBaseUri());
      source.setData(tc);
      stylesheet_.transform(source, result);
      
      Template template = new Template(document, extractByteArray(result),
          tc.getValueRequestCount(), 
          tc.getValueBufferIndexes());
      // add Template to Document<->Template map so we can look up the Template again for reuse
      templateCache_.putTemplate(document, template);
      
      if (listener_ != null)
        listener_.documentTemplateCreated(uri, document);

      return template;
    }
    
    public static void main(String[] args)
      throws XsltParseException, XmlParseException, FastStylesheetException, IOException
    {
      if (args.length != 2)
      {
        System.out.println();
        System.out.println("Verify the correctness of a fast transformation:");
        System.out.print("Usage: java ");
        System.out.print(FastStylesheet.class.getName());
        System.out.println(" <xml-file> <xsl-file>");
        return;
      }
      
      FastStylesheet ft = new FastStylesheet(new XmlSource(args[1]));
      XmlSource xmlSource = new XmlSource(args[0]);
      // Each run gets its own XmlSource for the same file.
      byte[][] results = ft.verifyTransformation(xmlSource, new XmlSource(args[0]));
      if (results == null)
        System.out.println("ok");
      else
      {
        System.out.println("result differs");
        write(results[0], "expected");
        write(results[1], "actual");
      }
    }
    
    private static void write(byte[] byteArray, String what) throws IOException
    {
      String file = "result-" + what + ".xml";
      System.out.println("write " + what + " data to file '" + file + "'");
      FileOutputStream out = new FileOutputStream(file);
      // The stream is closed even if the write fails.
      try { out.write(byteArray); } finally { out.close(); }
    }
    
    //
    // transformation - end
    //------------------------------------
    
    //------------------------------------
    // listener
    //
    public static interface Listener
    {
      public void documentTemplateCreated(String uri, RaxDocument document);
    }
    
    public void setListener(Listener listener)
    {
      listener_ = listener;
    }
    
    //
    // listener - end
    //------------------------------------

    
    private Listener listener_;
    private Stylesheet stylesheet_;
    private TemplateCache templateCache_;
    private RaxCursorFactory cursorFactory_ = new RaxCursorFactory();
}
