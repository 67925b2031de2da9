package com.melrato.keybutler.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.google.common.primitives.Bytes;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import nfc.api.general_fun.LogException;

public class Cryptor {
    public static byte[] hashBySHA256(byte[] input){
        byte[] output = null;
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            new LogException(e);
            throw new RuntimeException();
        }
        sha256.update(input);
        output = sha256.digest();
        return output;
    }

    @SuppressLint("TrulyRandom")
    public static String encryptByAES(String masterKey, String content){
        String encryptedContent = null;
        try {
            // salt (16 bytes), then IV (12 bytes), then the GCM ciphertext and tag
            byte[] bytesEncrypted = new byte[28];
            new SecureRandom().nextBytes(bytesEncrypted);
            Key key = selfKey(masterKey, Arrays.copyOf(bytesEncrypted, 16));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, bytesEncrypted, 16, 12));
            bytesEncrypted = Bytes.concat(bytesEncrypted, cipher.doFinal(content.getBytes()));
            encryptedContent = Base64.encodeToString(
                    bytesEncrypted,
                    Base64.NO_WRAP);
        } catch (Exception e) {
            new LogException(e);
        }
        return encryptedContent;
    }

    public static String decryptByAES(String masterKey, String content){
        String decryptedContent = null;
        try {
            byte[] bytes = Base64.decode(content, Base64.NO_WRAP);
            Key key = selfKey(masterKey, Arrays.copyOf(bytes, 16));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 16, 12));
            decryptedContent = new String(
                    cipher.doFinal(bytes, 28, bytes.length - 28));
        } catch (Exception e){
            new LogException(e);
        }
        return decryptedContent;
    }

    // derives a 256-bit AES key from the password and the salt (PBKDF2 with HMAC-SHA1, which
    // every Android version has)
    private static Key selfKey(final String masterKey, final byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = factory.generateSecret(new PBEKeySpec(masterKey.toCharArray(), salt, 10000, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
