/*
 * Dialog button handler for the confirmation activity. Whichever button is pressed (which is
 * ignored), it dismisses the dialog first and then finishes the activity.
 */
package com.peltabex.mediation.al.adview;

import android.content.DialogInterface;

class ConfirmationCloseListener implements DialogInterface.OnClickListener
{
    final ALConfirmationActivity activity;

    ConfirmationCloseListener(final ALConfirmationActivity confirmActivity)
    {
        activity = confirmActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
        activity.finish();
    }
}
