package com.jaldetra.playback;

/**
 * Exception raised by the playback code, for example on an unexpected end of
 * file or an unknown header.
 */
public class RplaybackException extends Exception {

    /**
     * Constructs an RplaybackException with no detail message.
     */
    public RplaybackException() {
        super();
    }

    /**
     * Constructs an RplaybackException with the specified detail message.
     * 
     * @param s the String that contains a detailed message
     */
    public RplaybackException(String s) {
        // The messages used include "File Eof!" and "Wrong Header!".
        super(s);
    }
}
