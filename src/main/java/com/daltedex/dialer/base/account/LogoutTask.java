package com.daltedex.dialer.base.account;

import android.content.Context;
import android.os.AsyncTask;

/** Logs out on the server, then clears the login and tells the listeners. */
class LogoutTask extends AsyncTask<Void, Void, LogoutResult> {
    private final boolean mIsKickOff;

    LogoutTask(Context context, boolean isKickOff) {
        mIsKickOff = isKickOff;
    }

    @Override
    protected LogoutResult doInBackground(Void... params) {
        return LoginHelper.authLogout();
    }

    @Override
    protected void onPostExecute(LogoutResult result) {
        AccountManager.getInst().logout(result != null ? result.getCookie() : null, mIsKickOff);
    }
}
