/*
 * For any received intent that has an action, reschedules the alarms through Alarms. When the
 * action is this app's package being replaced, it first sets UpdateCheck's small icon and calls
 * its post-update step.
 */
package app.jalvelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms alarms after phone restart or app update. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            UpdateCheck.SMALL_ICON = R.drawable.ic_bell;
            UpdateCheck.afterReplaced(context);
        }
        Alarms.reschedule(context);
    }
}
