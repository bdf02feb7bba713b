/*
 * Keeps a static, case-insensitive registry of named encodings, each pairing a public name with a
 * Java charset name, and builds Writers for them. The static block fills the map through
 * addSimpleEncoding and addEncoding when the class loads, and sets the UTF8, UTF16 and ISO_8859_1
 * constants. forName then looks names up, and createWriter turns an encoding into a Writer over an
 * OutputStream. Subclasses decide isPrintable.
 */
package com.allezo.io;

import com.allezo.io.encoding.Latin2Encoding;
import com.allezo.io.encoding.SimpleEncoding;
import com.allezo.io.encoding.UnicodeEncoding;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Hashtable;

public abstract class Encoding
{
	public Encoding(String name, String javaName)
	{
		name_ = name;
		javaName_ = javaName;
	}

	public String getName()
	{
		return name_;
	}

	public String getJavaName()
	{
		return javaName_;
	}

	public abstract boolean isPrintable(char ch);

	/**
	 * A Java name of exactly "UTF8", as set for the UTF-8 entry, gets a writer built on
	 * CharToByteUtf8; every other name goes to the platform's OutputStreamWriter.
	 */
	public Writer createWriter(OutputStream os) throws UnsupportedEncodingException
	{
		// Create a custom Writer for UTF8
		if ("UTF8".equals(javaName_))
			return new OutputStreamWriter(os, new CharToByteUtf8());
		else
		{
			// If the platform rejects the Java name, the public name is tried; if that also fails,
			// its UnsupportedEncodingException reaches the caller.
			try
			{
				return new java.io.OutputStreamWriter(os, javaName_);
			}
			catch (UnsupportedEncodingException e)
			{
				return new java.io.OutputStreamWriter(os, name_);
			}
		}
	}

	public static void addEncoding(Encoding encoding)
	{
		// Keys are upper-cased so lookups ignore case; a second encoding with the same name
		// replaces the first.
		encodingMap_.put(encoding.getName().toUpperCase(), encoding);
	}

	public static Encoding addSimpleEncoding(String name, String javaName, int lastPrintable)
	{
		Encoding encoding = new SimpleEncoding(name, javaName, lastPrintable);
		addEncoding(encoding);
		return encoding;
	}

	public static Encoding forName(String name)
	{
		Encoding enocding = (Encoding)encodingMap_.get(name.toUpperCase());

		// Unknown names are not registered, so each call builds a new SimpleEncoding that uses the
		// given name as both names and has lastPrintable 0x7f; for example, forName("koi8") gives
		// name and Java name "koi8".
		return enocding != null ? enocding : new SimpleEncoding(name, name, 0x7f);
	}

// Data members
	private static final Hashtable encodingMap_ = new Hashtable(235);
	private String javaName_;
	private String name_;

// Statics
	static
	{
		// encodingMap_ is declared above this block, so it exists before the first
		// addSimpleEncoding call; moving it below would leave it null here.
		addSimpleEncoding("ASCII", "ASCII", 0x7f);
		addSimpleEncoding("BIG5", "Big5", 0xffff);
		addSimpleEncoding("EBCDIC-CP-AR1", "Cp420", 0xff);
		addSimpleEncoding("EBCDIC-CP-AR2", "Cp918", 0xff);
		addSimpleEncoding("EBCDIC-CP-CA", "Cp037", 0xff);
		addSimpleEncoding("EBCDIC-CP-CH", "Cp500", 0xff);
		addSimpleEncoding("EBCDIC-CP-BE", "Cp500", 0xff);
		addSimpleEncoding("EBCDIC-CP-DK", "Cp277", 0xff);
		addSimpleEncoding("EBCDIC-CP-ES", "Cp284", 0xff);
		addSimpleEncoding("EBCDIC-CP-FI", "Cp278", 0xff);
		addSimpleEncoding("EBCDIC-CP-FR", "Cp297", 0xff);
		addSimpleEncoding("EBCDIC-CP-GB", "Cp285", 0xff);
		addSimpleEncoding("EBCDIC-CP-HE", "Cp424", 0xff);
		addSimpleEncoding("EBCDIC-CP-IS", "Cp871", 0xff);
		addSimpleEncoding("EBCDIC-CP-IT", "Cp280", 0xff);
		addSimpleEncoding("EBCDIC-CP-NL", "Cp037", 0xff);
		addSimpleEncoding("EBCDIC-CP-NO", "Cp277", 0xff);
		addSimpleEncoding("EBCDIC-CP-ROECE", "Cp870", 0xff);
		addSimpleEncoding("EBCDIC-CP-SE", "Cp278", 0xff);
		addSimpleEncoding("EBCDIC-CP-US", "Cp037", 0xff);
		addSimpleEncoding("EBCDIC-CP-WT", "Cp037", 0xff);
		addSimpleEncoding("EBCDIC-CP-YU", "Cp870", 0xff);
		addSimpleEncoding("EUC-JP", "EUC_JP", 0xffff);
		addSimpleEncoding("EUC-KR", "EUC_KR", 0xffff);
		addSimpleEncoding("EUC-CN", "EUC_CN", 0xffff);
		addSimpleEncoding("EUC-TW", "EUC_TW", 0xffff);
		addSimpleEncoding("GB2312", "EUC_CN", 0xffff);
		addSimpleEncoding("ISO-Latin-1", "ISO8859_1", 0xff);
		addSimpleEncoding("ISO-2022-KR", "ISO2022KR", 0xffff);
		addSimpleEncoding("ISO-2022-JP", "JIS", 0xffff);
		// The constant holds this entry, not the separate ISO-Latin-1 instance that has the same
		// Java name.
		ISO_8859_1 = addSimpleEncoding("ISO-8859-1", "ISO8859_1", 0xff);
		addEncoding(new Latin2Encoding());
		addSimpleEncoding("ISO-8859-3", "ISO8859_3", 0xff);
		addSimpleEncoding("ISO-8859-4", "ISO8859_4", 0xff);
		addSimpleEncoding("ISO-8859-5", "ISO8859_5", 0xff);
		addSimpleEncoding("ISO-8859-6", "ISO8859_6", 0xff);
		addSimpleEncoding("ISO-8859-7", "ISO8859_7", 0xff);
		addSimpleEncoding("ISO-8859-8", "ISO8859_8", 0xff);
		addSimpleEncoding("ISO-8859-9", "ISO8859_9", 0xff);
		addSimpleEncoding("ISO-10646-UCS-2", "UTF16", 0xff);
		addSimpleEncoding("MacRoman", "MacTEC", 0xff);
		addSimpleEncoding("SHIFT_JIS", "SJIS", 0xffff);
		// Registered with the Latin-1 Java name but with lastPrintable 0x7f, unlike ISO-8859-1.
		addSimpleEncoding("US-ASCII", "ISO8859_1", 0x7f);
		addEncoding(UTF8 = new UnicodeEncoding("UTF-8", "UTF8"));
		addEncoding(UTF16 = new UnicodeEncoding("UTF-16", "UTF16"));
		addEncoding(new UnicodeEncoding("UNICODE", "Unicode"));
		addSimpleEncoding("WINDOWS-1250", "Cp1250", 0xff);
		addSimpleEncoding("WINDOWS-1252", "Cp1252", 0xff);
	}

// Known encodings
	/**
	 *	UTF8 instance as a constant
	 */
	public static final Encoding UTF8;

	/**
	 *	UTF-16 instance as a constant
	 */
	public static final Encoding UTF16;

	/**
	 *	ISO 8859-1 instance as a constant
	 */
	public static final Encoding ISO_8859_1;
}
