/*
 * Builds and shows alert dialogs that report the user's choice to a RichMediaDialog through
 * onUserResponse. The confirmation dialog reports true however it closes. The offer dialog reports
 * true only for its positive button. Both block closing by a touch outside, and on API 17 and
 * above both also register a dismiss listener.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;

public class DialogFactory
{
    /**
     * A single neutral button. A click, a Back-button cancel and, on API 17 and above, a dismiss
     * all report true, so closing the dialog in any way counts as confirmation.
     */
    public AlertDialog showRewardedConfirmationDialog(@NonNull Activity activity, @NonNull String leftButtonText, @NonNull String dialogText, @NonNull final RichMediaDialog richMediaDialog)
    {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                richMediaDialog.onUserResponse(true);
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                richMediaDialog.onUserResponse(true);
            }
        };
        // Cancelable, so Back closes the dialog and fires the cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(true).setOnCancelListener(onCancelListener).setMessage(dialogText).setNeutralButton(leftButtonText, clickListener).create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dialog)
                {
                    richMediaDialog.onUserResponse(true);
                }
            });
        }
        // Only touches outside are blocked; Back still cancels.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
    
    /**
     * A two-button accept and decline dialog: the positive button reports true, while the negative
     * button and cancel report false.
     */
    public AlertDialog showRewardedOfferDialog(@NonNull Activity activity, @NonNull String dialogMessage, @NonNull String positiveText, @NonNull String negativeText, @NonNull final RichMediaDialog richMediaDialog)
    {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                richMediaDialog.onUserResponse(true);
            }
        };
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                richMediaDialog.onUserResponse(false);
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                richMediaDialog.onUserResponse(false);
            }
        };
        // Not cancelable, so Back does not close it; only the buttons do.
        AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(false).setOnCancelListener(onCancelListener).setMessage(dialogMessage).setPositiveButton(positiveText, positiveListener).setNegativeButton(negativeText, negativeListener).create();
        // On API 17+ the dismiss also fires after a button click, so the callback can run twice.
        // A dismiss is no acceptance, so it reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dialog)
                {
                    richMediaDialog.onUserResponse(false);
                }
            });
        }
        // Blocks closing the dialog by a touch outside it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
