/*
 * Checks that getICBCMark returns one line of Base64 text. The scrambled 3DES key derived from URL
 * + "0001" decrypts that text to URL followed by the time of the call.
 */
package com.icbc.inbs.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import clientbinding.ClientBinding;
import com.ibm.misc.IBMJCE;

public class ICBCMarkTest {

    /**
     * The trailing "||" separates the URL from the timestamp in the plain text.
     */
    private static final String URL = "https://www.bank.example/||";

    @BeforeClass
    public static void registerProvider() {
        // The host's part: IBM's JDK installs IBMJCE.
        Security.addProvider(new IBMJCE());
    }

    @Test
    public void markDecryptsToUrlAndTimeOfCall() throws Exception {
        // The call is bracketed by two timestamps, so the check still passes if the clock crosses
        // a second boundary during the call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String before = sdf.format(new Date());
        String mark = new ICBCMark().getICBCMark("", "0001");
        String after = sdf.format(new Date());
        assertFalse(mark.indexOf('\r') >= 0 || mark.indexOf('\n') >= 0);

        // The key is derived and scrambled the same way ClientBinding does it for bind data, using
        // the URL plus the counter "0001".
        byte[] key = ClientBinding.scramble(ClientBinding.deriveDesKey(URL + "0001"));
        Cipher desede = Cipher.getInstance("DESede");
        desede.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        String plain = new String(desede.doFinal(Base64.getDecoder().decode(mark)));
        assertTrue(plain, plain.equals(URL + before) || plain.equals(URL + after));
    }
}
