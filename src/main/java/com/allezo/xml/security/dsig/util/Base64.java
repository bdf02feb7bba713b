package com.allezo.xml.security.dsig.util;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Base64 encoding and decoding over java.util.Base64. Decoding skips XML whitespace.
 */
public class Base64 {

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    /**
     * An output stream that decodes the base64 text written to it and passes the bytes on.
     * Characters outside the base64 alphabet are skipped.
     */
    public static class OutputStream extends FilterOutputStream {
        private final byte[] quad_ = new byte[4];
        private int count_;

        /**
         * @param out the stream that receives the decoded bytes
         * @param options 0 (decode)
         */
        public OutputStream(java.io.OutputStream out, int options) {
            super(out);
        }

        public void write(int b) throws IOException {
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '+' || b == '/' || b == '=') {
                quad_[count_++] = (byte) b;
                if (count_ == 4) {
                    count_ = 0;
                    out.write(java.util.Base64.getDecoder().decode(quad_));
                }
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            for (int i = 0; i < len; i++) {
                write(b[off + i]);
            }
        }
    }
}
