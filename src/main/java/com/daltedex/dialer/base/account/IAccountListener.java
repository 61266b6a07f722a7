package com.daltedex.dialer.base.account;

public interface IAccountListener {
    /** @param loginFrom the login_from that the login screen was opened with */
    void onLoginSuccess(String loginFrom);

    void onLogoutSuccess(boolean isKickOff);
}
