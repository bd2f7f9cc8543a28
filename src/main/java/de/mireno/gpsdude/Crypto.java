/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using one key and one IV
 * held as static byte arrays, and carries the ciphertext as Base64 text. encryptString and
 * decryptString are the only public entry points. They chain string bytes, doCipher and Base64,
 * and turn any exception into a printed stack trace and a null return.
 */
package de.mireno.gpsdude;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    /**
     * AES accepts only 16, 24 or 32 byte keys; any other length makes init throw, and the public
     * methods then return null.
     */
    private static final byte[] key = "KEY_PLACEHOLDER_32_CHARACTERS___".getBytes();
    /**
     * Cipher.init rejects an IV that is not the 16 byte AES block size.
     */
    private static final byte[] iv = "IV_PLACEHOLDER16".getBytes();
    
    private static byte[] doCipher(byte[] byteData, int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // A new Cipher is built for each call, so no cipher state is shared between calls.
        Cipher cipher= Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, keySpec, ivSpec);

        // doFinal pads when encrypting and strips the padding when decrypting; a wrong key or
        // altered ciphertext can raise BadPaddingException here.
        return cipher.doFinal(byteData);
    }

    private static byte[] encrypt(byte[] byteData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return Crypto.doCipher(byteData, Cipher.ENCRYPT_MODE);
    }

    private static byte[] decrypt(byte[] byteData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return Crypto.doCipher(byteData, Cipher.DECRYPT_MODE);
    }
    
    private static String encryptToBase64(byte[] byteData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Base64.DEFAULT inserts line breaks into the output; Base64.decode with the same flag
        // accepts them.
        return Base64.encodeToString(Crypto.encrypt(byteData), Base64.DEFAULT);
    }
    
    private static String decryptFromBase64(String byteToDecode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Both this String constructor and getBytes in encryptString use the platform default
        // charset, so a round trip holds only when both sides share it.
        return new String(Crypto.decrypt(Base64.decode(byteToDecode, Base64.DEFAULT)));
    }
    
    public static String encryptString(String text) {
        String enc = null;
        try {
            // A null text throws inside the try, so it also ends in a null return.
            enc = Crypto.encryptToBase64(text.getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
            enc = null;
        }
        return enc;
    }
    
    public static String decryptString(String enc) {
        String dec = null;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is caught below.
            dec = Crypto.decryptFromBase64(enc);
        } catch (Exception ex) {
            ex.printStackTrace();
            dec = null;
        }
        return dec;
    }
    
}
