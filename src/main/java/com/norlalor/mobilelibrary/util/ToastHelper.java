/*
 * Shows a short toast whose view is the custom toast_layout, with the given string resource as its
 * text, placed at the bottom of the screen and raised by the padding_l dimension; a null context
 * shows nothing.
 */
package com.norlalor.mobilelibrary.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norlalor.mobilelibrary.R;

/**
 * Class for sending an informative toast to the view.
 */
public class ToastHelper {
    public static void makeToast(Context ctx, int stringId){
        if (ctx != null){
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout is inflated without layout params from a parent and
            // is then handed to the toast as its view.
            View layout = inflater.inflate(R.layout.toast_layout,null);

            ((TextView) layout.findViewById(R.id.toastText)).setText(stringId);

            Toast toast = new Toast(ctx);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, (int) ctx.getResources().getDimension(R.dimen.padding_l));

            toast.setView(layout);
            toast.show();
        }
    }
}
