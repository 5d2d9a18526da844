// Stand-in for the Facebook SDK's exception. No network.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
