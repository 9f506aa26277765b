// Stand-in for the Pushe push SDK (co.ronash.pushe.Pushe). There is no push server to register
// with here: pushes reach the app by starting its PusheListenerService (see that file).
package co.ronash.pushe;

import android.content.Context;

public class Pushe {
    /** Nothing to register; showDialog (ask to install a missing push service) has nothing to ask. */
    public static void initialize(Context context, boolean showDialog) {
    }
}
