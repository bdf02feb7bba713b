/*
 * Parses a format definition into alternating runs of non-alphanumeric separator text and
 * alphanumeric tokens, each token becoming an alphabetic, Roman or decimal Item. Text before the
 * first token and after the last becomes firstSeparator_ and lastSeparator_, and each Item keeps
 * the separator that precedes it. format writes the numbers in turn, one Item each, reusing the
 * last Item and its separator once the Items run out.
 */
package com.allezo.xml.xslt11.format;

import com.allezo.util.StringUtil;
import com.allezo.xml.xpath10.object.XNumber;

import java.util.Vector;

public class NumberingFormat {
    private int groupingSize_;

    private char groupingSeparator_;

    private String firstSeparator_;

    private String lastSeparator_;

    private String definition_;

    private Item[] items_;

    /**
     * Letters alternate with digits; each digit divides the value of the letter before it to give
     * the next letter's value, starting at 1000.
     */
    private static final String ROMAN_UPPERCASE = "M2D5C2L5X2V5I";

    private static final String ROMAN_LOWERCASE = "m2d5c2l5x2v5i";

    public NumberingFormat(String definition) {
        this(definition, -1, '?');
    }

    public NumberingFormat(String definition, int groupingSize,
            char groupingSeparator) {
        definition_ = definition;
        groupingSize_ = groupingSize;
        groupingSeparator_ = groupingSeparator;
        Vector items = new Vector();
        // An empty or null definition yields one decimal item with no surrounding text.
        if (definition == null || definition.length() == 0) {
            items.addElement(createItem(null, "1"));
        } else {
            Scanner scanner = new Scanner(definition);
            String firstToken = scanner.nextToken(false);
            String secondToken = scanner.nextToken(true);
            // No alphanumeric token at all: the definition becomes trailing text after a default
            // decimal item, e.g. ')' formats 3 as '3)'.
            if (secondToken == null) {
                lastSeparator_ = firstToken;
                items.addElement(createItem(null, "1"));
            } else {
                firstSeparator_ = firstToken;
                String separator = null;
                // E.g. '(1.a)' gives firstSeparator_ '(', a decimal item, an alpha item preceded
                // by '.', and lastSeparator_ ')', so [2,3] formats as '(2.c)'.
                while (secondToken != null) {
                    items.addElement(createItem(separator, secondToken));
                    separator = scanner.nextToken(false);
                    secondToken = scanner.nextToken(true);
                }
                lastSeparator_ = separator;
            }
        }
        items_ = new Item[items.size()];
        items.copyInto(items_);
    }

