package jalrerex.com.idhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import jalrerex.com.core.Public;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
    private Intent startApp() {
        Activity welcome = Robolectric.buildActivity(WelcomenActivity.class).setup().get();
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void loggedInUserGoesToMainBehindLock() {
        login("·");
        Intent next = startApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("lock", false));
    }

    @Test
    public void autoLoginOffLogsOutToLoginPage() {
        login("·");
        Public.getSp(app).put("autoLogin", "0");
        Intent next = startApp();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("user/login.html", next.getStringExtra("path"));
        assertEquals("登录", next.getStringExtra("title"));
        assertNull(Public.getSp(app).getString("userInfo"));
    }
}
