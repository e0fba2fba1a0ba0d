/*
 * Reads client binding data. bindComputer Base64-decodes a string, RSA-decrypts it with a private
 * key loaded from a JKS keystore, and splits the plaintext on "||" into a customer name and the
 * field that follows it. getComputerID splits a different Base64-decoded string on its last "||".
 * It stores the part before the separator in bindDataPart and returns the part after it.
 * isBindding depends on getComputerID having stored that part first. It unscrambles and
 * 3DES-decrypts that part with a key derived from computerID plus counterID, and may fill mac,
 * which getMAC returns.
 */
package com.icbc.inbs.security;

import com.ibm.misc.BASE64Decoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ICBCComputerBind {

	private String keyStorePath;

	private String keyAlias;

	/**
	 * Stays "" until a successful isBindding call finds a long enough plaintext, so getMAC returns
	 * "" before that.
	 */
	private String mac = "";

	/**
	 * The same password opens the keystore and recovers the key entry.
	 */
	private char password[];

	// ClientBinding.dll Ckbd()返回信息中'||'之前的Base64编码的加密绑定数据.
	private byte[] bindDataPart;

	public ICBCComputerBind(String keyStorePath, String keyAlias, char[] password) {
		this.keyStorePath = keyStorePath;
		this.keyAlias = keyAlias;
		this.password = password;
	}

	private PrivateKey loadPrivateKey() throws CertificateException, IOException,
			KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		InputStream inputKeyStream = new FileInputStream(keyStorePath);
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try {
			keyStore.load(inputKeyStream, password);
		} finally {
			inputKeyStream.close();
		}
		// The cast assumes the alias names a private key entry.
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, password);
		return privateKey;
	}

	/**
	 * 由字符串的SHA1摘要生成24字节的3DES密钥。
	 */
	private byte[] deriveDesKey(String strKey) throws NoSuchAlgorithmException, NoSuchProviderException {
		byte[] derivedKey = null;
		
		MessageDigest messageDigest = MessageDigest.getInstance("SHA1","IBMJCE");
		// getBytes uses the platform default charset, so the derived key depends on it for
		// non-ASCII input.
		byte[] rawKey = strKey.getBytes();
		messageDigest.reset();
		messageDigest.update(rawKey);
		byte[] digest = messageDigest.digest();
		// 3DES takes a 24 byte key
		derivedKey = new byte[24];
		// The 20-byte SHA-1 digest fills bytes 0–19, and its first 4 bytes are repeated in bytes
		// 20–23, giving d0..d19,d0..d3.
		System.arraycopy(digest, 0, derivedKey, 0, 20);
		System.arraycopy(digest, 0, derivedKey, 20, 4);

		return derivedKey;
	}

	/**
	 * 用由strKey生成的3DES密钥解密数据
	 */
	private String decryptDesede(String strKey, byte[] by) throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
			IllegalStateException, IllegalBlockSizeException, BadPaddingException {
		byte[] derivedKey = deriveDesKey(strKey);

		// now we have the key we can do the xform
		SecretKeySpec k = new SecretKeySpec(derivedKey, "DESede");

		// No mode or padding is named, so the provider's defaults apply; they must match those
		// used for encryption in ICBCMark.
		Cipher x = Cipher.getInstance("DESede", "IBMJCE");
		x.init(Cipher.DECRYPT_MODE, k);
		by = x.doFinal(by);
		// Decoded with the platform default charset.
		return new String(by);
	}

	private byte[] decryptRsa(PrivateKey privateKey, String key) throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
			IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		Cipher cipherRsa = Cipher.getInstance("RSA", "IBMJCE");
		cipherRsa.init(Cipher.DECRYPT_MODE, privateKey);
		BASE64Decoder base64Decoder = new BASE64Decoder();
		// The whole decoded buffer is decrypted in a single doFinal call.
		return cipherRsa.doFinal(base64Decoder.decodeBuffer(key));
	}

	/**
	 * 还原置乱数据中的字节位置，并去掉末尾最多7个为0的填充字节
	 */
	private byte[] unscramble(byte data[]) {
		if (data == null) {
			return null;
		}
		// First swaps each byte pair: [a,b,c,d] becomes [b,a,d,c]. For an odd length, the last
		// slot is left 0.
		int i = data.length;
		byte by[] = new byte[i];
		for (int j = 0; j < i; j += 2) {
			if (j + 1 < i) {
				by[j] = data[j + 1];
				by[j + 1] = data[j];
			}
		}

		byte half[] = new byte[8];
		// Swaps the two 8-byte halves of every complete 16-byte block. For length 24, bytes 0–7
		// and 8–15 trade places and bytes 16–23 stay.
		for (int k = 16; k <= i; k += 16) {
			System.arraycopy(by, k - 8, half, 0, 8);
			System.arraycopy(by, k - 16, by, k - 8, 8);
			System.arraycopy(half, 0, by, k - 16, 8);
		}

		int padding = 0;
		// Drops at most 7 trailing zero bytes, undoing the zero padding to a multiple of 8 that
		// scramble adds.
		for (int n = 0; n < 7 && by[i - n - 1] == 0; n++) {
			padding++;
		}

		byte result[] = new byte[i - padding];
		System.arraycopy(by, 0, result, 0, i - padding);
		return result;
	}

	/**
	 * 客户绑定
	 * 
	 * @return Vector[0]:客户名称;Vector[1]:客户编号和密钥
	 * @throws Exception
	 */
	public Vector bindComputer(String bdinfo) throws Exception {
		Vector data = new Vector(2);
		// Decrypts the RSA ciphertext with the key loaded from the keystore.
		byte[] decryptData = decryptRsa(loadPrivateKey(), bdinfo);

		int endIndex = 0;
		int startIndex = 0;
		// '||'分割客户名称和客户,密钥部分.
		for (int i = startIndex; i < decryptData.length; i++) {
			// The i + 1 != length test stops the lookahead from reading past the end.
			if (decryptData[i] == '|' && i + 1 != decryptData.length && decryptData[i + 1] == '|') {
				endIndex = i;
				break;
			}
		}
		// An endIndex of 0 covers both cases: no separator, or a separator at position 0 (empty
		// name).
		if (endIndex == startIndex || endIndex >= decryptData.length) {
			throw new Exception("ClientBinding.dll Bd() return bdinfo is invalid!");
		}
		byte[] customerName = new byte[endIndex - startIndex];
		System.arraycopy(decryptData, startIndex, customerName, 0, endIndex - startIndex);
		data.add(new String(customerName)); // add 客户名称
		// 查找客户编号部分.
		startIndex = endIndex + 2;
		endIndex = 0;
		for (int i = startIndex; i < decryptData.length; i++) {
			if (decryptData[i] == '|' && i + 1 != decryptData.length && decryptData[i + 1] == '|') {
				endIndex = i;
				break;
			}
		}
		// A second "||" is required, and the text between the two separators is the customer
		// number ("123" above). Anything after it is ignored.
		if (endIndex == 0 || endIndex >= decryptData.length || endIndex - startIndex < 0) {
			throw new Exception("ClientBinding.dll Bd() return bdinfo is invalid!");
		}
		byte[] customerNo = new byte[endIndex - startIndex];
		System.arraycopy(decryptData, startIndex, customerNo, 0, endIndex - startIndex);
		data.add(new String(customerNo)); // add 客户编号
		return data;
	}

	/**
	 * 获取计算机编号，并保存加密绑定数据
	 * 
	 * @param ckbdinfo
	 *            String
	 * @return String
	 */
	public String getComputerID(String ckbdinfo) throws Exception {
		BASE64Decoder base64Decoder = new BASE64Decoder();
		byte[] decData = base64Decoder.decodeBuffer(ckbdinfo);

		int endIndex = 0;
		int startIndex = 0;
		// 最后一个'||'分割加密绑定数据和计算机编号部分.
		for (int i = decData.length - 1; i >= 0; i--) {
			if (decData[i] == '|' && (i - 1) >= 0 && decData[i - 1] == '|') {
				endIndex = i - 1;
				break;
			}
		}
		// For decoded "QUJD||PC01", endIndex is 4, the bind part is "QUJD" and the computer ID is
		// "PC01". An endIndex of 0 means no separator or nothing before it.
		if (endIndex == startIndex || endIndex >= decData.length) {
			throw new Exception("ClientBinding.dll Ckbd() return ckbdinfo is invalid!");
		}
		byte[] data1 = new byte[endIndex]; // 保存加密绑定数据部分.
		byte[] data2 = new byte[decData.length - endIndex - 2]; // 保存计算机编号部分.
		System.arraycopy(decData, 0, data1, 0, endIndex);
		System.arraycopy(decData, endIndex + 2, data2, 0, decData.length - endIndex - 2);
		// Overwritten on each call and read later by isBindding.
		bindDataPart = data1;
		return new String(data2);
	}

	/**
	 * 获取检测到系统的MAC地址
	 * 
	 * @return String
	 */
	public String getMAC() {
		return this.mac;
	}

	/**
	 * 客户绑定检测
	 * 
	 * @param computerID
	 *            String
	 * @param counterID
	 *            String
	 * @return boolean
	 */
	public boolean isBindding(String computerID, String counterID) {
		if (bindDataPart == null || bindDataPart.length == 0) {
			return false;
		}
		if (computerID == null || computerID.equals("")) {
			return false;
		}
		if (counterID == null || counterID.equals("")) {
			return false;
		}
		String obdinfo = null;
		try {
			BASE64Decoder base64Decoder = new BASE64Decoder();
			// The stored part is itself Base64 text, so it is decoded again here.
			String strData = new String(bindDataPart);
			byte bydata[] = base64Decoder.decodeBuffer(strData);

			// Any decoding, key or padding failure is caught below and reported as false rather
			// than thrown.
			obdinfo = decryptDesede((computerID + counterID),unscramble(bydata));
		} catch (Exception ex) {
			return false;
		}

		// The plaintext must begin with counterID.
		if (obdinfo.indexOf(counterID) != 0) {
			return false;
		}
		if (obdinfo.length() >= counterID.length() + 23) {
			// Takes 17 characters after a 6-character gap following counterID; with a 2-character
			// counterID that is substring(8, 25). Shorter plaintexts still return true and leave
			// mac unchanged.
			mac = obdinfo.substring(counterID.length() + 6, counterID.length() + 23);
		}
		return true;
	}
}
