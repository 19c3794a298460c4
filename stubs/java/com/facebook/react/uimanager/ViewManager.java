// Stand-in for React Native's com.facebook.react.uimanager.ViewManager (the served package needs Android native
// libraries). Packages here return none; only the type is used.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
