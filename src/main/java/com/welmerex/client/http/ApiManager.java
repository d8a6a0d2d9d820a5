/*
 * Supplies one shared ApiManager whose Retrofit service sends form requests to Url.BaseUrl and
 * returns raw response strings. Every call passes through MyOkhttpInterceptor, which logs the
 * request URL, method and body, forwards the request, and logs the response text in Logcat-sized
 * pieces before returning the response to Retrofit.
 */
package com.welmerex.client.http;

import android.util.Log;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiManager {

    public static ApiManager apiManager;
    private RetrofitService retrofitService;

    /**
     * Creates the instance lazily with a double check, so the lock is taken only while apiManager
     * is still null.
     */
    public static ApiManager getInstance() {
        if (apiManager == null) {
            synchronized (ApiManager.class) {
                if (apiManager == null) {
                    apiManager = new ApiManager();
                }
            }
        }
        return apiManager;
    }

    /**
     * The Retrofit service is built on the first call and reused afterwards; the scalars converter
     * turns responses into plain strings.
     */
    public RetrofitService getRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new MyOkhttpInterceptor())
                .connectTimeout(30L, TimeUnit.SECONDS).build();
        if (retrofitService == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Url.BaseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
            retrofitService = retrofit.create(RetrofitService.class);
        }
        return retrofitService;
    }

    /**
     * Writes the request body into a buffer and decodes it with the content type's charset, using
     * the platform default when the type names none, or UTF-8 when there is no content type; an
     * IOException yields an empty string.
     */
    private String getBody(Request request) {
        String body = "";
        RequestBody requestBody = request.body();
        Buffer buffer = new Buffer();
        try {
            requestBody.writeTo(buffer);
            Charset charset = Charset.forName("UTF-8");
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(Charset.defaultCharset());
            }
            body = buffer.readString(charset);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body;
    }

    private Request encrypt(Request request) throws IOException {
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            Charset charset = Charset.forName("UTF-8");
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(charset);
            }
            String string = buffer.readString(charset);
            RequestBody body = RequestBody.create(contentType, "ciphertext=" + string);
            request = request.newBuilder().post(body).build();
        }
        return request;
    }

    class MyOkhttpInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String par = getBody(request);
            Log.e("Http", "HTTP:URL:" + request.url() + "\n method=" + request.method() + "\n par={" + par + "}");
            Response response = null;
            try {
                Request newRequest = request.newBuilder()
                        .method(request.method(), request.body())
                        .build();
                response = chain.proceed(newRequest);
            } catch (Exception e) {
                // A missing host is rethrown as a new UnknownHostException with a fixed
                // network-not-connected message; any other failure is printed and rethrown
                // unchanged.
                if (e instanceof UnknownHostException) {
                    throw new UnknownHostException("网络未连接");
                }
                e.printStackTrace();
                throw e;
            }
            // peekBody copies at most 1 MiB without consuming the real body, so Retrofit can still
            // read the full response after logging.
            ResponseBody responseBody = response.peekBody(1024 * 1024);
            String data = responseBody.string();
            // Long bodies are logged in 4000-character pieces tagged with their start offset; 9000
            // characters give rescounter0, rescounter4000 and rescounter8000, the last holding
            // 1000 characters.
            if (data.length() > 4000) {
                for (int i = 0; i < data.length(); i += 4000) {
                    if (i + 4000 < data.length()) {
                        Log.i("rescounter" + i, data.substring(i, i + 4000));
                    } else {
                        Log.i("rescounter" + i, data.substring(i, data.length()));
                    }
                }
            } else
                Log.i("resinfo", data);
            Log.e("Http", "HTTP:URL:" + request.url() + "\n par={" + getBody(request) + "}" + "\n response:" + data);
            try {
                JSONObject jsonObject = new JSONObject(data);
                jsonObject.optInt("code");
                jsonObject.optString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return response;
        }

    }
}
