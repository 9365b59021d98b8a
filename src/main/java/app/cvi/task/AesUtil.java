/*
 * Provides two AES schemes and a framing helper. aesEncrypt and aesDecrypt form a Base64 string
 * round trip with AES/CBC/PKCS7Padding, a key taken from the first 32 characters of the given
 * string and a fixed 16-character IV; CacheStore uses this pair for its cached responses and
 * products. zeroPadEncrypt and zeroPadDecrypt work on raw bytes with AES/CBC/ZeroBytePadding,
 * shaping key and IV through buildKey and buildIv. randomPrefixBytes prepends a length byte and
 * random bytes to a string, and bytesToString strips them again.
 */
package app.cvi.task;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    /**
     * Encrypts the UTF-8 bytes of plainText and returns Base64 (flag 0, the same flag aesDecrypt
     * decodes with). strCode needs at least 32 characters or substring throws
     * StringIndexOutOfBoundsException; with single-byte characters those 32 bytes make an AES-256
     * key.
     */
    public static String aesEncrypt(String strCode, String plainText) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, java.security.InvalidKeyException, UnsupportedEncodingException, InvalidAlgorithmParameterException {
        String ivText = "AAAAAAAAAAAAAAAA";

        byte[] bytesToBeEncrypted = plainText.getBytes("UTF8");

        SecretKeySpec key = new SecretKeySpec(strCode.substring(0, 32).getBytes(), "AES");

        IvParameterSpec iv = new IvParameterSpec(ivText.getBytes());

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        byte[] output = cipher.doFinal(bytesToBeEncrypted);

        return Base64.encodeToString(output, 0);

    }


    /**
     * Returns the length byte, then s random bytes, then the UTF-8 bytes of str, with s drawn from
     * 1 to 15. The output is therefore 2 to 16 bytes longer than the encoded string. Example: s =
     * 3 gives first byte 51 and three random bytes.
     */
    public static byte[] randomPrefixBytes(String str) {

        // first byte is '0' + s, followed by s random bytes
        int s = (int)(Math.random() * 15) + 1;

        byte[] prefixData = new byte[s + 1];
        // Formatting 48 + s as text and parsing it back yields the same int, so n is 48 + s,
        // between 49 and 63.
        byte n = (byte)Integer.parseInt( (48+ s)  +"");
        prefixData[0] = n;

        for(int i = 1; i < prefixData.length ; i++) {
            double rand = (Math.random() * 256);
            prefixData[i] = (byte)rand;
        }

        byte[] strToBytes = str.getBytes(StandardCharsets.UTF_8);


        byte[] targetArray = new byte[prefixData.length + strToBytes.length];

        for(int i = 0; i< prefixData.length; i++) {
            targetArray[i] = prefixData[i];
        }

        for(int i = 0; i < strToBytes.length; i++) {
            targetArray[prefixData.length+i] = strToBytes[i];
        }

        return targetArray;
    }



    // AES/CBC/ZeroBytePadding

    //把 key 轉成固定長度 128bits 如果不足補零 byte，如果過長，就截長度至固定長度
    private static SecretKeySpec buildKey(String key) throws UnsupportedEncodingException {
        final int keyLengthByte = 16;

        byte[] newKey = new byte[keyLengthByte];
        Arrays.fill(newKey, (byte) 0);

        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);

        // Example: a 5-byte key fills newKey[0..4] and leaves 11 zero bytes; a 20-byte key keeps
        // its first 16 bytes. The result is always 16 bytes, which gives AES-128.
        System.arraycopy(keyBytes, 0, newKey, 0, Math.min(keyBytes.length, newKey.length));

        return new SecretKeySpec(newKey, "AES");
    }

    //把 iv 轉成固定長度 128bits 如果不足補 '0' 字元，如果過長，就截長度至固定長度
    private static IvParameterSpec buildIv(String iv) throws UnsupportedEncodingException {
        if (iv == null) iv = "";

        final int ivLengthByte = 16;   //128

        StringBuffer ivBuffer = new StringBuffer(ivLengthByte);

        ivBuffer.append(iv);

        while (ivBuffer.length() < ivLengthByte) {
            ivBuffer.append("0");
        }

        if (ivBuffer.length() > ivLengthByte) {
            ivBuffer.setLength(ivLengthByte);
        }
        // Padding and truncation count chars, not bytes, so this array is 16 bytes only when every
        // char encodes as one UTF-8 byte, as the callers' fixed ASCII string does.
        byte[] truncIvBytes = ivBuffer.toString().getBytes("UTF-8");

        return new IvParameterSpec(truncIvBytes); // 填充vi
    }


    /**
     * Encrypts raw bytes with the buildKey key. If any of the caught cryptographic exceptions
     * occurs, bytes keeps its initial null and null is returned. A null or empty key is rejected
     * before the try block, so that NullPointerException reaches the caller.
     */
    public static byte[] zeroPadEncrypt(String key, byte[] originalStr) throws NullPointerException {
        byte[] bytes = null;


        if (key == null || key.isEmpty()) {
            throw new NullPointerException("key can't be empty");
        }


        try {
            SecretKeySpec _key = buildKey(key);
            String s1 = "AAAAAAAAAAAAAAAA";
            IvParameterSpec vi = buildIv(s1);

            Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
            cipher.init(Cipher.ENCRYPT_MODE, _key, vi);
            bytes = cipher.doFinal(originalStr);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException |IllegalBlockSizeException|NoSuchPaddingException |BadPaddingException|NoSuchAlgorithmException|UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return bytes;
    }


    /**
     * Decrypts with the same key and IV scheme as zeroPadEncrypt. On a caught cryptographic
     * failure it returns the input array itself, not null.
     */
    public static byte[] zeroPadDecrypt(String key, byte[] originalStr) throws NullPointerException {
        // on failure the input is returned unchanged
        byte[] bytes = originalStr;
        try {
            // This NullPointerException is not among the caught types, so it leaves the method. A
            // null key also throws here, from isEmpty().
            if (originalStr == null || key.isEmpty()) {
                throw new NullPointerException("key & originalStr(Byte) can't be empty");
            }
            SecretKeySpec _key = buildKey(key);
            String s1 = "AAAAAAAAAAAAAAAA";
            IvParameterSpec iv = buildIv(s1);

            Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
            cipher.init(Cipher.DECRYPT_MODE, _key, iv);

            bytes = cipher.doFinal(originalStr);

        } catch (InvalidKeyException | UnsupportedEncodingException | StringIndexOutOfBoundsException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return bytes;
    }




    public static String bytesToString(byte[] bytes) {
        // skip the prefix written by randomPrefixBytes
        int start = bytes[0] - 0x30 + 1;

        // Example: a first byte of 52 gives start 52 - 48 + 1 = 5, dropping the length byte and
        // four random bytes. An empty array throws at bytes[0]. The string is decoded with the
        // platform default charset.
        byte[] newBytes = Arrays.copyOfRange(bytes, start, bytes.length);

        String str2 = new String(newBytes);

        return str2;
    }


    /**
     * Inverse of aesEncrypt: Base64-decodes, decrypts with the first 32 characters of key and the
     * same IV, and decodes as UTF-8. A key under 32 characters, bad input or a padding mismatch
     * throws; CacheStore catches these.
     */
    public static String aesDecrypt(String key, String encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        String s1 = "AAAAAAAAAAAAAAAA";
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.substring(0, 32).getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(s1.getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
        byte[] bytes = cipher.doFinal(Base64.decode(encrypted, 0));
        return new String(bytes, "UTF8");
    }
}
