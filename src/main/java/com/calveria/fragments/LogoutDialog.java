package com.calveria.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calveria.activities.MainActivity;
import com.calveria.activities.R;

/**
 * Asks to confirm, then removes the app's accounts; MainActivity's account listener then logs out
 * and opens Login. With no account to remove, MainActivity logs out the same way.
 */
public class LogoutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.logout_question))
                .setMessage(getString(R.string.logout_are_you_sure))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAccounts(getActivity());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private void removeAccounts(Activity activity) {
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.app_name));
        for (Account account : accounts) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                accountManager.removeAccount(account, activity, null, null);
            else
                accountManager.removeAccount(account, null, null);
        }
        // A session kept no account (a LinkedIn sign-in): nothing is removed, so log out at once.
        if (accounts.length == 0)
            ((MainActivity) activity).logout();
    }
}
