/*
 * Signs the user in with username and password through InstaProcess on a background task, or skips
 * the form when a session was saved earlier. On success saveSession copies the cookies, csrf
 * token, user id and session id that InstaProcess holds into string preferences and sets "value"
 * to "true"; the next onCreate reads those back into InstaProcess and goes straight to UserList. A
 * second button hands off to LoginWithFB instead, and the screen also loads a banner ad and sets a
 * title font from an asset.
 */
package com.fenbelor.instastorysaver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class LoginActivity extends AppCompatActivity {


    EditText edtUsername, edtPassword;
    TextView txtLogin, txtLoginFb;
    /**
     * Static reference to the latest instance, set in onCreate so other classes can reach it;
     * nothing here clears it.
     */
    public static Activity loginActivity;
    private ProgressDialog progress;
    /**
     * resp holds the raw result of InstaProcess.login, written in doInBackground and read in
     * onPostExecute; strUsername and strPassword are captured on the main thread before the task
     * starts.
     */
    String loginValue, resp, strUsername, strPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginActivity = this;
        loginValue = Helper.getStringPreference(this,"value");
        initView();

        // Load banner ad
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        Typeface custom_font = Typeface.createFromAsset(getAssets(), "billabong.ttf");
        TextView title_txt = (TextView) findViewById(R.id.title_txt);
        title_txt.setTypeface(custom_font);

        // saveSession writes "true" under this key, so the four stored session values are restored
        // into InstaProcess before UserList opens.
        if (loginValue.equals("true")){
            InstaProcess.setCookies(Helper.getStringPreference(this,"cooki"));
            InstaProcess.setCsrf(Helper.getStringPreference(this,"csrf"),null);
            InstaProcess.setDs_user_id(Helper.getStringPreference(this,"userid"));
            InstaProcess.setSessionId(Helper.getStringPreference(this,"sessionid"));
            Intent i = new Intent(LoginActivity.this,UserList.class);
            // Finishing before startActivity drops this screen from the back stack, so back from
            // UserList does not return to the login form.
            LoginActivity.this.finish();
            startActivity(i);
            overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
        }
    }
    /* initView*/
    private void initView(){
        this.getSupportActionBar().hide();
        edtUsername = (EditText) findViewById(R.id.edt_username);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        txtLogin = (TextView) findViewById(R.id.txt_login);
        txtLoginFb = (TextView) findViewById(R.id.txt_login_fb);


        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty, but the values kept for login are the
                // untrimmed text.
                if (edtUsername.getText().toString().trim().equals("")){
                    edtUsername.setError(getString(R.string.enter_username));
                }
                else if (edtPassword.getText().toString().trim().equals("")){
                    edtPassword.setError(getString(R.string.enter_pass));
                }
                else {
                    strUsername = edtUsername.getText().toString();
                    strPassword = edtPassword.getText().toString();
                    // Without a connection only a toast is shown and no task starts.
                    if (Helper.isNetwork(LoginActivity.this)) {
                        new Login().execute();
                    }else {
                        Helper.showToast(LoginActivity.this,getString(R.string.internet_problem),Toast.LENGTH_LONG);
                    }
                }
            }
        });

        txtLoginFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this,LoginWithFB.class));
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                finish();
            }
        });
    }
    /* Login AsyncTask*/
    private class Login extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(LoginActivity.this);
            progress.setMessage(getString(R.string.loading));
            progress.setIndeterminate(true);
            progress.show();
        }
        @Override
        protected String doInBackground(String... args) {
            try {
                // Runs off the main thread; any exception becomes a null resp, which makes
                // resp.equals throw in onPostExecute, and that catch shows the login-problem
                // toast.
                resp = InstaProcess.login(strUsername, strPassword);
            } catch (Exception e) {
                e.printStackTrace();
                resp = null;
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                progress.dismiss();
                // Result strings: "1.1" means user not found, "true" success, "false" wrong
                // credentials; any other string falls to the generic login-problem toast.
                if (resp.equals("1.1")) {
                    Helper.showToast(LoginActivity.this, getString(R.string.user_not_found), Toast.LENGTH_LONG);
                    return;
                }
                switch (resp) {
                    case "true":
                        // Persists the session before leaving so the next launch can skip the
                        // form.
                        saveSession(LoginActivity.this);
                        Helper.showToast(LoginActivity.this,getString(R.string.login_success),Toast.LENGTH_LONG);
                        Intent i = new Intent(LoginActivity.this, UserList.class);
                        LoginActivity.this.finish();
                        startActivity(i);
                        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                        break;
                    case "false":
                        Helper.showToast(LoginActivity.this,getString(R.string.invalid_user_pass),Toast.LENGTH_LONG);
                        break;
                    default:
                        Helper.showToast(LoginActivity.this, getString(R.string.login_problem), Toast.LENGTH_LONG);
                        break;
                }
            } catch (Exception e) {
                Helper.showToast(LoginActivity.this, getString(R.string.login_problem), Toast.LENGTH_LONG);
            }
        }
    }

    /* Saves the session that InstaProcess holds, so that the next onCreate logs in by itself */
    static void saveSession(Context context) {
        // Argument order is context, value, key; these keys match the ones onCreate reads back.
        Helper.setStringPreference(context, InstaProcess.getCookies(), "cooki");
        Helper.setStringPreference(context, InstaProcess.getCsrf(), "csrf");
        Helper.setStringPreference(context, InstaProcess.getDs_user_id(),"userid");
        Helper.setStringPreference(context, InstaProcess.getSessionId(),"sessionid");
        Helper.setStringPreference(context, "true", "value");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
