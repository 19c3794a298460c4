// Stand-in for React Native's com.facebook.react.bridge.Promise (the served package needs Android native libraries).
package com.facebook.react.bridge;

/** Handed by the host to a module method; the module settles the JS promise through it. */
public interface Promise {
    void resolve(Object value);
}
