/* Stand-in for the framework's Encoder: Base64 decoding. */
package com.adventnet.sym.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encoder {

    public static String convertFromBase(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
