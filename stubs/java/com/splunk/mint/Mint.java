// Stand-in for Splunk Mint crash reporting (not served here): a session start is only logged.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {
        Log.w("msg", "Mint session " + apiKey);
    }
}