    public String format(int[] numbers) {
        int count = numbers.length;
        // An empty list gives an empty string, without the surrounding text.
        if (count == 0) {
            return "";
        }
        StringBuffer output = new StringBuffer();
        if (firstSeparator_ != null) {
            output.append(firstSeparator_);
        }
        int itemIdx = 0;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                output.append(items_[itemIdx].separator);
            }
            format(numbers[i], itemIdx, output);
            itemIdx++;
            // Extra numbers reuse the last item; with the single item of '1', [1,2,3] becomes
            // '1.2.3' through its default separator.
            if (itemIdx == items_.length) {
                itemIdx--;
            }
        }
        if (lastSeparator_ != null) {
            output.append(lastSeparator_);
        }
        return output.toString();
    }

    public String format(int number) {
        StringBuffer output = new StringBuffer();

        if (firstSeparator_ != null) {
            output.append(firstSeparator_);
        }

        format(number, 0, output);

        if (lastSeparator_ != null) {
            output.append(lastSeparator_);
        }
        return output.toString();
    }

    private void format(int number, int itemIdx, StringBuffer output) {
        // Numbers below 1 are written through XNumber.toStringValue instead of the item.
        if (number < 1 || Double.isNaN(number) || Double.isInfinite(number)) {
            //0 and negative number will be converted
            //into string.
            output.append(XNumber.toStringValue(number));
        } else {
            items_[itemIdx].format(number, output);            
        }
    }

    private Item createItem(String separator, String token) {
        Item item = null;
        int last = token.length() - 1;
        // The type comes from the last character only: a or A alphabetic, i or I Roman, anything
        // else decimal.
        char type = token.charAt(last);
        switch (type) {
        case 'a':
        case 'A':
            item = new AlphaItem(type == 'a');
            break;
        case 'i':
        case 'I':
            item = new RomanItem(type == 'i');
            break;
        default:
            //Number (Digit)
            item = new DigitItem(groupingSize_, groupingSeparator_, token);
        }
        // The first item gets '.', used only when that item is reused for later numbers.
        item.separator = separator == null ? "." : separator;
        return item;
    }

    private static abstract class Item {
        public abstract void format(int number, StringBuffer output);

        public String separator;
    }

    private static class RomanItem extends Item {
        private boolean lowerCase_;

        public RomanItem(boolean lowerCase) {
            lowerCase_ = lowerCase;
        }

        public void format(int number, StringBuffer output) {
            getRomanNumber(number, output, lowerCase_);
        }

        // Algorithm:
        // Scan and calculate the value in the template string
        // from the biggest to the smallest.
        private static void getRomanNumber(int n, StringBuffer output,
                boolean lowerCase) {
            String template = lowerCase ? ROMAN_LOWERCASE : ROMAN_UPPERCASE;
            // V is the value of the letter at p, which stays on even indexes.
            int V = 1000;
            int p = 0;
            while (true) {
                if (n >= V) {
                    output.append(template.charAt(p));
                    n -= V;
                    continue;
                }
                if (n <= 0) {
                    return;
                }

                // U may be written before V's letter: one step down after a divisor 5, so CD, XL,
                // IV; two steps down after a divisor 2, so M pairs with C, not D.
                int q = p + 2;
                int f = template.charAt(q - 1) - '0';
                int U = V / f;

                if (f == 2) {
                    q += 2;
                    f = template.charAt(q - 1) - '0';
                    U = U / f;
                }

                // Writing the smaller letter and adding U lets the next pass write V's letter;
                // e.g. 4 reaches V 5 with U 1, writes 'I', then 'V'.
                if (n + U >= V) {
                    output.append(template.charAt(q));
                    n += U;
                    continue;
                }

                p += 2;
                f = template.charAt(p - 1) - '0';
                V = V / f;
            }
        }
    }

    private static class AlphaItem extends Item { //Alpha
        private char base_;

        public AlphaItem(boolean lowerCase) {
            // One below 'a' or 'A', so adding 1 to a digit 0..25 gives a letter.
            base_ = (char) ((lowerCase ? 'a' : 'A') - 1);
        }

        public void format(int number, StringBuffer output) {
            int p = output.length();
            while (number > 0) {
                //Bijective base 26: 1..26 map to a..z
                number--;
                // Inserting at p puts each more significant letter in front; e.g. 28 writes 'b',
                // then 1 puts 'a' before it, giving 'ab'.
                output.insert(p, (char) ((char) (number % 26) + base_ + 1));
                number /= 26;
            }
        }
    }

    private static class DigitItem extends Item { //number
        private int padLength_;

        private char groupingSeparator_;

        private int groupingSize_;

        public DigitItem(int groupingSize, char groupingSeparator,
                String numberDef) {
            groupingSize_ = groupingSize;
            groupingSeparator_ = groupingSeparator;
            int last = numberDef.length();
            // Only tokens ending in '01' pad: width 2 plus one per further leading '0', so '001'
            // pads to 3 and '1' pads nothing.
            if (last > 1 && numberDef.charAt(last-1) == '1' && numberDef.charAt(last-2) == '0') {
                padLength_ = 2;
                for (int p = last - 3; p >= 0; p--) {
                    if (numberDef.charAt(p) == '0') {
                        ++padLength_;
                    } else {
                        break;
                    }
                }
            }
        }

        public void format(int number, StringBuffer output) {
            String str = String.valueOf(number);
            if (str.length() < padLength_) {
                str = StringUtil.fillupLeft(str, padLength_, '0');
            }
            // Groups from the right: the first group holds len % groupingSize_ digits, so 1234567
            // with size 3 writes '1' then two separated groups of 3.
            if (groupingSize_ > 0 && str.length() > groupingSize_) {
                int len = str.length();
                int p = len % groupingSize_;
                if (p > 0) {
                    output.append(str.substring(0, p));
                }
                while (p < len) {
                    if (p > 0) {
                        output.append(groupingSeparator_);
                    }
                    output
                            .append(str.substring(p, p + groupingSize_));
                    p += groupingSize_;
                }
            } else {
                output.append(str);
            }
        }
    }

    private static class Scanner {
        private String def_;

        private int len_;

        private int pos_;

        public Scanner(String def) {
            def_ = def;
            len_ = def_.length();
        }

        /**
         * Reads a maximal run of letters and digits, or of other characters, from pos_; null when
         * that run is empty, at the end or at a character of the other kind.
         */
        public String nextToken(boolean letterOrDigits) {
            int start = pos_;
            while (pos_ < len_) {
                if (Character.isLetterOrDigit(def_.charAt(pos_)) != letterOrDigits) {
                    break;
                }
                pos_++;
            }
            if (pos_ == start) {
                return null;
            }
            return def_.substring(start, pos_);
        }
    }
}
