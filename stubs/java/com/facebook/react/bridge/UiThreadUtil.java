// Stand-in for React Native's com.facebook.react.bridge.UiThreadUtil (the served package needs Android native
// libraries). The npm module react-native-biometrics-changed imports it and calls none of its members.
package com.facebook.react.bridge;

public final class UiThreadUtil {
    private UiThreadUtil() {
    }
}
