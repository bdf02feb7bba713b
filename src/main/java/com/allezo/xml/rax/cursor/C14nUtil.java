/*
 * Writes canonical XML bytes for element text, CDATA content, attribute values, entity references
 * and character references into a ByteStream, putting escape byte arrays from WriterConstants in
 * place of special characters. Each text method scans xml from start to start + len, with i as the
 * scan position and k as the start of a run of unchanged bytes. That run goes out in one
 * printBytes call just before each replacement, and whatever run is left goes out after the loop.
 * The reference methods take only the body of the reference, such as lt or x41, without the
 * surrounding markup.
 */
package com.allezo.xml.rax.cursor;

import com.allezo.xml.XmlException;
import com.allezo.xml.output.stream.ByteStream;
import com.allezo.xml.util.XmlChar;

import java.io.IOException;

public class C14nUtil implements WriterConstants {

	/**
	 * Only '>' is replaced and every other byte is copied. For "a>b" with start 0 and len 3, this
	 * prints "a", then GT_ESP, then "b".
	 */
	public static void canonicalizeParsedElementText(
		ByteStream out,
		byte[] xml,
		int start,
		int len)
		throws IOException
	{
		int i, j, k;
	
		i = start;
		j = start + len;
		k = i;
		
		while (i < j)
		{
			if (xml[i] == '>')
			{
				if (k < i)
				{
					out.printBytes(xml, k, i - k);
				}
				out.printBytes(GT_ESP);      //   >
				i++;
				k = i;
			} else 
			{
				i++;
			}
		}
		if (k < i)
		{
			out.printBytes(xml, k, i - k);  //   XML Text not to be changed ...
		}
	
	}

	/**
	 * Works like canonicalizeParsedElementText but also turns line breaks into LF. For "a\r\nb" it
	 * prints "a", a single '\n', then "b".
	 */
	public static void canonicalizeParsedElementTextWithLineFeed(
		ByteStream out,
		byte[] xml,
		int start,
		int len)
		throws IOException
	{
		int i, j, k;

		i = start;
		j = start + len;
		k = i;

		while (i < j) 
		{
			if (xml[i] == '\r') 
			{
				if (k < i) 
				{
					out.printBytes(xml, k, i - k);
				}
				// CR LF and lone CR both become a single LF
				if (i + 1 < j && xml[i + 1] == '\n') 
				{
					// The check i + 1 < j keeps the look-ahead inside the range, so a CR that is
					// the last byte is treated as a lone CR.
					i++;
				}
				out.printByte((byte) '\n');
				i++;
				k = i;
			} else if (xml[i] == '>') 
			{
				if (k < i)
				{
					out.printBytes(xml, k, i - k);
				}
				out.printBytes(GT_ESP); //   >
				i++;
				k = i;
			} 
			else 
			{
				i++;
			}
		}

		if (k < i)
		{
			out.printBytes(xml, k, i - k);
		}

	}

	/**
	 * Escapes '<', '>', '&' and CR, so CDATA content can be written as ordinary text.
	 */
	public static void canonicalizeCDATAText(
		ByteStream out,
		byte[] xml,
		int start,
		int len)
		throws IOException 
	{
	
		int i, j, k;
		i = start;
		j = start + len;
		k = i;
	
		while (i < j) 
		{
			// esp is reset on each pass, so only bytes that match one of the four cases are
			// replaced.
			byte[] esp = null;
			byte ch = xml[i];
	
			if (ch == '<') 
			{ 
				esp = LT_ESP; //  <
			} 
			else if (ch == '>')
			{ 
				esp = GT_ESP; //  >
			} 
			else if (ch == '&')
			{
				esp = AMP_ESP; //  & 
			}  else if (ch == '\r')
			{ 
				esp = CARRIAGE_RETURN_ESP;
			}
	
			if (esp != null)
			{
				if (k < i)
				{
					out.printBytes(xml, k, i - k);
				}
				out.printBytes(esp);
				// Moves past the replaced byte and starts the next unchanged run after it.
				k = ++i;
			} 
			else 
			{
				i++;
			}
		}

		if (k < i)
		{
			out.printBytes(xml, k, i - k);                
		}
	
	}

	/**
	 * Collapses each run of whitespace to one space and escapes '"'. For "  a  b " with both
	 * discard flags true, the leading spaces are skipped, the inner run prints one space, and the
	 * final space reaches the end and prints nothing, giving "a b".
	 */
	public static void canonicalizeAttributeValue(
		ByteStream out,
		byte[] xml,
		int start,
		int len,
		boolean discardLeadingWhitespace,
		boolean discardTrailingWhitespace)
		throws IOException 
	{
	
		int i, j, k;
		i = start;
		j = start + len - 1;        // len >= 1	
		k = i;
	
		// Skip whitespace at the front
		if (discardLeadingWhitespace) 
		{
			while (i <= j) 
			{
				if (XmlChar.isSpace(xml[i])) 
				{
					i++;
					// k moves along with i, so skipped leading whitespace is never flushed later.
					k++;
				} else 
				{ // non whitespace encountered
					break;
				}
			}
		}
	
		while (i <= j) 
		{
			if (XmlChar.isSpace(xml[i])) 
			{
				if (k < i) 
				{
					out.printBytes(xml, k, i - k);
				}
				
				i++;
				
				while (i <= j && XmlChar.isSpace(xml[i]))
				{
					i++;
				}
				
				// A run that reaches the end of the value prints a space only when trailing
				// whitespace is kept.
				if (i > j) 
				{
					// end of attribute value reached ...
					if (!discardTrailingWhitespace) 
					{
						out.printByte((byte) ' ');
					}
				} else 
				{
					out.printByte((byte) ' ');
				}
	
				k = i;
	
			} else if (xml[i] == '"') 
			{
				if (k < i) 
				{
					out.printBytes(xml, k, i - k);
				}
				out.printBytes(QUOTATION_ESP); //   "
				k = ++i;
			} else
			{
				i++;
			}
		}
		
		if (k < i)
		{
			out.printBytes(xml, k, i - k);
		}
	}

