// Stand-in for the client-side ClientBinding.dll, a Windows component that cannot run here.
// It makes the strings that its Bd() and Ckbd() calls send to the server, from their plain
// parts, with the JDK's own providers.
package clientbinding;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ClientBinding {

    // The six characters between the counter ID and the MAC, which the server skips.
    private static final String SKIPPED = "000000";

    /**
     * bdinfo: the Base64 text of data, RSA-encrypted with the public key of the
     * certificate under keyAlias in the JKS keystore.
     */
    public static String bd(String keyStorePath, String keyAlias, char[] password, String data)
            throws Exception {
        InputStream in = new FileInputStream(keyStorePath);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(keyAlias).getPublicKey());
        return Base64.getEncoder().encodeToString(rsa.doFinal(data.getBytes()));
    }

    /**
     * ckbdinfo: the Base64 of "bindData||computerID", where bindData is the Base64 text
     * of the scrambled 3DES encryption of counterID, six skipped characters and the MAC,
     * with the key derived from computerID + counterID.
     */
    public static String ckbd(String computerID, String counterID, String mac) throws Exception {
        Cipher desede = Cipher.getInstance("DESede");
        desede.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(deriveDesKey(computerID + counterID), "DESede"));
        byte[] bound = scramble(desede.doFinal((counterID + SKIPPED + mac).getBytes()));
        String bindData = Base64.getEncoder().encodeToString(bound);
        return Base64.getEncoder().encodeToString((bindData + "||" + computerID).getBytes());
    }

    /**
     * The 24-byte 3DES key: the SHA-1 digest of strKey, then its first four bytes again.
     */
    public static byte[] deriveDesKey(String strKey) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(strKey.getBytes());
        byte[] key = new byte[24];
        System.arraycopy(digest, 0, key, 0, 20);
        System.arraycopy(digest, 0, key, 20, 4);
        return key;
    }

    /**
     * Swaps the bytes of each pair, then the two halves of each whole 16-byte block;
     * for data whose length is a multiple of 8, as ciphertext and the key are.
     */
    public static byte[] scramble(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            int from = i ^ 1;
            if (i - i % 16 + 16 <= data.length) {
                from ^= 8;
            }
            out[i] = data[from];
        }
        return out;
    }
}
