package com.peltabex.mediation.al.adview;

import android.content.DialogInterface;

class a implements DialogInterface.OnClickListener
{
    final ALConfirmationActivity a;

    a(final ALConfirmationActivity confirmActivity)
    {
        a = confirmActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // Dismisses the dialog first, then closes the confirmation activity.
        dialog.dismiss();
        a.finish();
    }
}
