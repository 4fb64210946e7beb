package com;

/**
 * Stand-in for the game's hidden-string decoder. It decodes nothing: the bytes come back as they
 * stand, as text, with no key applied.
 */
public final class StringDecoder {
    public static String decode(byte[] data, String key) {
        return new String(data);
    }
}
