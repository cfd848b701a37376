/*
 * Checks the qlweb bridge's commands one at a time on a plain page. Each test opens p.html, sends
 * commands through call, and reads the outcome from the latest toast, dialog or view, or from the
 * javascript: URL the page last loaded.
 */
package jalrerex.com.idhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class BridgeTest extends AppTestBase {
    @Test
    public void toastsShowTheirMessage() throws Exception {
        WebViewActivity a = openPage("p.html");
        for (String method : new String[]{"toastTip", "toastError", "toastSuccess"}) {
            // Each toast's text is the method's own name, so the latest toast tells which call
            // made it.
            call(a, method, "msg", method);
            assertEquals(method, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void alertCallsBackTheButtonIndex() throws Exception {
        WebViewActivity a = openPage("p.html");
        // The three listed buttons map in order to negative, neutral and positive, and clicking
        // one calls back its list index.
        int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        for (int i = 0; i < 3; i++) {
            call(a, "alert", "title", "标题", "msg", "内容", "buttons", Arrays.asList("甲", "乙", "丙"), "callback", "cb");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(buttons[i]).performClick();
            idle();
            assertEquals("javascript:cb(" + i + ")", lastUrl(a));
        }
        call(a, "alert", "title", "标题", "msg", "内容", "buttons", Arrays.asList("好"), "callback", "cb");
        // With one button, the positive button is hidden.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void savedValueComesBackEscaped() throws Exception {
        WebViewActivity a = openPage("p.html");
        call(a, "saveValueByKey", "key", "k", "value", "it's a\\b\nc");
        call(a, "getValueByKey", "key", "k", "callback", "cb");
        // The Java text it's a\b, newline, c comes back with the quote, backslash and newline
        // escaped for a single-quoted JavaScript string.
        assertEquals("javascript:cb('it\\'s a\\\\b\\nc');", lastUrl(a));
        call(a, "getValueByKey", "key", "none", "callback", "cb");
        // A missing key calls back an empty string.
        assertEquals("javascript:cb('');", lastUrl(a));
    }

    @Test
    public void maskLoadingShowsAndHides() throws Exception {
        WebViewActivity a = openPage("p.html");
        View mask = a.findViewById(R.id.maskLoading);
        // The mask is hidden first, so the later VISIBLE proves that showMashLoading set it.
        call(a, "hideMashLoading");
        assertEquals(View.GONE, mask.getVisibility());
        call(a, "showMashLoading");
        assertEquals(View.VISIBLE, mask.getVisibility());
    }

    @Test
    public void clearCacheEmptiesCacheFolders() throws Exception {
        WebViewActivity a = openPage("p.html");
        File cached = new File(app.getCacheDir(), "d/x.lock");
        File external = new File(app.getExternalCacheDir(), "y");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        external.createNewFile();
        call(a, "clearCache");
        // The file sits in a subfolder, so an empty listing shows the subfolder went too, not only
        // top-level files.
        assertEquals(0, app.getCacheDir().list().length);
        assertFalse(external.exists());
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionsComeFromTheManifest() throws Exception {
        WebViewActivity a = openPage("p.html");
        call(a, "getDevVersion", "callback", "cb");
        // The version code and version name that the test build's manifest gives.
        assertEquals("javascript:cb('1');", lastUrl(a));
        call(a, "getDevStrVersion", "callback", "cb");
        assertEquals("javascript:cb('1.0');", lastUrl(a));
    }
}
