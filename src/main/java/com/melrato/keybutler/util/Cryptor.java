/*
 * Provides SHA-256 hashing and AES string encryption and decryption; both AES methods derive the
 * key from a master string through selfKey and pass ciphertext around as unwrapped Base64 text.
 * Encryption and decryption must be given the same master string, and each AES method returns null
 * when any step fails, after logging the exception.
 */
package com.melrato.keybutler.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import nfc.api.general_fun.LogException;

public class Cryptor {
    public static byte[] hashBySHA256(byte[] input){
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            new LogException(e);
            // A missing SHA-256 provider is logged and then turned into an unchecked exception, so
            // callers never get a null digest.
            throw new RuntimeException();
        }
        sha256.update(input);
        return sha256.digest();
    }

    @SuppressLint("TrulyRandom")
    public static String encryptByAES(String masterKey, String content){
        Key key = new SecretKeySpec(selfKey(masterKey).getBytes(), "AES");
        String encryptedContent = null;
        try {
            // Only the algorithm name is given, so the cipher mode and padding come from the
            // provider's default, and decryptByAES must resolve to the same ones.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] bytesEncrypted = cipher.doFinal(content.getBytes());
            encryptedContent = Base64.encodeToString(
                    bytesEncrypted,
                    Base64.NO_WRAP);
        } catch (Exception e) {
            new LogException(e);
        }
        return encryptedContent;
    }

    public static String decryptByAES(String masterKey, String content){
        Key key = new SecretKeySpec(selfKey(masterKey).getBytes(), "AES");
        String decryptedContent = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            decryptedContent = new String(
                    cipher.doFinal(Base64.decode(content, Base64.NO_WRAP)));
        } catch (Exception e){
            new LogException(e);
        }
        return decryptedContent;
    }

    // pads the key with digits up to the next AES key size (16/24/32), or cuts it to 32
    private static String selfKey(final String masterKey){
        String key = masterKey;
        // For example, "abc" (3 chars) gets 3456789012345 appended to reach 16; a 20-char key gets
        // 0123 to reach 24; exactly 16 chars falls into the 24 branch; 40 chars are cut to the
        // first 32; an empty key becomes 0123456789012345.
        int length = key.length();
        if(length < 16){
            for(int i = length ; i < 16 ; i++){
                key += i % 10;
            }
        } else if(length < 24){
            for(int i = length ; i < 24 ; i++){
                key += i % 10;
            }
        } else if(length < 32){
            for(int i = length ; i < 32 ; i++){
                key += i % 10;
            }
        } else {
            key = key.substring(0, 32);
        }
        return key;
    }
}
