/*
 * Stateless static helpers: bytes to binary or hex text and hex text back to bytes, MD5 as
 * lowercase hex, a reversed-byte image decode, a UTF-8 sniff, a backslash-u unescaper, DES/CBC
 * encryption and decryption, a big-endian short read and an "http:" prefix test. The binary and
 * hex encoders share toUnsigned, which maps signed bytes onto 0..255 before indexing a digit
 * table. Both DES methods build key and cipher the same way from ALGORITHM_DES, so only decode
 * with the same key and IV strings recovers what encode produced.
 */
package com.welvarel.android.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressLint("SimpleDateFormat")
public class CommonUtil {
    /**
     * 将一个byte转化成二进制字符串，不足8位左补0 以字符串的形式表示二进制数据（八位）
     */
    public static String toBinaryString(byte b) {
        byte[] array = new byte[]{b};
        return toBinaryString(array);
    }

    /**
     * Emits eight characters per byte, most significant bit first: 0x05 gives "00000101", -1 gives
     * "11111111", and an empty array gives "". Each shift is masked with 1, so only table entries
     * 0 and 1 are reached.
     */
    public static String toBinaryString(byte... bytes) {
        final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        char[] buffer = new char[bytes.length * 8];
        int index = 0;
        for (int i = 0; i < bytes.length; i++) {
            int v = toUnsigned(bytes[i]);
            buffer[index++] = DIGITS[(v >>> 7) & 1];
            buffer[index++] = DIGITS[(v >>> 6) & 1];
            buffer[index++] = DIGITS[(v >>> 5) & 1];
            buffer[index++] = DIGITS[(v >>> 4) & 1];
            buffer[index++] = DIGITS[(v >>> 3) & 1];
            buffer[index++] = DIGITS[(v >>> 2) & 1];
            buffer[index++] = DIGITS[(v >>> 1) & 1];
            buffer[index++] = DIGITS[(v >>> 0) & 1];
        }

        return new String(buffer);
    }


    public static String toHexString(byte b) {
        byte[] array = new byte[]{b};
        return toHexString(array);
    }

    /**
     * Two lowercase digits per byte, high nibble first: {-1, 10} gives "ff0a".
     */
    public static String toHexString(byte... bytes) {
        final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        char[] buffer = new char[bytes.length * 2];
        int index = 0;
        for (int i = 0; i < bytes.length; i++) {
            int v = toUnsigned(bytes[i]);
            // v is 0..255 here, so v >>> 4 is at most 15 and needs no mask.
            buffer[index++] = DIGITS[v >>> 4];
            buffer[index++] = DIGITS[v & 0xf];
        }

        return new String(buffer);
    }

