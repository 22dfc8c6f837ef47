// Stand-in for Mojang authlib's AuthenticationException (host library, not rebuilt).
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
