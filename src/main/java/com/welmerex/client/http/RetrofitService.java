/*
 * Declares two form-encoded POST endpoints under Url.BaseUrl; each sends the given map as form
 * fields and yields the raw response string.
 */
package com.welmerex.client.http;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RetrofitService {
    @FormUrlEncoded
    @POST("versionControlByAndroid.jspx")
    Call<String> getAppVersion(@FieldMap Map<String,Object> map);
    @FormUrlEncoded
    @POST("openAdv.jspx")
    Call<String> getAdv(@FieldMap Map<String,Object> map);

}
