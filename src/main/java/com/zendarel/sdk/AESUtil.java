/*
 * Encrypts and decrypts text with AES in CBC mode, using a password-derived 16-byte key and a
 * fixed IV, and wraps the ciphertext in Base64. The two URL builders pack request fields into a
 * string, encrypt it through aesEncrypt, and URL-encode the result twice before appending it as a
 * query parameter. All methods are static and share no mutable state; main runs an
 * encrypt-then-decrypt round trip and prints each stage.
 */
package com.zendarel.sdk;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    private static final String AES_CBC_PKCS5 = "AES/CBC/PKCS5Padding";

    /**
     * The bytes of this string must number exactly 16, the AES block size, or cipher.init throws;
     * encrypt and decrypt both read it, so ciphertext only decrypts correctly with this same IV.
     */
    private static final String IV = "a8b2c3d4e5f6g7h9";

    public static byte[] encrypt(String content, String password) throws Exception {
        SecretKeySpec secretKey = getKey(password);
        Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV.getBytes()));
        // PKCS5 padding always adds 1 to 16 bytes, so 10 input bytes give 16 bytes of ciphertext
        // and 16 input bytes give 32. getBytes here and new String in decrypt use the platform
        // default charset, so both sides must share it for non-ASCII text to survive.
        return cipher.doFinal(content.getBytes());
    }

    public static String decrypt(byte[] content, String password) throws Exception {
        SecretKeySpec secretKey = getKey(password);
        Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV.getBytes()));
        // doFinal throws when the input length is not a multiple of 16 or the padding in the last
        // decrypted block is malformed.
        return new String(cipher.doFinal(content));
    }

    // The password bytes are truncated or zero-padded to a 16-byte AES key.
    private static SecretKeySpec getKey(String password) throws Exception {
        // Example: a 5-byte password fills keyBytes[0..4] and leaves bytes 5 to 15 zero, while a
        // 20-byte password keeps only its first 16 bytes.
        byte[] keyBytes = new byte[16];
        byte[] bPassword = password.getBytes();
        for (int i = 0; i < bPassword.length && i < keyBytes.length; i++) {
            keyBytes[i] = bPassword[i];
        }
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static String aesEncrypt(String content, String password) throws Exception {
        return base64Encode(AESUtil.encrypt(content, password));
    }

    public static String aesDecrypt(String content, String password) throws Exception {
        // An empty string returns null instead of throwing; a null string throws
        // NullPointerException at isEmpty.
        return content.isEmpty() ? null : AESUtil.decrypt(base64Decode(content), password);
    }

    public static String base64Encode(byte[] data) {
        return new String(Base64.encodeBase64(data));
    }

    public static byte[] base64Decode(String text) throws Exception {
        return text.isEmpty() ? null : Base64.decodeBase64(text.getBytes());
    }

    public static String toMemberUrl(String mobile, String imei, String cpId, boolean isUnion,
                                     String watchNum, String productCode) {
        // Fields are joined as key=value pairs separated by |. is_auth_controller is always true,
        // a null watchNum becomes 10, and a null productCode becomes a fixed default. Any other
        // null argument is appended as the text null.
        String content =
                "mobile="
                        + mobile
                        + "|imei="
                        + imei
                        + "|is_auth_controller="
                        + true
                        + "|is_union="
                        + isUnion
                        + "|watch_num="
                        + (watchNum == null ? "10" : watchNum)
                        + "|cpId="
                        + cpId
                        + "|productCode="
                        + (productCode == null ? "152833687186918230541372503274" : productCode);
        String url = null;
        try {
            // Base64 output can contain +, / and =, which the first encode turns into %2B, %2F and
            // %3D; the second encode then turns each % into %25, so a + ends up as %252B. Any
            // exception from encryption or encoding is printed, and the method returns null.
            url =
                    "http://member.example/menberClient/?content="
                            + URLEncoder.encode(
                            URLEncoder.encode(AESUtil.aesEncrypt(content, "YOUR_AES_KEY"), "UTF-8"),
                            "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    public static String toWapPayUrl(String transactionId, String channelCode, String mobile,
                                     String productCode, String serviceCode, Integer orderType) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("transactionId", transactionId);
        dataMap.put("channelCode", channelCode);
        dataMap.put("mobile", mobile);
        dataMap.put("productCode", productCode);
        dataMap.put("serviceCode", serviceCode);
        // orderType is shifted up by one, so 0 is sent as 1. A null orderType throws
        // NullPointerException on unboxing here, before the try block is reached.
        dataMap.put("orderType", orderType + 1);

        String content = GsonUtil.toJson(dataMap);

        System.out.println(content);

        String url = null;
        try {
            // Uses the same double URL encoding as toMemberUrl; on failure the exception is
            // printed and null is returned.
            url =
                    "http://pay.example/web/mobileSdkPay?reqData="
                            + URLEncoder.encode(
                            URLEncoder.encode(AESUtil.aesEncrypt(content, "YOUR_AES_KEY"), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Round-trip check: builds a sample string in the member format and prints it with the key. It
     * then encrypts the string and prints the Base64 ciphertext, then decrypts it and prints the
     * recovered text, which should equal the input.
     */
    public static void main(String[] args) throws Exception {
        String content =
                "mobile="
                        + 10000000000L
                        + "|imei="
                        + 1000000000000000L
                        + "|is_auth_controller="
                        + true
                        + "|is_union="
                        + true
                        + "|watch_num="
                        + 20
                        + "|cpId="
                        + 1231243534;

        System.out.println("加密前：" + content);
        System.out.println("密钥：" + "YOUR_AES_KEY");

        String enContent = AESUtil.aesEncrypt(content, "YOUR_AES_KEY");

        System.out.println("加密后：" + enContent);

        content = AESUtil.aesDecrypt(enContent, "YOUR_AES_KEY");

        System.out.println("解密后：" + content);
    }
}
