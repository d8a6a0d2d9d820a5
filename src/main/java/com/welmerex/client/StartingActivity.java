/*
 * Shows a splash screen with a skip button and a once-per-second countdown, then opens the guide
 * screen on the first launch or the main screen afterwards. A Handler re-posts itself every
 * second, lowering countDown and refreshing the button text; onCreate posts the first tick, and
 * the skip button, an advert click and onDestroy each cancel the pending tick. Alongside, getAdv
 * asks the server for the current advert, downloads its image to a local file and stores its JSON
 * in preferences. On the third tick the stored advert, if inside its time window, replaces the
 * splash image and becomes clickable.
 */
package com.welmerex.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.welmerex.client.bean.AdvBean;
import com.welmerex.client.http.ApiManager;
import com.welmerex.client.http.Url;
import com.welmerex.client.utils.FileUtils;
import com.welmerex.client.utils.SharePreUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class StartingActivity extends AppCompatActivity {

    /**
     * Seconds shown on the skip button. Each tick subtracts one before checking, so from 7 the
     * screen changes on the eighth tick: 6, 5, 4, 3, 2, 1, 0, then -1 navigates, about eight
     * seconds after onCreate.
     */
    private int countDown = 7;

    private ImageView img_start;

    /**
     * Drives the splash countdown. msg.what is always handlerWhat, which picks the next screen when
     * time runs out.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final AdvBean bean;
            countDown--;
            if (countDown < 0) {
                if (msg.what == 0) {
                    startActivity(new Intent(StartingActivity.this, GuideActivity.class));
                } else if (msg.what == 1) {
                    startActivity(new Intent(StartingActivity.this, MainActivity.class));
                }
                finish();
                super.handleMessage(msg);
                return;
            }
            // Reached on the third tick. The stored dates are parsed as numbers and compared with
            // currentTimeMillis, so the advert shows only strictly between them; a blank stored
            // string skips the block.
            if (countDown == 4 && !TextUtils.isEmpty(adStr)) {
                Gson gson = new Gson();
                bean = gson.fromJson(adStr, AdvBean.class);
                long start = Long.parseLong(bean.startDate);
                long end = Long.parseLong(bean.endDate);
                long now = System.currentTimeMillis();
                if (now > start && now < end) {
                    bitmap = FileUtils.getFile(StartingActivity.this);
                    // With no saved image, the default splash stays and no click handler is set.
                    if (bitmap != null) {
                        img_start.setImageBitmap(bitmap);
                        img_start.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(WebViewActivity.newInstance(StartingActivity.this, bean.imageLink));
                                mHandler.removeMessages(handlerWhat);
                                finish();
                            }
                        });
                    }
                }
            }
            btn_skip.setText("跳过:" + countDown + "s");
            // Every tick schedules the next with the same what value, so the first-launch choice
            // made in onCreate reaches the final tick.
            mHandler.sendEmptyMessageDelayed(handlerWhat, 1000);
        }
    };
    private Bitmap bitmap;
    private TextView btn_skip;
    private String adStr;
    private int handlerWhat;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.starting);
        img_start = findViewById(R.id.img_start);
        btn_skip = findViewById(R.id.btn_skip);
        btn_skip.setText("跳过:" + countDown + "s");
        btn_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping always opens the main screen, even on a first launch that would
                // otherwise show the guide.
                startActivity(new Intent(StartingActivity.this, MainActivity.class));
                mHandler.removeMessages(handlerWhat);
                finish();
            }
        });
        // The stored advert is read before the request below, and adStr is not updated by its
        // callback, so advert data fetched now is first used on a later launch.
        adStr = SharePreUtils.getAd(this);
        getAdv();
        // isFirstEnter sets its stored flag on the first call, so only the first launch picks 0
        // (guide); later launches pick 1 (main).
        if (SharePreUtils.isFirstEnter(this, this.getClass().getName())) {
            handlerWhat = 0;
        } else {
            handlerWhat = 1;
        }
        mHandler.sendEmptyMessageDelayed(handlerWhat, 1000);
    }

    /**
     * Requests advert 26. On code 200, if the body's versionCode differs from the installed
     * version code, the image at BaseUrl plus imageSrc is downloaded and the whole body JSON
     * saved; otherwise the earlier saved advert stays.
     */
    private void getAdv() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", 26);
        ApiManager.getInstance().getRetrofit().getAdv(map).enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // An error status leaves the body null.
                if (response.body() == null) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(response.body());
                    if (obj.optInt("code") == 200) {
                        String netCode = obj.getJSONObject("body").optString("versionCode");
                        if (!netCode.equals(String.valueOf(Utils.getVersionCode(StartingActivity.this)))) {
                            Gson gson = new Gson();
                            String body = obj.optString("body");
                            AdvBean netBean = gson.fromJson(body, AdvBean.class);
                            savePicture(getApplicationContext(), Url.BaseUrl + netBean.imageSrc);
                            SharePreUtils.saveAd(StartingActivity.this, this.getClass().getName(), body);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A failed request is only logged; the splash carries on with whatever advert was
                // saved before.
                Log.e("sssss", "xc==s==" + t.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops the pending tick, so leaving by back opens no screen later.
        mHandler.removeMessages(handlerWhat);
        super.onDestroy();
    }

    /**
     * Glide fetches the URL as bitmap bytes and writes them over the single splash image file;
     * save errors are only printed.
     */
    public void savePicture(final Context mContext, final String url) {
        Glide.with(mContext).load(url).asBitmap().toBytes().into(new SimpleTarget<byte[]>() {
            @Override
            public void onResourceReady(byte[] bytes, GlideAnimation<? super byte[]> glideAnimation) {
                try {
                    FileUtils.saveFile(mContext, bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
