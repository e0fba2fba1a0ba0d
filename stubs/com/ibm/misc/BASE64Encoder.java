// Stand-in for com.ibm.misc.BASE64Encoder of IBM's JDK, which OpenJDK lacks.
// It hands the work on to java.util.Base64.
package com.ibm.misc;

import java.util.Base64;

public class BASE64Encoder extends CharacterEncoder {

    // MIME-style lines, each one ending in "\r\n", the last one included.
    public String encodeBuffer(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data) + "\r\n";
    }
}
