/*
 * Implements SdkHook with a constructor that ignores both arguments, so instances hold no state
 * and add no behavior.
 */
package dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.gennedkettleworthwhile;

import android.app.Activity;

import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkFactory;
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkHook;

public class PayBridge implements SdkHook {
    public PayBridge(
            SdkFactory settings, Activity activity
    ) {
    }
}
