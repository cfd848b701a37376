package jalrerex.com.idhome;

import android.os.Bundle;

/** The home page; with lock=true it starts behind the app lock. */
public class MainActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage("index.html", null, null);
        if (getIntent().getBooleanExtra("lock", false)) {
            showLock();
        }
    }
}
