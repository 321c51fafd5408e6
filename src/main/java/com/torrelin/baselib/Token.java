package com.torrelin.baselib;

/**
 * Login token: the token string and its expiry time (ms timestamp).
 */
public class Token {

    private String token;
    private long expireTime;

    public Token(String token, long expireTime) {
        this.token = token;
        this.expireTime = expireTime;
    }

    /**
     * Valid while the token is not empty and has not expired.
     */
    public boolean isTokenValid() {
        return token != null && token.length() > 0 && System.currentTimeMillis() < expireTime;
    }
}
