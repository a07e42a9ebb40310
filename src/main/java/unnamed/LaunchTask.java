/*
 * Runnable that, when run, casts target to LaunchActivity and calls loadConfig; each kind from 0
 * to 3 takes that same path.
 */
package unnamed;

import com.qualevel.game.LaunchActivity;

public final class LaunchTask implements Runnable {
    public final int kind;
    public final Object target;

    @Override
    public void run() {
        if (kind == 0) {
            ((LaunchActivity) target).loadConfig();
        } else if (kind == 1) {
            ((LaunchActivity) target).loadConfig();
        } else if (kind == 2) {
            ((LaunchActivity) target).loadConfig();
        } else if (kind == 3) {
            ((LaunchActivity) target).loadConfig();
        } else {
            // Throwing null raises NullPointerException, so a kind outside 0 to 3 fails only when
            // run.
            throw null;
        }
    }

    public LaunchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
