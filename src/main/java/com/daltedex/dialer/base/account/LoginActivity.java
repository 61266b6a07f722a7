/*
 * Login screen: the title depends on the launching intent's login_title_type, the code button
 * validates the phone and requests an SMS code, and the submit button verifies the code. Each
 * network call runs on a new thread and posts its result back with runOnUiThread, where toasts are
 * shown and, on success, AccountManager.login stores the account and the screen finishes.
 */
package com.daltedex.dialer.base.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/** The login screen: a phone number, an SMS code, and the login. */
public class LoginActivity extends Activity {
    static final int TITLE_TYPE_DEFAULT = 1;
    static final int RESULT_OK_CODE = 2000;

    private EditText mPhoneEdit;
    private EditText mCodeEdit;
    private String mLoginFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLoginFrom = getIntent().getStringExtra("login_from");
        // Any title type other than 1, such as 2, shows the alternate title.
        int titleType = getIntent().getIntExtra("login_title_type", TITLE_TYPE_DEFAULT);
        ((TextView) findViewById(R.id.login_title)).setText(
                titleType == TITLE_TYPE_DEFAULT ? R.string.login_title : R.string.login_title_need);
        mPhoneEdit = findViewById(R.id.login_phone);
        mCodeEdit = findViewById(R.id.login_code);
        findViewById(R.id.login_get_code).setOnClickListener(v -> getVerifyCode());
        findViewById(R.id.login_submit).setOnClickListener(v -> login());
    }

    private void getVerifyCode() {
        String phone = mPhoneEdit.getText().toString().trim();
        // Invalid numbers are rejected before the network check, so neither case sends a request.
        if (!LoginHelper.isChineseMobile(phone)) {
            toast(getString(R.string.login_phone_invalid));
            return;
        }
        if (!LoginHelper.isNetworkAvailable()) {
            toast(getString(R.string.login_network_unavailable));
            return;
        }
        String normalizePhone = normalize(phone);
        new Thread(() -> {
            int resultCode = LoginHelper.requestVerifyCode(normalizePhone, "sms");
            // Only result code 2000 counts as sent; any other code shows the failure text.
            runOnUiThread(() -> toast(getString(resultCode == RESULT_OK_CODE
                    ? R.string.login_code_sent : R.string.login_code_send_failed)));
        }).start();
    }

    private void login() {
        String phone = mPhoneEdit.getText().toString().trim();
        String code = mCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            toast(getString(R.string.login_code_empty));
            return;
        }
        String normalizePhone = normalize(phone);
        new Thread(() -> {
            VerifyResult result = LoginHelper.authLogin(normalizePhone, code);
            // The result goes back to the main thread, so AccountManager.login and its listeners
            // run there.
            runOnUiThread(() -> onLoginResult(normalizePhone, result));
        }).start();
    }

    private void onLoginResult(String normalizePhone, VerifyResult result) {
        // Both the 2000 code and a non-empty secret are required; a 2000 without a secret is shown
        // as a failure.
        if (result.getResultCode() == RESULT_OK_CODE && !TextUtils.isEmpty(result.getSecret())) {
            AccountManager.getInst().login(normalizePhone, result.getCookie(), result.getSecret(),
                    result.getUserId(), mLoginFrom);
            toast(getString(R.string.login_success));
            finish();
        } else {
            // The server's own message wins over the generic failure text when it is non-empty.
            toast(TextUtils.isEmpty(result.getErrMsg()) ? getString(R.string.login_failed) : result.getErrMsg());
        }
    }

    /**
     * Prefixes +86 unless already present: 13800138000 becomes +8613800138000, and +8613800138000
     * stays as is.
     */
    private static String normalize(String phone) {
        return phone.startsWith("+86") ? phone : "+86" + phone;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
