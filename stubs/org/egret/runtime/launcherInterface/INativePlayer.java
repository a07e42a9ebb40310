// Stand-in for the Egret native runtime's player interface, which is not available here:
// only the nested callback type that the app implements (unnamed.NativeCallback).
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    // What the game calls through an external interface, with its message text.
    interface INativeInterface {
        void callback(String message);
    }
}
