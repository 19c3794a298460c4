// Stand-in for React Native's com.facebook.react.modules.systeminfo.ReactNativeVersion (the served package needs
// Android native libraries): the version of the React Native host this stand-in plays.
package com.facebook.react.modules.systeminfo;

import java.util.HashMap;
import java.util.Map;

public class ReactNativeVersion {
    public static final Map<String, Object> VERSION = new HashMap<>();

    static {
        VERSION.put("major", 0);
        VERSION.put("minor", 73);
        VERSION.put("patch", 0);
    }
}
