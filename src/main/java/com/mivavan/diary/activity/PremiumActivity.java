package com.mivavan.diary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.BillingHelper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.IapUtil;
import com.mivavan.diary.util.SuperUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PremiumActivity extends BaseActivity {

    BillingHelper mBillingHelper;

    class RedeemTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog mProgressDialog;

        @Override
        protected Boolean doInBackground(String... arg0) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // ask the server whether the code is still active
                String uri = String.format("http://redeem-server.example/redeemcode/%s/%s",
                        getPackageName(), arg0[0]);
                Logging.e("uri: %s", uri);
                HttpGet get = new HttpGet(uri);
                HttpResponse response = httpClient.execute(get);
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    entity.writeTo(stream);
                    String data = stream.toString();
                    stream.close();
                    JSONObject obj = new JSONObject(data);
                    int code = obj.getInt("code");
                    Logging.e("  %s/%s", code, data);
                    if (code == 0) {
                        JSONObject dataObject = obj.getJSONObject("data");
                        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
                        Date end = form.parse(dataObject.getString("activation_end"));
                        Logging.e("  d: %s | %s", end, new Date());
                        if (end.after(Calendar.getInstance().getTime())) {
                            return true;
                        }
                    }
                } else {
                    //Close the connection
                    response.getEntity().getContent().close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                mProgressDialog.dismiss();
            } catch (Throwable e) {
            }
            if (result) {
                //success
                Config.get(getApplicationContext()).setPrePremium(true);
                SuperUtil.relaunch(PremiumActivity.this, true);
            } else {
                Toast.makeText(getApplicationContext(), R.string.invalid_code, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(PremiumActivity.this, getString(R.string.verifying), "");
        }
    }

    final void validateRedeemCode() {
        EditText edit_redeem = (EditText) findViewById(R.id.edit_redeem);
        String code = edit_redeem.getText().toString();
        RedeemTask task = new RedeemTask();
        task.execute(code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1992) {
            if (resultCode == RESULT_OK) {
                Log.e("Diary", String.format("buy - iap: %s, subs: %s",
                        BillingHelper.isPurchased(this, IapUtil.IAP_YEARLY),
                        BillingHelper.isPurchased(this, IapUtil.IAP_PREMIUM)));
                IapUtil.recheckUpgrade(this);
                SuperUtil.relaunch(PremiumActivity.this, true);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        try {
            mBillingHelper = new BillingHelper(this);
            mBillingHelper.setup();

            TextView title = (TextView) findViewById(R.id.text_title);
            View btnYearly = findViewById(R.id.action_yearly);
            View btnLifetime = findViewById(R.id.action_lifetime);

            if (isPremium()) {
                //upgraded
                title.setText(R.string.premium_upgraded_title);
            } else {
                title.setText(R.string.premium_title);
            }
            btnYearly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBillingHelper.isReady()) {
                        mBillingHelper.subscribe(IapUtil.IAP_YEARLY, PremiumActivity.this, 1992);
                    } else {
                        Toast.makeText(PremiumActivity.this, R.string.err_play_store_connection, Toast.LENGTH_LONG).show();
                    }
                }
            });
            btnLifetime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBillingHelper.isReady()) {
                        mBillingHelper.purchase(IapUtil.IAP_PREMIUM, PremiumActivity.this, 1992);
                    } else {
                        Toast.makeText(PremiumActivity.this, R.string.err_play_store_connection, Toast.LENGTH_LONG).show();
                    }
                }
            });
            findViewById(R.id.button_redeem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    validateRedeemCode();
                }
            });
            initBannerAd();
        } catch (final Throwable e) {
            Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
            finish();
            FabricHelper.report(this, "PremiumActivity error", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (mBillingHelper.isReady()) {
            mBillingHelper.dispose();
        }
        super.onDestroy();
    }
}