	/**
	 * Resolves only the names lt, gt, amp, quot and apos. gt is written as a literal '>' inside
	 * attribute values, quot is escaped only inside them, and apos is always written as a literal.
	 * Any other name throws XmlException.
	 */
	public static void canonicalizeEntityReference(
		ByteStream out,
		byte[] xml,
		int start,
		int len,
		boolean inAttributeValue)
		throws IOException 
	{
		if (len == 2)
		{
			if (xml[start] == 'l' && xml[start + 1] == 't')
			{
				out.printBytes(LT_ESP); //   <
				return;
			} else if (xml[start] == 'g' && xml[start + 1] == 't') 
			{
				if (inAttributeValue)
				{
					out.printByte((byte) '>');
				} else 
				{
					out.printBytes(GT_ESP);
				}
				return;
			}
		} else if (len == 3) 
		{
			if (xml[start] == 'a'
				&& xml[start + 1] == 'm'
				&& xml[start + 2] == 'p') 
			{
				out.printBytes(AMP_ESP); //      &       
				return;
			} 
		} else if (len == 4) 
		{
			if (xml[start] == 'q'
				&& xml[start + 1] == 'u'
				&& xml[start + 2] == 'o'
				&& xml[start + 3] == 't') 
			{
				if (inAttributeValue)
				{
					out.printBytes(QUOTATION_ESP);
				}
				else
				{
					out.printByte((byte) '"');
				}
				return;
			} 
			else if (
				xml[start] == 'a'
				&& xml[start + 1] == 'p'
				&& xml[start + 2] == 'o'
				&& xml[start + 3] == 's') 
			{
				out.printByte((byte) '\'');
				return;
			}
		}
			
		// reference not found
		throw new XmlException(
			"Unresolved entity reference: "
				+ new String(xml, start, len));
	}

	public static void canonicalizeCharReference(
		ByteStream out,
		byte[] xml,
		int start,
		int len,
		boolean inAttributeValue)
		throws IOException
	{
		StringBuffer resolvedValue = new StringBuffer();
		String charRef = new String(xml, start, len);

		resolveCharReference(charRef, resolvedValue);
		
		String ref = resolvedValue.toString();
		// A result longer than one char is a surrogate pair and is always written as UTF-8 bytes.
		if (ref.length() == 1) 
		{
			int ch = ref.charAt(0);
		
			if (ch == '\r') 
			{
				out.printBytes(CARRIAGE_RETURN_ESP);
				return;
			} else if (ch == '\n' && inAttributeValue) 
			{
			   out.printBytes(LINE_FEED_ESP);
			   return;
			} else if (ch == '\t' && inAttributeValue) 
			{
			   out.printBytes(TAB_ESP);
			   return;
			} else if(ch == '&')
			{
				out.printBytes(AMP_ESP); //      &
				return;
			} else if(ch == '<') 
			{
				out.printBytes(LT_ESP); //   <
				return;
			} else if(ch == '>') 
			{
				// Inside an attribute value, '>' falls through and is written as a literal UTF-8
				// byte.
				if (!inAttributeValue)
				{
					out.printBytes(GT_ESP);
					return;
				}
			} else if (ch == '"') 
			{
				if (inAttributeValue)
				{
					out.printBytes(QUOTATION_ESP);
					return;
				}
			}
		}

		out.printBytes(ref.getBytes("UTF8"));

	}
	
	/**
	 * A leading lowercase 'x' selects base 16, so "x41" parses to 65 and appends 'A'. A value that
	 * is empty after the 'x', or one that XmlChar rejects, throws XmlException.
	 */
	public static void resolveCharReference(String charRefValue, StringBuffer resolvedValue)
	{
		boolean isHex = false;
		
		if (charRefValue.charAt(0) == 'x')
		{
			isHex = true;
			charRefValue = charRefValue.substring(1);
		}
		
		int charVal = -1;
		try
		{
			charVal = Integer.parseInt(charRefValue, isHex ? 16 : 10);
			if (!XmlChar.isValid(charVal))
			{
				throw new XmlException("Invalid CharRef: &#" + charRefValue + ";");
			}
		} catch (NumberFormatException e)
		{
			throw new XmlException("Invalid CharRef: &#" + charRefValue + ";");
		}
		
		if (!XmlChar.isSupplemental(charVal)) 
		{
			resolvedValue.append((char) charVal);
		} else 
		{
			// make surrogate pairs
			resolvedValue.append(XmlChar.highSurrogate(charVal));
			resolvedValue.append(XmlChar.lowSurrogate(charVal));
		}
	}

}
