/*
 * Routes the app on launch: clears the saved login when the "autoLogin" preference is "0", then
 * opens MainActivity with a lock flag for a logged-in user, or the web login page otherwise.
 */
package jalrerex.com.idhome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jalrerex.com.core.Public;
import jalrerex.com.idhome.manager.UserManager;

public class WelcomenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcomen);

        // A missing preference reads as "1", so auto-login stays on unless it was set to "0".
        String autoLogin = Public.getSp(this).getString("autoLogin", "1");
        if (autoLogin.equals("0")){
            UserManager.getInstance(this).logout();
        }

        if (UserManager.getInstance(this).isLoginUser()) {
            Intent mainActivity = new Intent(this, MainActivity.class);
            mainActivity.putExtra("lock", true);
            startActivity(mainActivity);
        } else {
            Intent loginActivity = new Intent(this, WebViewActivity.class);
            loginActivity.putExtra("path", "user/login.html");
            loginActivity.putExtra("title", "登录");
            startActivity(loginActivity);
        }
        // Finishing keeps Back on the next screen from returning here.
        finish();
    }
}
