/*
 * Drives the splash screen under Robolectric against a local MockWebServer, checking its
 * countdown, where it navigates, the cached ad, the ad fetch, and the HTTP client's logging and
 * error handling. Before each test the server's address is written into Url.BaseUrl and
 * ApiManager.apiManager is cleared, so calls go to this test's server. Time moves only when a test
 * idles the paused main looper, so ticks and delayed navigation are checked at chosen instants.
 * Requests are read back in order with takeRequest, which checks each path and form body.
 */
package com.welmerex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmerex.client.http.ApiManager;
import com.welmerex.client.http.RetrofitService;
import com.welmerex.client.http.Url;
import com.welmerex.client.utils.FileUtils;
import com.welmerex.client.utils.SharePreUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The app's jobs, through StartingActivity as the launcher starts it and the classes it joins. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    /**
     * Robolectric gives each test a fresh application, so preferences and files saved in one test
     * do not reach the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void pointAtServer() throws Exception {
        // Answers that hold no ad, unless a test queues others first.
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse().setBody("{\"code\":404}"));
        server.start();
        // This runs after start, so the host and port are the ones the server actually bound.
        Url.BaseUrl = "http://" + server.getHostName() + ":" + server.getPort();
        // The tests rely on the next getInstance call building its client from the new BaseUrl
        // rather than reusing one made for an earlier server.
        ApiManager.apiManager = null;
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    static StartingActivity launch() {
        // setup runs create, start, resume and visible, so the screen is showing and its views can
        // be found when this returns.
        return Robolectric.buildActivity(StartingActivity.class).setup().get();
    }

    static void idle(double seconds) {
        // The main looper is paused, so posted work runs only when the clock is moved on;
        // idle(1.5) runs everything due within the next 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    static String nextScreen(StartingActivity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives null unless
        // another screen was started in between.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashCountsDownFromSeven() {
        TextView skip = launch().findViewById(R.id.btn_skip);
        // Seven at start; after 1.5 s one tick has passed and 6 shows, and after 7.5 s in all the
        // display reads 0.
        assertEquals("跳过:7s", skip.getText().toString());
        idle(1.5);
        assertEquals("跳过:6s", skip.getText().toString());
        idle(6);
        assertEquals("跳过:0s", skip.getText().toString());
    }

    @Test
    public void firstLaunchOpensGuideWhenCountdownEnds() {
        StartingActivity splash = launch();
        idle(7.5);
        // At 7.5 s nothing has been started yet, so navigation comes only after the 0 display,
        // somewhere before the 9 s mark checked next.
        assertNull(nextScreen(splash));
        idle(1.5);
        assertEquals(GuideActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
        // Checks only that the guide screen can be created and brought up.
        Robolectric.buildActivity(GuideActivity.class).setup();
    }

    @Test
    public void laterLaunchOpensMain() {
        // The first launch uses up the first-entry state inside this test's application, so the
        // second launch counts as a later one.
        launch();
        StartingActivity splash = launch();
        idle(9);
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void skipOpensMainAtOnceAndNothingAfter() {
        StartingActivity splash = launch();
        splash.findViewById(R.id.btn_skip).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
        idle(9);
        // The skip's intent was already taken above, so null here means the countdown did not
        // start a second screen after the skip.
        assertNull(nextScreen(splash));

        // Back during the countdown closes the splash, and no screen opens later either.
        ActivityController<StartingActivity> back = Robolectric.buildActivity(StartingActivity.class).setup();
        back.get().onBackPressed();
        // Destroying the finished splash before the clock moves checks that the countdown left
        // pending does not start anything afterwards.
        back.pause().stop().destroy();
        idle(9);
        assertNull(nextScreen(back.get()));
    }

    @Test
    public void isFirstEnterAnswersTrueOnce() {
        // The expected answers show an empty argument gives false, "a" then gives true, and "b"
        // after it gives false.
        assertFalse(SharePreUtils.isFirstEnter(context, ""));
        assertTrue(SharePreUtils.isFirstEnter(context, "a"));
        assertFalse(SharePreUtils.isFirstEnter(context, "b"));
    }

    /** Caches an ad and its image as a fetch does, then launches and waits until the third tick. */
    private StartingActivity launchWithCachedAd(long start, long end) throws Exception {
        // The dates are epoch milliseconds written as strings, in the same JSON shape the server
        // puts in an ad body.
        SharePreUtils.saveAd(context, "test", "{\"startDate\":\"" + start + "\",\"endDate\":\"" + end
                + "\",\"imageSrc\":\"/ad.png\",\"imageLink\":\"https://jobs.test/ad\"}");
        // The image bytes are read from the stubs folder, relative to the directory the tests run
        // in.
        FileUtils.saveFile(context, Files.readAllBytes(Paths.get("stubs/ad.png")));
        StartingActivity splash = launch();
        // At 3.5 s three ticks, at 1, 2 and 3 s, have passed, which is when the test expects the
        // cached ad to be on show.
        idle(3.5);
        return splash;
    }

    @Test
    public void cachedAdInsideItsDatesIsShownAndOpensItsLink() throws Exception {
        long now = System.currentTimeMillis();
        // The ad's window runs from one minute before now to one minute after, so the launch falls
        // inside it.
        StartingActivity splash = launchWithCachedAd(now - 60000, now + 60000);
        ImageView image = splash.findViewById(R.id.img_start);
        assertNotNull(image.getDrawable());
        image.performClick();
        Intent web = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        idle(9);
        // Tapping the ad finished the splash, so waiting past the countdown must start nothing
        // more.
        assertNull(nextScreen(splash));

        // The page is built from the very intent the splash sent, so the URL extra reaches
        // onCreate; child 0 of the content root is the WebView passed to setContentView.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://jobs.test/ad", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void cachedAdOutsideItsDatesIsNotShown() throws Exception {
        long now = System.currentTimeMillis();
        // This window closed a minute ago, so the image view must have no drawable.
        StartingActivity splash = launchWithCachedAd(now - 120000, now - 60000);
        assertNull(((ImageView) splash.findViewById(R.id.img_start)).getDrawable());
    }

    private static String adAnswer(String versionCode) {
        return "{\"code\":200,\"body\":{\"startDate\":\"1\",\"endDate\":\"2\",\"imageSrc\":\"/ad.png\","
                + "\"imageLink\":\"https://jobs.test/ad\",\"versionCode\":\"" + versionCode + "\"}}";
    }

    /**
     * Launches the splash, taps skip at once when asked, and lets the ad answer, and any image download,
     * come back to the main looper.
     */
    private void launchAndSettle(int waits, boolean skip) throws Exception {
        ActivityController<StartingActivity> splash = Robolectric.buildActivity(StartingActivity.class).setup();
        if (skip) {
            splash.get().findViewById(R.id.btn_skip).performClick();
            splash.pause().stop().destroy();
        }
        // takeRequest blocks until a request arrives, so each launch must post to the ad path with
        // the form body id=26.
        RecordedRequest request = server.takeRequest();
        assertEquals("/openAdv.jspx", request.getPath());
        assertEquals("id=26", request.getBody().readUtf8());
        // Polls at most waits times, 100 ms apart, idling the main looper each time so answers
        // handed back to it run; it stops early once the image file exists, so 50 waits allow up
        // to 5 s.
        for (int i = 0; i < waits && FileUtils.getFile(context) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newAdIsFetchedAndCached() throws Exception {
        // The answer comes after the user has skipped: the ad is cached all the same.
        server.enqueue(new MockResponse().setBody(adAnswer("2")).setHeadersDelay(1, TimeUnit.SECONDS));
        // The second queued answer serves the image bytes to the download, whose path is checked
        // below.
        server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("stubs/ad.png")))));
        launchAndSettle(50, true);
        assertNotNull(FileUtils.getFile(context));
        assertEquals("/ad.png", server.takeRequest().getPath());
        assertEquals("https://jobs.test/ad", new JSONObject(SharePreUtils.getAd(context)).getString("imageLink"));
    }

    @Test
    public void sameVersionOrOtherCodeStoresNothing() throws Exception {
        server.enqueue(new MockResponse().setBody(adAnswer(String.valueOf(Utils.getVersionCode(context)))));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"code\":200}"));
        for (int i = 0; i < 4; i++) {
            // Four launches use up the three queued answers (the app's own versionCode, status
            // 500, code 200 with no body) and then the default one, and none of them may leave an
            // ad or image behind.
            launchAndSettle(5, false); // the last gets the server's default answer: code 404
        }
        assertEquals("", SharePreUtils.getAd(context));
        assertNull(FileUtils.getFile(context));
        // Exactly one request per launch: the answers that store nothing start no image download.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void getAppVersionPostsFormAndReturnsRawBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"version\":\"2.0\"}"));
        Map<String, Object> map = new HashMap<>();
        map.put("type", "android");
        // The body comes back as the raw string, not parsed.
        assertEquals("{\"version\":\"2.0\"}", ApiManager.getInstance().getRetrofit().getAppVersion(map).execute().body());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /versionControlByAndroid.jspx HTTP/1.1", request.getRequestLine());
        assertEquals("type=android", request.getBody().readUtf8());
    }

    @Test
    public void longBodyReachesCallerWholeAndIsLoggedInPieces() throws Exception {
        StringBuilder body = new StringBuilder("{\"msg\":\"");
        // 9500 characters are logged in 4000-character pieces, each tagged rescounter plus its
        // start offset: 0 to 4000, 4000 to 8000, and 8000 to the end, with no piece at 12000.
        for (int i = 0; i < 9500; i++) {
            body.append((char) ('a' + i % 26));
        }
        body.append("\"}");
        server.enqueue(new MockResponse().setBody(body.toString()));
        RetrofitService service = ApiManager.getInstance().getRetrofit();
        assertEquals(body.toString(), service.getAdv(Collections.<String, Object>emptyMap()).execute().body());
        assertEquals(body.substring(0, 4000), ShadowLog.getLogsForTag("rescounter0").get(0).msg);
        assertEquals(body.substring(4000, 8000), ShadowLog.getLogsForTag("rescounter4000").get(0).msg);
        assertEquals(body.substring(8000), ShadowLog.getLogsForTag("rescounter8000").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("rescounter12000").isEmpty());
    }

    /**
     * Returns the IOException from a synchronous call, or fails the test if the call succeeds.
     */
    private static IOException versionCallFailure() throws Exception {
        try {
            ApiManager.getInstance().getRetrofit().getAppVersion(new HashMap<String, Object>()).execute();
        } catch (IOException e) {
            return e;
        }
        throw new AssertionError("the call should fail");
    }

    @Test
    public void unknownHostFailsWithNetworkMessage() throws Exception {
        // Other failures, such as a refused connection, fail the call as they are.
        server.shutdown();
        assertFalse(versionCallFailure() instanceof UnknownHostException);
        // Names under .invalid are reserved and never resolve, so this host always fails at
        // lookup.
        Url.BaseUrl = "http://unknown-host.invalid";
        ApiManager.apiManager = null;
        IOException failure = versionCallFailure();
        assertTrue(failure instanceof UnknownHostException);
        // The call is expected to fail with this fixed message instead of the lookup's own.
        assertEquals("网络未连接", failure.getMessage());
    }
}
