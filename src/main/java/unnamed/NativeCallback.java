/*
 * Bridges the Egret native player interface to MainActivity: the player calls callback with a
 * string, and the kind fixed at construction picks which EventType and name string go with that
 * message to handleClientEvent. Covering the eleven events, kinds 0 through 10, needs one instance
 * per kind. The activity is held as Object and cast on each call, so an object that is not a
 * MainActivity fails with ClassCastException only when a message arrives. A null message never
 * reaches the activity.
 */
package unnamed;

import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.EventType;

import com.qualevel.game.MainActivity;

import org.egret.runtime.launcherInterface.INativePlayer;

import kotlin.jvm.internal.Intrinsics;

// Forwards a native player message to MainActivity; kind selects the event type.
public final class NativeCallback implements INativePlayer.INativeInterface {
    /**
     * Selects the event; valid values are 0 to 10, checked only when callback runs.
     */
    public final int kind;
    /**
     * Must be a MainActivity; stored untyped and cast at each callback.
     */
    public final Object activity;

    @Override
    public void callback(String message) {
        // Each case pairs an EventType with a fixed name string; for example kind 9 sends
        // REPORT_TO_THIRD with "report2Third" plus the message.
        switch (kind) {
            case 0:
                // Only a non-null message is forwarded; the same null handling repeats in every
                // case.
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.SWITCH_ACCOUNT, "switchAccount", message);
                    return;
                } else {
                    // With message null, this Kotlin check throws NullPointerException naming the
                    // parameter "message", so the throw after it is not reached.
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            case 1:
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.USER_CENTER, "userCenter", message);
                    return;
                } else {
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            case 2:
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.CHANGE_VIEW, "changeView", message);
                    return;
                } else {
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            case 3:
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.CHANGE_LANGUAGE, "changeLanguage", message);
                    return;
                } else {
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            case 4:
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.REFRESH, "refresh", message);
                    return;
                } else {
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            case 5:
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.START_GAME, "startGame", message);
                    return;
                } else {
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            case 6:
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.PEI, "pei", message);
                    return;
                } else {
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            case 7:
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.GIVE_LIKE, "giveLike", message);
                    return;
                } else {
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            case 8:
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.CONTACT, "contact", message);
                    return;
                } else {
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            case 9:
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.REPORT_TO_THIRD, "report2Third", message);
                    return;
                } else {
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            case 10:
                if (message != null) {
                    ((MainActivity) activity).handleClientEvent(EventType.OPEN_URL, "openURL", message);
                    return;
                } else {
                    Intrinsics.checkNotNullParameter(message, "message");
                    throw null;
                }
            // A kind outside 0 to 10 throws NullPointerException through throw null, whatever the
            // message.
            default:
                throw null;
        }
    }

    /**
     * Kind is not validated here; an out-of-range value fails on the first callback.
     */
    public NativeCallback(int kind, Object obj) {
        this.kind = kind;
        this.activity = obj;
    }
}
