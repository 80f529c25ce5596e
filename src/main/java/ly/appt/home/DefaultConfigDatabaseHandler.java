package ly.appt.home;

import android.content.Context;

/**
 * Keeps every default configuration response downloaded from the ad server, in its own database.
 */
public class DefaultConfigDatabaseHandler extends DatabaseHandler {

    public DefaultConfigDatabaseHandler(Context context) {
        super(context, "defaultConfigManager");
    }
}
