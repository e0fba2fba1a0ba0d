// Stand-in for com.ibm.misc.BASE64Decoder of IBM's JDK, which OpenJDK lacks.
// It hands the work on to java.util.Base64.
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    // Line breaks in the text are skipped, as MIME decoding does.
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        }
        catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
