package jalrerex.com.idhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;

public class PageTest extends AppTestBase {
    @Test
    public void pageLoadsWithParamsAndRefreshes() throws Exception {
        WebViewActivity a = start(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("path", "p.html").putExtra("title", "标题").putExtra("extras", "{\"a\":1}").putExtra("requestCode", "3"));
        assertEquals("标题", a.getTitle().toString());
        String extras = URLEncoder.encode(Base64.encodeToString("{\"a\":1}".getBytes(), Base64.DEFAULT), "utf-8");
        assertEquals("http://app.example/pages/p.html?extras=" + extras + "&requestCode=3", lastUrl(a));
        assertTrue(a.fragment.webView.getSettings().getUserAgentString().endsWith("-ql_android_ql"));
        View mask = a.findViewById(R.id.maskLoading);
        assertEquals(View.VISIBLE, mask.getVisibility());
        web(a).getWebViewClient().onPageFinished(a.fragment.webView, lastUrl(a));
        assertEquals(View.GONE, mask.getVisibility());
        assertFalse(a.fragment.swipeRefreshLayout.isRefreshing());

        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.fragment.swipeRefreshLayout)).onRefresh();
        assertEquals(1, web(a).getReloadInvocations());
    }

    @Test
    public void bothBridgeEntriesReachTheHandler() throws Exception {
        WebViewActivity a = openPage("p.html");
        call(a, "toastTip", "msg", "一");
        assertEquals("一", ShadowToast.getTextOfLatestToast());
        String link = "qlweb://core?data=" + encode("{\"method\":\"toastTip\",\"msg\":\"二\"}");
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(a.fragment.webView, link));
        assertEquals("二", ShadowToast.getTextOfLatestToast());
        assertFalse(link.equals(lastUrl(a)));
    }

    @Test
    public void outsideLinksOpenInTheBrowser() throws Exception {
        WebViewActivity a = openPage("p.html");
        WebViewClient client = web(a).getWebViewClient();
        client.shouldOverrideUrlLoading(a.fragment.webView, "http://app.example/pages/q.html");
        assertEquals("http://app.example/pages/q.html", lastUrl(a));
        client.shouldOverrideUrlLoading(a.fragment.webView, "http://outside.example/x");
        assertEquals("http://app.example/pages/q.html", lastUrl(a));
        assertEquals(Uri.parse("http://outside.example/x"), shadowOf(a).getNextStartedActivity().getData());
    }
}
