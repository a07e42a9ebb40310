package dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.gennedkettleworthwhile;

import android.app.Activity;

import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.learnpopularneglect;
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.revoltseighteentemper;

/**
 * Its constructor takes the settings and the activity but keeps neither of them.
 */
public class PayBridge implements revoltseighteentemper {
    public PayBridge(
            learnpopularneglect settings, Activity activity
    ) {
    }
}
