/*
 * Base for the Robolectric tests: each test starts with fresh manager singletons, a cleared lock
 * flag and mounted external storage, and any server it started is stopped afterwards. The helpers
 * act as page and user: login seeds the preferences, and call feeds a JSON command to the page's
 * qlweb bridge. idle and waitFor let queued main-thread and network work finish before a test
 * asserts.
 */
package jalrerex.com.idhome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import jalrerex.com.core.Public;
import jalrerex.com.idhome.manager.ActivityManager;
import jalrerex.com.idhome.manager.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.xxtea.XXTEA;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.IdhomeServer;

/** Drives the app as its pages and its user do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Key both for the XXTEA encryption of the app code in login and for the byte shift in shift.
     */
    protected static final String PSW = "secret";
    protected Context app = RuntimeEnvironment.getApplication();
    protected HttpServer server;

    @Before
    public void forgetSingletons() throws Exception {
        // Clears each singleton's static instance by reflection, so a user or screen list from an
        // earlier test is not reused. Both classes need a static field named instance.
        for (Class<?> c : new Class<?>[]{UserManager.class, ActivityManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Public.homeKeyDown = false;
        // Mounted storage lets external-cache cleaning and the storage checks run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Stops with no delay. server is null when the test started none or already stopped
            // it.
            server.stop(0);
        }
    }

    protected void startServer() throws Exception {
        server = IdhomeServer.start(8080);
    }

    /** Logs in as the login page does; taps is the app code as typed with · and ─, or null for none. */
    protected void login(String taps) {
        Public.getSp(app).put("psw", PSW);
        // Each dot and dash becomes its typed text, so ·─ becomes "- —— ", which is then encrypted
        // with PSW and turned into Base64. Null leaves appPassword out, so showLock shows nothing.
        String code = taps == null ? "" : ",\"appPassword\":\""
                + XXTEA.encryptToBase64String(taps.replace("·", "- ").replace("─", "—— "), PSW) + "\"";
        Public.getSp(app).put("userInfo", "{\"token\":\"t1\"" + code + "}");
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what setup posted to the main looper before the test looks.
        idle();
        return activity;
    }

    protected WebViewActivity openPage(String path) {
        return start(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("path", path).putExtra("title", "页"));
    }

    protected static ShadowWebView web(BaseAppCompatActivity activity) {
        return shadowOf(activity.fragment.webView);
    }

    protected static String lastUrl(BaseAppCompatActivity activity) {
        return web(activity).getLastLoadedUrl();
    }

    /** A page's call: qlweb.openNativeAction(base64 of the URL-encoded JSON {method, key: value…}). */
    protected static void call(BaseAppCompatActivity activity, String method, Object... keyValues) throws Exception {
        Map<String, Object> json = new LinkedHashMap<>();
        // LinkedHashMap keeps method first and the pairs in the order given.
        json.put("method", method);
        for (int i = 0; i < keyValues.length; i += 2) {
            // keyValues alternates String keys and their values; an odd count throws
            // ArrayIndexOutOfBoundsException.
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        Object qlweb = web(activity).getJavascriptInterface("qlweb");
        Method open = qlweb.getClass().getMethod("openNativeAction", String.class);
        // Lets the reflective call through even when the interface's class is not public.
        open.setAccessible(true);
        open.invoke(qlweb, encode(new Gson().toJson(json)));
        // Runs anything the call queued on the main looper.
        idle();
    }

    protected static String encode(String json) throws Exception {
        // URL-encodes as UTF-8 first, then applies Base64 without line breaks. For example, {}
        // becomes %7B%7D and then that text's Base64.
        return Base64.encodeToString(URLEncoder.encode(json, "utf-8").getBytes(), Base64.NO_WRAP);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier done) throws Exception {
        // Checks first, then runs up to 500 rounds of a 20 ms sleep plus idle, about 10 s in all.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap; PNG ignores the quality value.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The bytes shifted by psw, as an upload keeps them. */
    protected static byte[] shift(byte[] bs) {
        byte[] shifted = bs.clone();
        for (int i = 0; i < shifted.length; i++) {
            // The char is added to the byte and the sum wraps to a byte; for PSW's ASCII letters
            // this is the inverse of the viewer's subtraction.
            shifted[i] += PSW.charAt(i % PSW.length());
        }
        return shifted;
    }
}
