// Stand-in for React Native's Promise: how a native method answers a JavaScript call.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    /**
     * Only reject(code, error) is declared here; React Native's Promise also has reject overloads
     * taking a message.
     */
    void reject(String code, Throwable error);
}
