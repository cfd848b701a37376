package jalrerex.com.idhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.Menu;

import jalrerex.com.core.Public;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.net.URLEncoder;

public class NavigationTest extends AppTestBase {
    @Test
    public void childPageResultReloadsParent() throws Exception {
        WebViewActivity parent = openPage("list.html");
        call(parent, "openPage", "url", "edit.html", "title", "编辑", "requestCode", 2, "extras", "x");
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertEquals("编辑", intent.getStringExtra("title"));
        WebViewActivity child = start(WebViewActivity.class, intent);
        assertEquals("http://app.example/pages/edit.html?extras=eA%3D%3D%0A&requestCode=2.0", lastUrl(child));

        call(child, "setPageResult", "requestCode", 2, "data", "ok");
        call(child, "closePage");
        assertTrue(child.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        shadowOf(parent).receiveResult(intent, Activity.RESULT_OK, shadowOf(child).getResultIntent());
        String extras = URLEncoder.encode(Base64.encodeToString("ok".getBytes(), Base64.DEFAULT), "utf-8");
        assertEquals("http://app.example/pages/list.html?extras=" + extras + "&requestCode=2", lastUrl(parent));
    }

    @Test
    public void rightButtonRunsPageAction() throws Exception {
        WebViewActivity a = openPage("p.html");
        call(a, "setRightButton", "title", "保存", "action", "save");
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals("保存", menu.getItem(0).getTitle());
        a.onOptionsItemSelected(menu.getItem(0));
        assertEquals("javascript:save()", lastUrl(a));
    }

    @Test
    public void toRootPageAndLogoutCloseEveryScreen() throws Exception {
        login(null);
        WebViewActivity first = openPage("a.html");
        WebViewActivity second = openPage("b.html");
        call(second, "toRootPage");
        assertTrue(first.isFinishing() && second.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        call(main, "logout");
        assertTrue(main.isFinishing());
        assertNull(Public.getSp(app).getString("userInfo"));
        assertEquals("user/login.html", shadowOf(main).getNextStartedActivity().getStringExtra("path"));
    }
}
