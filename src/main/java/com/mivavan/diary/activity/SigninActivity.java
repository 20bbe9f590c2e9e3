/*
 * Runs the sign-in screen: email sign-in, sign-up and password reset share one form whose layout
 * follows the mode field, while Google and Facebook sign-in gather the account name, email, user
 * id and photo URL into Config and the temp fields. Every login path ends in sendTokenToServer,
 * which picks an ApiHelper call by a loginWith code (1 Google, 2 Facebook, 3 email), runs it on a
 * background thread and passes this activity as the ResultListener. A successful call starts a
 * diary sync through TaskService, and finishLogin runs when the "update_ui_sync_diary" broadcast
 * reaches FinishLoginReceiver. finishLogin picks the current diary and closes the screen. Failures
 * either show a toast and keep the screen open, or go through finishLogin(true).
 */
package com.mivavan.diary.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.ark;
import android.support.v7.pf;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.diary.R;
import com.mivavan.diary.core.api.ApiException;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.api.ResultListener;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.core.util.PrefUtils;
import com.mivavan.diary.core.util.RunnableToast;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.PermissionUtil;
import com.mivavan.diary.util.SuperUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.b;
import com.google.android.gms.auth.d;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.c;
import com.google.android.gms.iid.a;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A login screen that offers login via email/password, Google and Facebook.
 */
public class SigninActivity extends BaseActivity implements View.OnClickListener, ResultListener, c.b, c.c_2 {

    /**
     * Passed to gcm.a in registerInBackground; the value that call returns is stored as regid.
     */
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    protected ProgressDialog mProgress;
    SigninActivity context = this;
    /**
     * Set from the optional "first_start" boolean extra in onCreate; it stays false when the
     * intent carries no extras.
     */
    boolean isFisrtRun = false;
    Config mConf;
    ApiHelper mApi;
    /**
     * Result of SuperUtil.checkPlayServices in onCreate. When it is false, sendTokenToServer
     * proceeds without a regid and fail() does not retry registration.
     */
    private boolean hasGooglePlayService;
    /**
     * True while the request started by resolveSignInError is pending. onConnectionFailed ignores
     * new results until onActivityResult with request code 0 clears it.
     */
    private boolean mIntentInProgress;
    /**
     * Set by a tap on the Google button. It makes onConnectionFailed and the d exception path call
     * resolveSignInError. It is cleared in onConnected, or when the request code 0 result is not
     * RESULT_OK.
     */
    boolean mSignInClicked;
    private c mGoogleApiClient;
    /**
     * Last result stored by onConnectionFailed, kept so resolveSignInError can act on it after the
     * user taps sign-in.
     */
    private ConnectionResult mConnectionResult;
    private View mOptionPanel;
    private View mEmailPanel;
    private Handler mHandler = new Handler();
    private CallbackManager callbackManager;
    /**
     * Form mode read by actionButtonSign and updateViewMode: 0 is sign-in, 1 is sign-up and 2 is
     * password reset. actionButtonSign treats any value other than 0 and 2 as sign-up.
     */
    int mode = 0;
    /**
     * Registered for "update_ui_sync_diary" in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver broadcastReceiver = new FinishLoginReceiver(this);
    EditText mEditUserName;
    EditText mEditPassword;
    private TextView mTvforget;
    private TextView mTvSignIn;
    private Button mBtnSignInAccount;
    private TextView mTvSignUp;
    private EditText mEditConfirm;
    private DbHelper mDb;
    private TextView mTv_Term_of_services;
    private TextView mTv_privacy_policy;
    /**
     * Provider user id, set by getProfileInformation for Google and by the Facebook Graph
     * callback; sendTokenToServer sends it with the social login calls.
     */
    String idTemp;
    /**
     * Profile photo URL sent to the server with the Google and Facebook logins, and handed to
     * LoadProfileImage.
     */
    String mPathImage;
    private Drawable error_indicator;
    /**
     * GCM registration id: loaded from Config in initGCM and replaced by registerInBackground.
     * sendTokenToServer refuses to send a login while it is empty and Play services are present.
     */
    String regid;
    private Button loginFaceButton;
    AtomicInteger msgId = new AtomicInteger();
    pf gcm;
    private Button btnSignIn;
    /**
     * Facebook access token string, sent by the loginWith 2 branch of sendTokenToServer.
     */
    String token_temp;

