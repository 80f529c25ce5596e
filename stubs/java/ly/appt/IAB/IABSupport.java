// Stand-in for the in-app billing service (not served here): nothing is ever paid, so every
// purchase answers error() and didPurchase() is false.
package ly.appt.IAB;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import ly.appt.model.Effect;

public class IABSupport {
    private static IABSupport instance;

    public static synchronized IABSupport getInstance() {
        if (instance == null) {
            instance = new IABSupport();
        }
        return instance;
    }

    public void initialize() {
        Log.w("msg", "billing unavailable: nothing is paid");
    }

    public void purchaseEffect(Activity activity, Effect effect, IABSupportCallback callback) {
        callback.error();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean didPurchase() {
        return false;
    }
}
