// Stand-in for Google Play in-app billing: the receiver of the store's purchase updates. No store
// sends any here.
package barcelona.develop.android.CalidadSuministro.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
