// Stand-in for com.ibm.misc.CharacterEncoder of IBM's JDK, which OpenJDK lacks.
package com.ibm.misc;

public abstract class CharacterEncoder {

    public abstract String encodeBuffer(byte[] data);
}