    /**
     * Validates the form for the current mode and starts the matching request. Each validator sets
     * error text on the field it rejects, and && stops at the first failure, so only that field
     * gets a new error. Example: in mode 1, a valid email with password "abc" and confirm "abd"
     * marks only the confirm field.
     */
    private void actionButtonSign() {
        String user = mEditUserName.getText().toString();
        String password = mEditPassword.getText().toString();

        switch (mode) {
            case 0:

                if (inValidSignIn(user, password)) {
                    // Code 3 selects the email and password branch in sendTokenToServer.
                    sendTokenToServer(3);
                }

                break;

            case 2:


                if (inValidForget(user)) {
                    resetPassword();
                }


                break;

            default:

                if (inValidSignUp(user, password, mEditConfirm.getText().toString())) {
                    sign_up(user, password);
                }
                break;
        }


    }

    /**
     * Hides the soft keyboard for the focused view. Any failure is swallowed, including the
     * NullPointerException when no view has focus and getCurrentFocus returns null.
     */
    private void closeKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Throwable e) {
        }

    }

    /**
     * Loads the warning drawable and gives it bounds from its intrinsic size; a Drawable draws
     * nothing until its bounds are set.
     */
    private void createErrorIndicatior() {
        error_indicator = getResources().getDrawable(R.drawable.ic_warning_edit);
        // important! here we set the bounds of the drawable. it can be as big as we want. keeping
        // it the same size is fine
        int h = error_indicator.getIntrinsicHeight();
        int w = error_indicator.getIntrinsicWidth();
        error_indicator.setBounds(new Rect(0, 0, h, w));
    }

    /**
     * Does nothing when no dialog exists or it is already hidden. Any error while dismissing is
     * logged rather than thrown.
     */
    final void dismissProgress() {

        try {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
        } catch (Throwable e) {
            Logging.e(e);
        }
    }

    /**
     * Closes the screen after a login attempt, whatever the outcome. After a successful login it
     * makes sure a current diary is set. With no diaries it wipes local data and inserts a default
     * diary. With diaries but none selected (-1), it opens DiaryManager when there are several, or
     * selects the id checkExitsDiary returns. When not logged in, it logs out of both providers
     * and, if showError is set, shows the failure toast.
     */
    final void finishLogin(boolean showError) {
        int countDiary = mDb.getCountDiary();

        if (mConf.isLogin()) { // login success.

            if (countDiary == 0) { // no diary yet, create a default one
                // Local data is cleared before the insert, so the new default diary is the only
                // one stored for the account.
                mDb.deleteAllDataLocal();

                Diary diaryDefault = new Diary(true);
                diaryDefault.setTitle(getString(R.string.my_diary));
                long id = DbHelper.getInstance(context).insertDiary(diaryDefault);
                mConf.setDiaryPresent(id);

            } else {
                // -1 is the value meaning no current diary; onDestroy compares checkExitsDiary
                // against the same value.
                if (mConf.getDiaryPresent() == -1) {

                    if (countDiary > 1) {

                        Intent intent = new Intent(context, DiaryManager.class);
                        startActivity(intent);
                    } else {
                        long defaultId = mDb.checkExitsDiary();
                        mConf.setDiaryPresent(defaultId);
                    }
                }
            }

            // Runs for every successful login, including the DiaryManager branch, and before the
            // finish broadcast is sent.
            TaskService.postPendingDiarys(getApplicationContext());

            // Receivers elsewhere must use the action string exactly as written here, including
            // its spelling.
            sendBroadcast(new Intent("listerner_login_finish"));

        } else {

            logoutAll();

            if (showError) {
                showToast(getString(R.string.login_fail));
            }
        }

        // Reached on success and on failure alike, so every call ends the activity with RESULT_OK;
        // a caller cannot tell the outcome from the result code.
        dismissProgress();
        setResult(RESULT_OK);
        finish();

    }

    /**
     * Copies the Google profile held in currentPerson into Config and the temp fields, then starts
     * the avatar download. The display name falls back to the email when the name is empty. Any
     * exception is printed, and every field after the failing step keeps its old value.
     */
    private void getProfileInformation() {
        try {
            if (com.google.android.gms.plus.c.f.a(mGoogleApiClient) != null) {
                ark currentPerson = com.google.android.gms.plus.c.f
                        .a(mGoogleApiClient);
                String personName = currentPerson.e();

                String personPhotoUrl = currentPerson.g().e();

                String email = com.google.android.gms.plus.c.g
                        .b(mGoogleApiClient);

                mConf.setNameAccount(TextUtils.isEmpty(personName) ? email : personName);
                mConf.setAccountLogin(email);
                idTemp = currentPerson.f();

                // Drops the last two characters of the photo URL and appends 50. For example, a
                // URL ending in "=32" becomes one ending in "=50". A URL shorter than two
                // characters throws, and the catch below handles it.
                personPhotoUrl = personPhotoUrl.substring(0,
                        personPhotoUrl.length() - 2)
                        + 50;
                mPathImage = personPhotoUrl;
                new LoadProfileImage().execute(personPhotoUrl);

            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Returns true only for a non-empty address that AppUtil.isEmailValid accepts. Each call also
     * sets or clears the username field's error, so calling it changes the UI.
     */
    private boolean inValidEmail(String email) {
        boolean isValid = false;
        if (!TextUtils.isEmpty(email)) {
            // check valid email
            if (AppUtil.isEmailValid(email)) {
                isValid = true;
                mEditUserName.setError(null);
            } else {
                mEditUserName.setError(getString(R.string.email_invalid));
            }

        } else {
            mEditUserName.setError(getString(R.string.email_invalid));
        }
        return isValid;

    }

    private boolean inValidForget(String email) {
        return inValidEmail(email);

    }

    /**
     * Any non-empty password passes. No length or character rule is checked here; the only
     * character rule shown is server error 11, reported by sign_up.
     */
    private boolean inValidPassword(String password) {
        boolean isValid = false;

        if (TextUtils.isEmpty(password)) {
            mEditPassword.setError(getString(R.string.password));
        } else {
            mEditPassword.setError(null);
            isValid = true;
        }

        return isValid;
    }

    /**
     * Exact, case-sensitive match; the call sets or clears the confirm field's error as a side
     * effect.
     */
    private boolean inValidPasswordConfirm(String password, String cofirm) {
        boolean isValid = false;
        if (!password.equals(cofirm)) {
            mEditConfirm.setError(getString(R.string.cofirm_invalid));
        } else {
            mEditConfirm.setError(null);
            isValid = true;
        }

        return isValid;
    }

    private boolean inValidSignIn(String email, String password) {

        return inValidEmail(email) && inValidPassword(password);
    }

    private boolean inValidSignUp(String email, String password, String passwordConfirm) {
        return inValidEmail(email) && inValidPassword(password) && inValidPasswordConfirm(password, passwordConfirm);

    }

    /**
     * Without Play services this only logs and leaves regid null. sendTokenToServer still proceeds
     * in that case because hasGooglePlayService is false.
     */
    private void initGCM() {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (SuperUtil.checkPlayServices(this)) {
            gcm = pf.a(this);
            regid = Config.get(this).getGCMId();

            if (regid.isEmpty()) {
                // Registration starts only when Config holds no id; a stored id is reused as-is.
                registerInBackground();
            }
        } else {
            Log.i("MainActivity", "No valid Google Play Services APK found.");
        }
    }

    private void initLicenses() {
        mTv_Term_of_services = (TextView) findViewById(R.id.tv_terms_of_services);
        mTv_privacy_policy = (TextView) findViewById(R.id.tv_privacy_policy);

        mTv_Term_of_services.setOnClickListener(this);
        mTv_privacy_policy.setOnClickListener(this);


    }

    /**
     * Binds the email form, attaches listeners, applies the layout for the current mode and fills
     * the email field from the account stored in Config. mConf must already be assigned, which is
     * why onCreate calls this after Config.get.
     */
    private void initViewCreateAccount() {
        mEditUserName = (EditText) findViewById(R.id.edt_user_name);
        mEditPassword = (EditText) findViewById(R.id.edt_password);
        mTvforget = (TextView) findViewById(R.id.tv_forget_pass);
        mTvSignIn = (TextView) findViewById(R.id.tv_sign_in);
        mBtnSignInAccount = (Button) findViewById(R.id.btn_login_action);
        mTvSignUp = (TextView) findViewById(R.id.tv_sign_up);
        mEditConfirm = (EditText) findViewById(R.id.edt_password_confirm);


        mBtnSignInAccount.setOnClickListener(this);
        mTvSignUp.setOnClickListener(this);
        mTvSignIn.setOnClickListener(this);
        mTvforget.setOnClickListener(this);

        createErrorIndicatior();
        mEditUserName.setOnEditorActionListener(new
                EmptyTextListener(mEditUserName));

        mEditPassword.setOnEditorActionListener(new EmptyTextListener(mEditPassword));

        mEditConfirm.setOnEditorActionListener(new EmptyTextListener(mEditConfirm));

        // Only the confirm field is checked live as the user types; the email and password are
        // checked on submit or on the keyboard's Next action.
        mEditConfirm.addTextChangedListener(new InputValidator(mEditConfirm));

        updateViewMode();

        mEditUserName.setText(mConf.getAccountLogin());
    }

    /**
     * The Facebook logout always runs. The two Google calls run only when mGoogleApiClient.i()
     * holds, the same check onStop makes before calling g().
     */
    private void logoutAll() {
        //logout facebook
        LoginManager.getInstance().logOut();
        if (mGoogleApiClient.i()) {
            com.google.android.gms.plus.c.g.a(mGoogleApiClient);
            mGoogleApiClient.g();
        }
    }

    /**
     * Fetches a registration id on a background thread and stores it in regid and then in Config.
     * On any exception, Config keeps its previous id.
     */
    private void registerInBackground() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = pf.a(getApplicationContext());
                    }
                    regid = gcm.a(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    sendRegistrationIdToBackend();
                    // Saved only after the fetch succeeds, so the next initGCM finds a non-empty
                    // id and skips registration.
                    Config.get(getApplicationContext()).setGCMId(regid);
                } catch (Throwable ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

            }

        }.execute(null, null, null);
    }

    /**
     * Sends a reset request for the typed email behind a modal progress dialog. On success it
     * returns the form to sign-in mode. On ApiException code 3 it marks the email field. Any other
     * error only closes the dialog.
     */
    private void resetPassword() {
        String email = mEditUserName.getText().toString();
        createProgress(getString(R.string.reset_pass));

        mApi.resetPassword(email, new ResultListener() {
            @Override
            public void fail(Exception e) {
                dismissProgress();
                if (e instanceof ApiException) {
                    int errorCode = ((ApiException) e).getErrorCode();

                    switch (errorCode) {
                        case 3:
                            mEditUserName.setError(getString(R.string.login_invalid));
                            break;
                    }
                }
            }

            @Override
            public void success() {
                showToast(getString(R.string.reset_pass_success));
                dismissProgress();
                mode = 0;
                updateViewMode();
            }
        });


    }

    /**
     * Acts only on a stored result for which a() holds. mIntentInProgress is set first so
     * onConnectionFailed ignores results in the meantime, and request code 0 is how
     * onActivityResult sends the answer to its Google branch. If the call throws, the flag is
     * reset and e() is called on the client.
     */
    final void resolveSignInError() {
        if (mConnectionResult != null && mConnectionResult.a()) {
            try {
                mIntentInProgress = true;
                mConnectionResult.a(this, 0);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                mIntentInProgress = false;
                mGoogleApiClient.e();
            }
        }
    }

    final void sendRegistrationIdToBackend() {

    }

    /**
     * Shared final step of every login path. loginWith is saved to Config before any check, so it
     * changes even when no request is sent. The request proceeds when a regid exists or Play
     * services are absent; otherwise the user sees a failure toast and registration starts, so a
     * later attempt can pass. Any exception thrown by the call ends the screen through
     * finishLogin(true).
     */
    final void sendTokenToServer(final int loginWith) {
        mConf.setLoginWith(loginWith);
        if (AppUtil.checkInternetConnection(getApplicationContext())) {
            if (!TextUtils.isEmpty(regid) || !hasGooglePlayService) {
                new AsyncTask<Void, Void, Void>() {

                    // Captured when the task object is built, not when doInBackground runs, so
                    // edits made after the tap do not reach the request.
                    final String user = mEditUserName.getText().toString();
                    final String password = mEditPassword.getText().toString();

                    @Override
                    protected void onPreExecute() {
                        createProgress(getString(R.string.signing_in));
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {

                            switch (loginWith) {
                                case 1:
                                    // Passed with the stored account to b.a; its return value is
                                    // sent to the server as the access token.
                                    String scope = "oauth2:https://www.googleapis.com/auth/plus.login";
                                    String accessToken = b.a(context,
                                            mConf.getAccountLogin(), scope);

                                    mApi.loginGoogleAccount(idTemp, mConf.getAccountLogin(),
                                            accessToken, mConf.getNameAccount(),
                                            mPathImage, getUID(getApplicationContext()), regid, AppUtil.getDeviceName2(), SigninActivity.this);
                                    break;

                                case 2:

                                    mApi.loginFacebookAccount(idTemp, mConf.getAccountLogin(),
                                            token_temp, mConf.getNameAccount(),
                                            mPathImage, getUID(getApplicationContext()), regid, AppUtil.getDeviceName2(), SigninActivity.this);

                                    break;

                                case 3:
                                    getUID(getApplicationContext()); // stores the device id the login sends
                                    mApi.loginAccount(user,
                                            password, regid, AppUtil.getDeviceName2(), SigninActivity.this);

                                    break;
                                default:
                                    break;
                            }

                        } catch (d e) {
                            e.printStackTrace();
                            finishLogin(true);

                            if (mSignInClicked) {
                                resolveSignInError();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            finishLogin(true);

                        } catch (com.google.android.gms.auth.a e) {
                            e.printStackTrace();
                            finishLogin(true);

                        } catch (Throwable e) {
                            e.printStackTrace();
                            finishLogin(true);
                        }

                        return null;
                    }
                }.execute();
            } else {
                // Play services are present but there is no regid yet: no request is sent, and
                // registration starts so the next attempt can log in.
                Toast.makeText(context, R.string.login_fail, Toast.LENGTH_SHORT).show();
                dismissProgress();
                registerInBackground();
            }
        } else {
            // With no connection, nothing is sent and any open progress dialog is closed.
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            dismissProgress();
        }

    }

    /**
     * Initializes the Facebook SDK and the callback manager, and wires the Facebook button. On a
     * successful login, a Graph "me" request for id, name and email fills Config and the temp
     * fields, starts the avatar download and then calls sendTokenToServer(2). onActivityResult
     * passes non-Google results to callbackManager, so onCreate must call this before any such
     * result can arrive.
     */
    private void setupFacebookSignin(Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {

                                        // A Graph error is only logged; no login is sent, and the
                                        // screen stays on the provider choice.
                                        if (response.getError() != null) {
                                            Logging.e("registerCallback %s", response.getError().toString());
                                        } else {
                                            String user_name = object.optString("name");
                                            String email_face = object.optString("email");
                                            // The id sent later comes from the access token's user
                                            // id below, not from this JSON field.
                                            object.optString("id");

                                            mConf.setNameAccount(user_name);
                                            mConf.setAccountLogin(email_face);

                                            idTemp = loginResult.getAccessToken().getUserId();
                                            token_temp = loginResult.getAccessToken().getToken();
                                            // Photo URL built from the Facebook user id, for
                                            // example ".../12345/picture?type=normal" for id
                                            // 12345.
                                            String photoUrl = "https://graph.facebook.com/" + idTemp + "/picture?type=normal";
                                            mPathImage = photoUrl;
                                            new LoadProfileImage().execute(photoUrl);
                                            Logging.e("sendTokenToServer %s", email_face);
                                            sendTokenToServer(2);
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Logging.e("Sign in :" + exception.getMessage());
                    }
                });
        loginFaceButton = (Button) findViewById(R.id.login_button);

        loginFaceButton.setOnClickListener(this);
    }

    /**
     * Runs only when j() is false on the client. It records the tap and tries to resolve a stored
     * result. If none is stored yet, the next result onConnectionFailed accepts is resolved,
     * because mSignInClicked is now set.
     */
    private void signInWithGplus() {
        if (!mGoogleApiClient.j()) {
            mSignInClicked = true;
            resolveSignInError();
        }
    }

    /**
     * Registers the account. On success it shows the activation toast and switches to sign-in
     * mode, keeping the typed email and password. On failure, codes 6, 11 and 1001 each show a
     * toast, and any other error only closes the dialog.
     */
    private void sign_up(String email, String password) {
        createProgress(getString(R.string.register));
        mApi.registerAccount(email, password, new ResultListener() {

            @Override
            public void success() {

                showToast(getString(R.string.email_activate));
                mode = 0;
                updateViewMode();
                dismissProgress();
            }

            @Override
            public void fail(Exception e) {

                if (e instanceof ApiException) {

                    int errorCode = ((ApiException) e).getErrorCode();

                    switch (errorCode) {

                        case 6:

                            showToast(getString(R.string.email_exits));

                            break;

                        case 11:

                            showToast(getString(R.string.password_not_allowed_character));
                            break;

                        case 1001:

                            showToast(getString(R.string.no_internet_connection));

                            break;
                    }


                }


                dismissProgress();
            }
        });
    }

    /**
     * Inserts a titled default diary, makes it current and sends "listerner_change_diary".
     * onDestroy calls this when checkExitsDiary returns -1, so a diary exists when the screen
     * closes without a login.
     */
    private void skipLogin() {
        Diary diary = new Diary(true);
        diary.setTitle(getString(R.string.my_diary));
        long id = DbHelper.getInstance(context).insertDiary(diary);
        mConf.setDiaryPresent(id);
        sendBroadcast(new Intent("listerner_change_diary"));


    }

    /**
     * Hides the Google button when signed in and shows it otherwise; onConnectionSuspended is the
     * only caller.
     */
    private void updateUI(boolean signedIn) {
        if (signedIn) {
            btnSignIn.setVisibility(View.GONE);
        } else {
            btnSignIn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the fields for the current mode and clears stale errors and the text of fields that
     * become hidden. INVISIBLE keeps the space of hidden fields in the layout, and the email text
     * is never cleared, so it carries across modes. A mode outside 0 to 2 changes nothing.
     */
    final void updateViewMode() {

        if (mode == 2) {

            mEditUserName.setHint(R.string.input_email);
            mBtnSignInAccount.setText(R.string.reset_pass);
            mEditConfirm.setVisibility(View.INVISIBLE);
            mEditPassword.setVisibility(View.INVISIBLE);

            mEditPassword.setText("");
            mEditConfirm.setText("");
            mTvSignIn.setVisibility(View.VISIBLE);
            mTvSignUp.setVisibility(View.GONE);

            mEditPassword.setError(null);
            mEditUserName.setError(null);

        } else if (mode == 1) {

            mEditUserName.setHint(R.string.input_email);
            mBtnSignInAccount.setText(R.string.register);
            mEditConfirm.setVisibility(View.VISIBLE);
            mEditPassword.setVisibility(View.VISIBLE);
            mEditConfirm.setText("");
            mEditPassword.setError(null);
            mEditConfirm.setError(null);
            mEditUserName.setError(null);

            mTvSignIn.setVisibility(View.VISIBLE);
            mTvSignUp.setVisibility(View.GONE);
        } else if (mode == 0) {

            mEditUserName.setHint(R.string.input_email);
            mBtnSignInAccount.setText(R.string.sign_in);
            mEditConfirm.setVisibility(View.INVISIBLE);
            mEditPassword.setVisibility(View.VISIBLE);
            mEditConfirm.setText("");
            mEditPassword.setError(null);
            mEditConfirm.setError(null);
            mEditUserName.setError(null);

            mTvSignIn.setVisibility(View.GONE);
            mTvSignUp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new non-cancelable dialog on every call and replaces mProgress. An earlier dialog
     * that is still showing is no longer referenced, so dismissProgress closes only the latest
     * one. An empty or null message shows the dialog without text.
     */
    protected void createProgress(CharSequence message) {
        try {
            mProgress = new ProgressDialog(context);

            if (!TextUtils.isEmpty(message)) {
                mProgress.setMessage(message);
            }

            if (mProgress != null) {
                mProgress.setCancelable(false);
                mProgress.show();
            }
        } catch (Throwable e) {
            Logging.e(e);
        }

    }

    /**
     * ResultListener callback for the login calls in sendTokenToServer. Codes 3 and 7 (invalid
     * login) and code 9 (account not activated) keep the screen open so the user can retry. Every
     * other failure, including exceptions that are not an ApiException, closes the screen through
     * finishLogin(true).
     */
    @Override
    public void fail(Exception e) {
        boolean needFinish = true;

        if (e instanceof ApiException) {

            switch (((ApiException) e).getErrorCode()) {

                case 3:

                    showToast(getString(R.string.login_invalid));
                    needFinish = false;
                    break;

                case 7:

                    showToast(getString(R.string.login_invalid));
                    needFinish = false;
                    break;

                case 9:

                    showToast(getString(R.string.login_must_activate));
                    needFinish = false;

            }

        }

        if (needFinish) {
            finishLogin(true);
        } else {
            dismissProgress();
        }

        // Retries registration after either outcome when Play services exist but no regid was
        // obtained, so a later attempt can pass the regid check in sendTokenToServer.
        if (TextUtils.isEmpty(regid) && hasGooglePlayService) {
            registerInBackground();
        }

    }

    /**
     * Returns the device id kept under the "uuid" preference. The first call stores the value from
     * instanceID.b(), or a random UUID when that value is null or at most 8 characters. Later
     * calls return the stored id, even though a fresh candidate is computed and logged each time.
     * Example: a 6-character candidate is replaced by a 36-character UUID string.
     */
    String getUID(Context context) {

        boolean isSet = PrefUtils.isSet(context, "uuid");

        a instanceID = a.c(context);
        String id = instanceID.b();

        if (id == null || id.length() <= 8) {

            UUID uuid = UUID.randomUUID();
            id = uuid.toString();

        }

        Logging.e(id);
        if (!isSet) {
            PrefUtils.setString(context, "uuid", id);
        }

        return PrefUtils.getString(context, "uuid", id);
    }

    /**
     * Request code 0 is the Google request started by resolveSignInError. A result other than
     * RESULT_OK cancels the pending sign-in, the in-progress flag is always cleared, and e() is
     * called on the client unless j() holds. Every other request code goes to the Facebook
     * callbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (requestCode == 0) {
            if (responseCode != RESULT_OK) {
                mSignInClicked = false;
            }

            mIntentInProgress = false;

            if (!mGoogleApiClient.j()) {
                mGoogleApiClient.e();
            }

        } else {
            Logging.e("onActivityResult %s,%s", requestCode, responseCode);
            callbackManager.onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * Back first returns from the email form to the provider choice; only from the choice screen
     * does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (mEmailPanel.getVisibility() != View.GONE) {
            mEmailPanel.setVisibility(View.GONE);
            mOptionPanel.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One handler for every view registered with this listener; the keyboard is closed at the
     * start of each tap. Request code 16 links the permission request to
     * onRequestPermissionsResult.
     */
    @Override
    public void onClick(View v) {

        closeKeyboard();
        switch (v.getId()) {
            case R.id.login_email:
                mOptionPanel.setVisibility(View.GONE);
                mEmailPanel.setVisibility(View.VISIBLE);
                mEditUserName.requestFocus();
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard was hidden at the start of this handler, so toggling here brings it
                // back for the email field that just took focus.
                inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

                break;
            case R.id.btn_sign_in:

                if (AppUtil.checkInternetConnection(this)) {
                    //need permission to google plus account
                    if (PermissionUtil.isPermissionGrant(this, Manifest.permission.GET_ACCOUNTS)) {
                        signInWithGplus();
                    } else {

                        PermissionUtil.requestGrantPermission(this, 16,
                                Manifest.permission.GET_ACCOUNTS);
                    }
                } else {
                    Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.login_button:
                // The result arrives through onActivityResult and callbackManager, then reaches
                // the callback registered in setupFacebookSignin.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email"));
                break;

            case R.id.tv_forget_pass:
                mode = 2;
                updateViewMode();
                break;

            case R.id.btn_login_action:
                if (AppUtil.checkInternetConnection(this)) {
                    actionButtonSign();
                } else {
                    Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_sign_in:
                mode = 0;
                updateViewMode();
                break;

            case R.id.tv_sign_up:
                mode = 1;
                updateViewMode();

                break;

            case R.id.tv_terms_of_services:

                Intents.openUrl(this, R.string.tos_url);

                break;
            case R.id.tv_privacy_policy:

                Intents.openUrl(this, R.string.privacy_url);

                break;
        }

    }

    /**
     * Clears the tap flag, loads the profile, then sends Google login 1 straight away. The avatar
     * download started by getProfileInformation runs alongside it, and mPathImage is already set
     * when the request is built.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mSignInClicked = false;
        getProfileInformation();
        sendTokenToServer(1);
    }

    /**
     * A result for which a() is false is dropped. Otherwise, unless a request is already pending,
     * the result is stored and, if the user asked for Google sign-in, resolved right away.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!result.a()) {
            return;
        }
        if (!mIntentInProgress) {
            // Store the ConnectionResult for later usage
            mConnectionResult = result;
            if (mSignInClicked) {
                // The user has already clicked 'sign-in' so we attempt to
                // + resolve all
                // + errors until the user is signed in, or they cancel.
                resolveSignInError();
            }

        }
    }

    /**
     * Calls e() on the client again and shows the Google button.
     */
    @Override
    public void onConnectionSuspended(int arg0) {

        mGoogleApiClient.e();
        updateUI(false);
    }

    /**
     * Order matters here. setupFacebookSignin runs first so callbackManager exists. mDb is
     * assigned before anything can call finishLogin. mConf is assigned before
     * initViewCreateAccount reads the stored email.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        setupFacebookSignin(savedInstanceState);
        mDb = DbHelper.getInstance(context);

        // An intent without extras throws here; the empty catch leaves isFisrtRun false.
        try {
            isFisrtRun = getIntent().getExtras().getBoolean("first_start");
        } catch (Throwable e) {
        }
        // mConf is still null at this point; initGCM calls Config.get itself.
        initGCM();
        hasGooglePlayService = SuperUtil.checkPlayServices(this);
        mApi = ApiHelper.get(context, false);
        mConf = Config.get(this);

        btnSignIn = (Button) findViewById(R.id.btn_sign_in);

        btnSignIn.setOnClickListener(this);

        btnSignIn.setVisibility(hasGooglePlayService ? View.VISIBLE : View.GONE);
        // Build GoogleApiClient for Google+ sign in
        mGoogleApiClient = new c.a(this)
                .a((c.b) this)
                .a((c.c_2) this)
                .a(com.google.android.gms.plus.c.c_3)
                .a(com.google.android.gms.plus.c.d_3)
                .b();

        mOptionPanel = findViewById(R.id.option_panel);
        mEmailPanel = findViewById(R.id.email_panel);
        findViewById(R.id.login_email).setOnClickListener(this);

        // Registered for the whole life of the activity, so a login finish can arrive while the
        // screen is stopped but not yet destroyed.
        registerReceiver(broadcastReceiver, new IntentFilter("update_ui_sync_diary"));

        initViewCreateAccount();
        initLicenses();

        ((ImageView) findViewById(R.id.app_icon)).setColorFilter(getResources().getColor(R.color.deeppurle_main));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Whether or not a login happened, a default diary is inserted through skipLogin when
     * checkExitsDiary reports -1. Errors from unregisterReceiver, such as a receiver that is not
     * registered, are logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mDb.checkExitsDiary() == -1) {
            skipLogin();
        }

        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Throwable ignore) {
            Logging.e(ignore);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Answers the request code 16 sent from onClick. It checks the permission again instead of
     * reading grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 16) {

            if (PermissionUtil.isPermissionGrant(this, Manifest.permission.GET_ACCOUNTS)) {
                signInWithGplus();
            } else {
                Toast.makeText(this, R.string.dont_have_permission_use_app, Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * The check runs again each time the screen returns, but its result is not stored;
     * hasGooglePlayService keeps its onCreate value.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SuperUtil.checkPlayServices(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, which calls g() on the client when i() holds.
        mGoogleApiClient.e();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.i()) {
            mGoogleApiClient.g();
        }
    }

    /**
     * Shows the message through RunnableToast using mHandler, a Handler created with the activity.
     */
    protected void showToast(String mess) {
        new RunnableToast(this, mess).show(mHandler);
    }

    /**
     * ResultListener callback for a successful login call: it starts a full diary sync. The
     * progress dialog stays up and the screen stays open until finishLogin runs.
     */
    @Override
    public void success() {

        TaskService.syncAllDiary(context, true);

    }

    /**
     * On the keyboard's Next action it validates only the username field and shows its error. It
     * returns false, so the event is not consumed and the default Next behavior still runs.
     */
    private class EmptyTextListener implements TextView.OnEditorActionListener {

        private EditText et;

        public EmptyTextListener(EditText et) {
            this.et = et;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_NEXT) {

                switch (et.getId()) {

                    case R.id.edt_user_name:
                        inValidEmail(et.getText().toString());
                        break;
                }


            }
            return false;
        }
    }

    /**
     * Downloads the profile photo at the given URL. The bitmap it returns is null when the
     * download succeeds and the launcher icon when it fails; onPostExecute receives it and has an
     * empty body.
     */
    class LoadProfileImage extends AsyncTask<String, Void, Bitmap> {

        public LoadProfileImage() {
        }

        @Override
        protected Bitmap doInBackground(String... uri) {
            InputStream in = null;
            Bitmap bitmap = null;
            String url = uri[0];
            try {
                in = new URL(url).openStream();

                // Only the first avatar is saved: once Config holds a path, the stream is opened
                // and closed unread, so a new photo URL does not replace the cached file.
                if (TextUtils.isEmpty(mConf.getPathAvatar())) {

                    // Cached under "avatar" with type "png". The local path and the web URL are
                    // then saved, and "listerner_login" announces the change.
                    CacheManager.getInstance().putInputStream("avatar", in, "png");

                    File file = CacheManager.getInstance().getFile(context, "avatar", "png");
                    String path = file.getAbsolutePath();
                    mConf.setPathAvatar(path);
                    mConf.setPathAvatarOnWeb(url);
                    // notify that the avatar changed


                    getApplicationContext().sendBroadcast(new Intent("listerner_login"));
                }
            } catch (Throwable e) {
                // Log exception
                Logging.e(e);
                bitmap = BitmapUtil.drawableToBitmap(getResources().getDrawable(R.drawable.ic_launcher));

            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
        }
    }

    /**
     * Live check for the confirm field. On each non-empty change it compares the text with the
     * password and shows or clears the mismatch error; an empty password clears the error.
     * Example: with password "abc", typing "ab" shows the error and "abc" clears it, while
     * emptying the field leaves the last error in place.
     */
    private class InputValidator implements TextWatcher {

        private EditText et;

        private InputValidator(EditText mEditPassword) {
            this.et = mEditPassword;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.length() != 0) {

                switch (et.getId()) {
                    case R.id.edt_password_confirm:

                        if (!TextUtils.isEmpty(mEditPassword.getText().toString())) {
                            if (mEditPassword.getText().toString().equals(s.toString())) {
                                et.setError(null);
                            } else {
                                et.setError(getString(R.string.cofirm_invalid));
                            }

                        } else {
                            et.setError(null);
                        }

                        break;
                }

            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
