/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the digest as lowercase hexadecimal, or
 * logs and returns null if the algorithm or encoding is unavailable.
 */
package com.lanteria.cmcomercial;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Hashes {

    public static String encryptString(String c) {
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(c.getBytes("UTF-8"));
            // Signum 1 keeps the value positive; BigInteger drops leading zero digits, so the
            // string can be shorter than 40 characters.
            return new BigInteger(1, crypt.digest()).toString(16);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(Hashes.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Hashes.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
