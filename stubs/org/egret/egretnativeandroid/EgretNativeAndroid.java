// Stand-in for the Egret native runtime (EgretNativeAndroid), which is not available here:
// nothing is rendered and no game is run. It keeps the config, the registered external
// interfaces (so a test can call one as the game would), the url passed to initialize, and
// records every callExternalInterface call (so a test can see what the game was sent).
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    // Settings the app writes before initialize; they are only kept.
    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    // One message sent to the game through callExternalInterface.
    public static class ExternalCall {
        public final String name;
        public final String value;

        public ExternalCall(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final Config config = new Config();

    // Calls made to the game, in order.
    public final List<ExternalCall> externalCalls = new ArrayList<>();

    // Url given to initialize, null before.
    public String initializedUrl;

    private final Map<String, INativePlayer.INativeInterface> externalInterfaces = new HashMap<>();
    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    // OpenGL ES 2.0 is taken as present.
    public boolean checkGlEsVersion() {
        return true;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        externalInterfaces.put(name, callback);
    }

    // The interface registered under name, or null; call its callback to act as the game.
    public INativePlayer.INativeInterface getExternalInterface(String name) {
        return externalInterfaces.get(name);
    }

    public void callExternalInterface(String name, String value) {
        externalCalls.add(new ExternalCall(name, value));
    }

    public boolean initialize(String url) {
        initializedUrl = url;
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }
}