    /**
     * 16进制字符串转字节数组
     *
     * @param str
     * @return
     */
    public static byte[] hexToBytes(String str) {
        String hexDigits = "0123456789ABCDEF";
        // Outer whitespace and every space are dropped and letters upper-cased, so "0a ff" becomes
        // "0AFF" and yields {10, -1}.
        String s = str.toString().trim().replace(" ", "").toUpperCase(Locale.US);
        char[] hexs = s.toCharArray();
        // Integer division drops a trailing odd character: "ABC" yields the single byte 0xAB.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int iTmp = hexDigits.indexOf(hexs[2 * i]) << 4;
            iTmp = iTmp | hexDigits.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (iTmp & 0xFF);
        }
        return bytes;
    }

    private static int toUnsigned(byte b) {
        int v = b;
        // Adding 256 maps -1 to 255 and -128 to 128.
        if (v < 0) v += 256;
        return v;
    }

    // 合成MD5
    @SuppressLint("DefaultLocale")
    public final static String md5String(String strSrc) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        String strDes = null;
        try {
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // that charset.
            byte[] bt = strSrc.getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bt);
            byte[] digest = md.digest();
            char[] str = new char[digest.length * 2];
            int k = 0;
            for (int i = 0; i < digest.length; i++) {
                // The mask after the unsigned shift keeps the index in 0..15 even for negative
                // digest bytes, which widen to negative ints.
                str[k++] = hexDigits[(digest[i] >>> 4) & 0xf];
                str[k++] = hexDigits[digest[i] & 0xf];
            }
            // The 16-byte digest gives 32 characters, lower-cased here despite the upper-case
            // table.
            strDes = new String(str).toLowerCase();
        } catch (Exception e) {
            // Any exception, including one from a null strSrc, is printed, and null is returned.
            e.printStackTrace();
        }
        return strDes;
    }


    /**
     * 本地二进制图片数据解码
     *
     * @param btInput
     * @return
     */
    public final static Bitmap localPicDecode(byte[] btInput) {
        Bitmap bitmap = null;
        try {
            //反转图片数据顺序
            int nLen = btInput.length;
            byte temp;
            // Swaps ends toward the middle in place, so the caller's array stays reversed: {1,2,3}
            // becomes {3,2,1}.
            for (int i = 0; i < nLen / 2; i++) {
                temp = btInput[i];
                btInput[i] = btInput[nLen - i - 1];
                btInput[nLen - i - 1] = temp;
            }
            // BitmapFactory returns null for data it cannot decode, and a null input throws inside
            // the try, so both cases return null.
            bitmap = BitmapFactory.decodeByteArray(btInput, 0, nLen);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * @param btSrcData 原文
     * @param nPeekLen  探测长度
     * @return true: utf8
     */
    public static boolean isValidUtf8(byte[] btSrcData, int nPeekLen) {
        int c;
        int nPos = 0;
        int nPosDst = 0;
        int nLenSrc = btSrcData.length;

        int nIdentify = 0;
        // nPosDst grows once per character, not per byte, because continuation bytes are consumed
        // in the inner loop, so nPeekLen limits characters checked. Empty input or a nPeekLen of
        // zero returns true.
        while (nPos < nLenSrc && nPosDst++ < nPeekLen) {

            c = btSrcData[nPos++];

            // Non-negative bytes are ASCII and pass unchecked.
            if (c < 0) {
                // As signed values, -64..-3 are lead bytes 0xC0..0xFD; stray continuation bytes
                // (-128..-65) and -2 or -1 reach the else and fail.
                if (c >= -64 && c <= -3) {
                    // number of continuation bytes that follow the lead byte
                    if (c >= -4) {

                        nIdentify = 5;
                    } else if (c >= -8) {

                        nIdentify = 4;
                    } else if (c >= -16) {

                        nIdentify = 3;
                    } else if (c >= -32) {

                        nIdentify = 2;
                    } else {

                        nIdentify = 1;
                    }
                    // A sequence cut off by the end of the array fails.
                    if (nPos + nIdentify > nLenSrc) {

                        return false;
                    } else {

                        for (int i = 0; i < nIdentify; i++) {
                            // Continuation bytes 0x80..0xBF are -128..-65 when signed, so -64 or
                            // above fails. Example {0xE4,0xB8,0xAD}: lead -28 asks for two, -72
                            // and -83 pass, result true.
                            if (btSrcData[nPos++] >= -64) {

                                return false;
                            }
                        }
                    }
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    public static String Decode(String s) {
        int chars_length = s.length();

        char[] chars_content = s.toCharArray();
        StringBuilder result = new StringBuilder();

        int i = 0;
        // State 0 copies characters, 1 follows a backslash, 2 reads four hex digits; backslash
        // u0041 gives 'A' (4*16+1 = 65).
        int cases = 0;

        // decodes \\uXXXX escape sequences
        while (i < chars_length) {
            char chars = chars_content[i];
            switch (cases) {
                case 0:
                    if (chars == '\\') {
                        i++;
                        cases = 1;
                    } else {
                        result.append((char) chars);
                        i++;
                    }
                    break;
                case 1:
                    if (chars == 'u') {
                        i++;
                        cases = 2;
                    } else {
                        // i is not advanced, so the character after a lone backslash is reread in
                        // state 0 and copied while the backslash is dropped: backslash n gives
                        // "n".
                        cases = 0;
                    }
                    break;
                case 2:
                    // With fewer than four characters left, the backslash and 'u' are already
                    // consumed and the rest is copied as plain text.
                    if (i + 4 > chars_length) {
                        cases = 0;
                        break;//超过范围不进入判断
                    }
                    int total = 0;
                    for (int j = 0; j < 4; j++, i++) {
                        chars = chars_content[i];
                        if (chars <= '9' && chars >= '0') {
                            chars -= '0';
                        } else if (chars <= 'f' && chars >= 'a') {
                            chars -= 'a';
                            chars += 10;
                        } else if (chars <= 'F' && chars >= 'A') {
                            chars -= 'A';
                            chars += 10;
                        }
                        // Shifts run 12, 8, 4, 0, so the first digit is the most significant.
                        int movbit = (3 - j) * 4;
                        total += (chars << movbit);
                    }

                    result.append((char) total);
                    cases = 0;
                    break;
            }
        }
        return result.toString();
    }

    /**
     * Shared by encode and decode; DES works in 8-byte blocks, so the IV string must encode to 8
     * bytes.
     */
    public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

    /**
     * DES算法，加密
     *
     * @param data 待加密数据
     * @param key  加密私钥，长度不能够小于8位
     * @return 加密后的字节数组
     * @throws Exception 异常
     */
    public static byte[] encode(String key, String iV, byte[] data) throws Exception {
        byte[] bt = null;

        // A null key, IV or data skips the cipher and returns null instead of throwing.
        if (null != key && null != iV && null != data) {
            try {
                // DESKeySpec uses the first 8 bytes of the key's default-charset encoding; a
                // shorter key throws, and that is rewrapped below.
                DESKeySpec dks = new DESKeySpec(key.getBytes());
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                Key secretKey = keyFactory.generateSecret(dks);
                Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
                IvParameterSpec iv = new IvParameterSpec(iV.getBytes());
                AlgorithmParameterSpec paramSpec = iv;
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
                // PKCS5 padding rounds up to the next multiple of 8, adding a full block when
                // already aligned: 5 bytes give 8, 8 give 16.
                bt = cipher.doFinal(data);
            } catch (Exception e) {
                // Every cipher failure reaches the caller as a plain Exception whose cause is the
                // original.
                throw new Exception(e);
            }
        }

        return bt;
    }

    /**
     * DES算法，解密
     *
     * @param data 待解密数据
     * @param key  解密私钥，长度不能够小于8位
     * @return 解密后的字节数组
     * @throws Exception 异常
     */
    public static byte[] decode(String key, String iV, byte[] data) throws Exception {
        byte[] bt = null;

        if (null != key && null != iV && null != data) {
            try {
                DESKeySpec dks = new DESKeySpec(key.getBytes());
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                Key secretKey = keyFactory.generateSecret(dks);
                Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
                IvParameterSpec iv = new IvParameterSpec(iV.getBytes());
                AlgorithmParameterSpec paramSpec = iv;
                cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
                // Padding is stripped here, so the result is shorter than data; a key or IV
                // different from encode's gives wrong bytes or a padding exception.
                bt = cipher.doFinal(data);
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        return bt;
    }

    public static short getShort(byte[] b, int index) {
        // Big-endian: the second byte is masked to 0..255 so its sign does not spread; {0x12,0x34}
        // gives 4660 and {-1,-1} gives -1. index must be at most b.length - 2.
        return (short) (((b[index] << 8) | b[index + 1] & 0xff));
    }

    public static boolean isStartWithHTTP(String imageUrl) {
        boolean istrue = false;
        // Only the lower-case "http:" prefix matches, so "https:" and "HTTP:" both return false.
        if (imageUrl.startsWith("http:")) {
            istrue = true;
        }
        return istrue;
    }


}
