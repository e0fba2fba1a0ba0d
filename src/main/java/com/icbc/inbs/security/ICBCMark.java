/*
 * Produces a Base64 mark from a serial number and the current time. getICBCMark hashes the URL,
 * "||" and the serial number into a 24-byte 3DES key and scrambles that key. It then encrypts the
 * URL, "||" and a seconds-precision timestamp. The scrambling is the same pair-swap and half-swap
 * that ICBCComputerBind.unscramble reverses.
 */
package com.icbc.inbs.security;

import com.ibm.misc.BASE64Encoder;
import com.ibm.misc.CharacterEncoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ICBCMark {

    public ICBCMark () {
    }

    // 由字符串的SHA1摘要生成24字节的3DES密钥
    private byte[] deriveDesKey(String strKey) throws NoSuchAlgorithmException, NoSuchProviderException {
        byte [] derivedKey = null;
        MessageDigest messageDigest = MessageDigest.getInstance("SHA1","IBMJCE");
        byte [] rawKey = strKey.getBytes();

        messageDigest.reset();
        messageDigest.update(rawKey);
        byte [] digest  = messageDigest.digest();
        // 3DES takes a 24 byte key
        derivedKey = new byte[24];
        System.arraycopy(digest, 0, derivedKey, 0, 20);
        System.arraycopy(digest, 0, derivedKey, 20, 4);
        return derivedKey;
    }

    /**
     * 置乱密钥
     */
    private byte[] scramble(byte[] data) {
        if (data == null) {
            return null;
        }

        int i = data.length;
        byte[] init = null;
        // Zero-pads to a multiple of 8, so 20 bytes become 24. A 24-byte derived key takes the
        // else branch unchanged.
        if (i % 8 != 0) {
            init = new byte[i + 8 - (i % 8)];

            // init data to 0
            System.arraycopy(data, 0, init, 0, i);
            for (int a = 0; a < 8 - (i % 8); a++) {
                init[i + a] = 0;
            }
            i = i + 8 - (i % 8);
        }
        else {
            init = new byte[i];
            System.arraycopy(data, 0, init, 0, i);
        }
        byte retStep1[] = new byte[i];
        // Swaps adjacent bytes, so [a,b,c,d] becomes [b,a,d,c].
        for (int j = 0; j < i; j += 2) {
            if (j + 1 < i) {
                retStep1[j] = init[j + 1];
                retStep1[j + 1] = init[j];
            }
        }

        byte retStep2[] = new byte[8];
        // Exchanges the 8-byte halves of each full 16-byte block. For the 24-byte key only bytes
        // 0–15 move, so the key stays 24 bytes long.
        for (int k = 16; k <= i; k += 16) {
            System.arraycopy(retStep1, k - 8, retStep2, 0, 8);
            System.arraycopy(retStep1, k - 16, retStep1, k - 8, 8);
            System.arraycopy(retStep2, 0, retStep1, k - 16, 8);
        }

        return retStep1;
    }

    private byte[] encryptDesede(byte[] derivedKey, byte[] by) throws Exception {
        // now we have the key we can do the xform
        try {
            SecretKeySpec k = new SecretKeySpec(derivedKey, "DESede");
            Cipher x = Cipher.getInstance("DESede", "IBMJCE");
            x.init(Cipher.ENCRYPT_MODE, k);
            by = x.doFinal(by);
            return by;
        }
        catch (Exception e) {
            // Rethrows unchanged, so callers see the original cipher or key exception.
            throw e;
        }
    }

    public String getICBCMark(String strPublicKey, String strSerialNo) throws Exception {

        String strURL = "https://www.bank.example/";

        // Uses local time, so the output changes every second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String strTimeStamp = sdf.format(new Date());
        byte[] derivedKey = deriveDesKey(strURL + "||" + strSerialNo);
        byte[] scrambledKey = scramble(derivedKey);
        byte[] result = encryptDesede(scrambledKey, (strURL + "||" + strTimeStamp).getBytes());

        CharacterEncoder encoder = new BASE64Encoder();
        // encodeBuffer breaks output into lines; removing "\r\n" pairs yields a single-line
        // string.
        return encoder.encodeBuffer(result).replaceAll("\r\n", "");
    }

}
