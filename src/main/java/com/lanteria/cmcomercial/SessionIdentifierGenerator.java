package com.lanteria.cmcomercial;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random codes that cannot be guessed.
 */
public class SessionIdentifierGenerator {

    private final SecureRandom random = new SecureRandom();

    /**
     * 130 random bits written in base 32, up to 26 characters of digits and lower-case letters.
     */
    public String nextSessionId() {
        // No leading zeros are written, so a smaller random number gives a shorter id.
        return new BigInteger(130, random).toString(32);
    }
}
