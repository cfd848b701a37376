package jalrerex.com.idhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jalrerex.com.idhome.manager.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xxtea.XXTEA;

public class LockTest extends AppTestBase {
    /** Taps the code on the lock's two buttons. */
    private static void type(BaseAppCompatActivity a, String taps) {
        for (char c : taps.toCharArray()) {
            a.findViewById(c == '·' ? R.id.button2 : R.id.button3).performClick();
        }
    }

    /** Types the old code, then the new one twice, saving each. */
    private static void changeCode(BaseAppCompatActivity a, String old, String first, String second) {
        type(a, old);
        type(a, first);
        a.findViewById(R.id.buttonSave).performClick();
        type(a, second);
        a.findViewById(R.id.buttonSave).performClick();
    }

    private static int lockVisibility(BaseAppCompatActivity a) {
        return a.findViewById(R.id.lockView).getVisibility();
    }

    @Test
    public void mainStartsBehindLockThatItsCodeOpens() {
        login("·─");
        MainActivity a = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("lock", true));
        assertEquals("http://app.example/pages/index.html", lastUrl(a));
        assertEquals(View.VISIBLE, lockVisibility(a));
        assertFalse(a.getSupportActionBar().isShowing());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        type(a, "·─");
        assertEquals(View.GONE, lockVisibility(a));
        assertTrue(a.getSupportActionBar().isShowing());
    }

    @Test
    public void homeKeyLocksOnReturnOnlyWithAppPassword() {
        login("·");
        ActivityController<MainActivity> locked = Robolectric.buildActivity(MainActivity.class).setup();
        locked.userLeaving().pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, lockVisibility(locked.get()));

        login(null);
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        open.userLeaving().pause().stop().restart().start().resume();
        assertEquals(View.GONE, lockVisibility(open.get()));
    }

    @Test
    public void showAppPasswordCallsBackOnlyForTheRightCode() throws Exception {
        login("··─");
        WebViewActivity a = openPage("p.html");
        call(a, "showAppPassword", "callback", "cb");
        type(a, "─··");
        assertEquals(View.VISIBLE, lockVisibility(a));
        a.findViewById(R.id.buttonClear).performClick();
        type(a, "··─");
        assertEquals(View.GONE, lockVisibility(a));
        assertEquals("javascript:cb('true');", lastUrl(a));
    }

    @Test
    public void resetAppPasswordSavesTheNewCode() throws Exception {
        startServer();
        login("·");
        WebViewActivity a = openPage("p.html");
        call(a, "resetAppPassword");
        changeCode(a, "·", "──", "──");
        waitFor(() -> lockVisibility(a) == View.GONE);
        String saved = UserManager.getInstance(app).getUser().getAppPassword();
        assertEquals("—— —— ", XXTEA.decryptBase64StringToString(saved, PSW));
    }

    @Test
    public void resetAppPasswordRejectsMismatchAndRetriesAfterNetworkFailure() throws Exception {
        login("·");
        WebViewActivity a = openPage("p.html");
        call(a, "resetAppPassword");
        changeCode(a, "·", "─", "·");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals("请输入原密码", ((TextView) a.findViewById(R.id.textViewTip)).getText().toString());

        changeCode(a, "·", "─", "─");
        waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, lockVisibility(a));
        startServer();
        a.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> lockVisibility(a) == View.GONE);
    }
}
