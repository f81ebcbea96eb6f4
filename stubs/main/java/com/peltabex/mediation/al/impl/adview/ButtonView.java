// Stand-in for the AppLovin SDK's button view (close or skip) on its full screen ad activity.
package com.peltabex.mediation.al.impl.adview;

import android.content.Context;
import android.view.View;

public class ButtonView extends View {
    public ButtonView(Context context) {
        super(context);
    }
}
