// Stand-in for the AppLovin SDK's confirmation activity (its dialog's button,
// ConfirmationCloseListener, finishes it).
package com.peltabex.mediation.al.adview;

import android.app.Activity;

public class ALConfirmationActivity extends Activity {
}
