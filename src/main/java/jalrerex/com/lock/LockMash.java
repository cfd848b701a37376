/*
 * Shows a full-screen lock overlay where the user enters a password as a sequence of dot and dash
 * keys, then either unlocks or sets a new password. show() binds the overlay's views and key
 * handlers. Each key press appends a mark and calls doInput(), which compares the whole entry
 * against the user's stored password after decrypting it. resetAppPassword() switches the overlay
 * into change or first-time setup mode. In setup mode the save button takes the entry twice,
 * encrypts it and posts it to the server, and a successful reply replaces the saved user and
 * closes the overlay.
 */
package jalrerex.com.lock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.litesuits.http.LiteHttp;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.response.Response;

import jalrerex.com.core.Public;
import jalrerex.com.core.pojo.User;
import jalrerex.com.core.utils.QLStringUtils;
import org.xxtea.XXTEA;
import jalrerex.com.idhome.BaseAppCompatActivity;
import jalrerex.com.idhome.R;
import jalrerex.com.idhome.manager.UserManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用锁遮罩界面
 */
public class LockMash {

    private Context context;

    private WebView webView;
    private String callback;

    private TextView textViewMessage;
    private TextView textViewTip;
    private View viewContent;

    private Button button2;
    private Button button3;
    private Button buttonClear;
    private Button buttonSave;
    private boolean showing;
    private boolean resetPassword;
    private boolean setupPassword;

    private View viewMash;

    private String passwordTmp;

    private WindowManager windowManager;
    private static LockMash instance;


    /**
     * Returning true consumes every touch on the overlay, so the screen underneath cannot be used
     * while it is visible.
     */
    public LockMash(Context context, View viewContent) {
        this.context = context;
        this.viewContent = viewContent;
        this.viewContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 拦截触摸事件
                return true;
            }
        });

    }

    /**
     * Passes no WebView or callback, so a later close() makes no JavaScript call.
     */
    public void show() {
        show(null, null);
    }

    /**
     * Views are looked up and listeners reattached on every call; the mode flags and passwordTmp
     * are left as they were, which is why resetAppPassword() sets them only after calling this.
     */
    public void show(WebView webView, String callback) {
        this.webView = webView;
        this.callback = callback;
        this.showing = true;
        this.textViewMessage = (TextView) this.viewContent.findViewById(R.id.textViewMessage);
        this.textViewTip = (TextView) this.viewContent.findViewById(R.id.textViewTip);
        this.button2 = (Button) this.viewContent.findViewById(R.id.button2);
        this.button3 = (Button) this.viewContent.findViewById(R.id.button3);
        this.buttonSave = (Button) this.viewContent.findViewById(R.id.buttonSave);
        this.buttonClear = (Button) this.viewContent.findViewById(R.id.buttonClear);
        this.viewMash = this.viewContent.findViewById(R.id.maskLoading);

        // 点击事件
        initButtons();
        buttonSave.setVisibility(View.INVISIBLE);
        textViewTip.setText("请输入密码");
        textViewMessage.setText("");

        this.viewContent.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the shared Public.homeKeyDown flag and, only when the overlay was opened with both a
     * WebView and a callback name, reports success to the page.
     */
    public void close() {
        if (context instanceof BaseAppCompatActivity) {
            BaseAppCompatActivity ac = (BaseAppCompatActivity) context;
            ac.getSupportActionBar().show();
        }
        this.showing = false;
        this.viewContent.setVisibility(View.GONE);
        Public.homeKeyDown = false;

        if (callback != null && webView != null)
            webView.loadUrl("javascript:" + callback + "('true');");
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * Both entry keys add a mark followed by a space, so the spaces become part of the compared
     * and saved password.
     */
    private void initButtons() {
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewMessage.setText("");
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full text so far is checked after every key, so the overlay reacts as soon
                // as the entry matches, with no confirm step.
                textViewMessage.setText(textViewMessage.getText().toString() + "· ");
                doInput();
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewMessage.setText(textViewMessage.getText().toString() + "─ ");
                doInput();
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In setup mode the first save only stores the entry and asks for it again;
                // passwordTmp is cleared by resetAppPassword(), so a failed attempt starts over
                // from the first entry.
                if (setupPassword && QLStringUtils.isEmpty(passwordTmp)) {
                    // 暂存第一次输入的密码
                    passwordTmp = textViewMessage.getText().toString();
                    textViewTip.setText("请再次输入新密码");
                    textViewMessage.setText("");
                } else {
                    // 正式保存密码
                    if (passwordTmp.equals(textViewMessage.getText().toString())) {
                        // 保存
                        String token = UserManager.getInstance(context).getUser().getToken();
                        LiteHttp liteHttp = LiteHttp.newApacheHttpClient(null);
                        final StringRequest request = new StringRequest("http://server.example:8080/idhome/user/app/password");

                        final Map<String, Object> params = new HashMap<>();
                        params.put("token", token);

                        // Maps display marks to the stored form: pressing button2 then button3
                        // shows "· ─ " and becomes "- —— ", the same mapping testPassword()
                        // applies.
                        String code = passwordTmp.replace("·", "-");
                        code = code.replace("─", "——");

                        String psw = Public.getSp(context).get("psw", "");
                        // The encryption key is the value Public.getSp(context) returns for "psw",
                        // the same key testPassword() decrypts with.
                        params.put("appPassword", XXTEA.encryptToBase64String(code, psw));


                        String coverData = Public.getGson().toJson(params);
                        // The token and encrypted password are sent together as one JSON string in
                        // the "params" URL parameter.
                        request.addUrlParam("params", coverData);

                        request.setHttpListener(new HttpListener<String>() {
                            @Override
                            public void onSuccess(String t, Response<String> response) {
                                super.onSuccess(t, response);
                                viewMash.setVisibility(View.GONE);

                                // 处理保存的结果
                                Map<String, Object> map = Public.jsonToMap(response.getResult());
                                // On success the server's "data" object is saved as the current
                                // user, so later testPassword() calls read the new password from
                                // it.
                                if (map.containsKey("success") && (Boolean) map.get("success")) {
                                    String jsonData = Public.getGson().toJson(map.get("data"));
                                    User user = Public.getGson().fromJson(jsonData, User.class);
                                    UserManager.getInstance(context).saveUser(user);
                                    setupPassword = false;
                                    close();
                                } else {
                                    // 保存失败，重新设置
                                    resetAppPassword();
                                    // resetAppPassword() has already shown the overlay again in
                                    // change or setup mode before the server's "msg" text is
                                    // shown.
                                    Toast.makeText(context, map.get("msg").toString(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, Response<String> response) {
                                super.onFailure(e, response);
                                viewMash.setVisibility(View.GONE);
                                Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // The loading mask stays up until the request finishes; both listener
                        // callbacks hide it.
                        viewMash.setVisibility(View.VISIBLE);
                        liteHttp.executeAsync(request);
                    } else {
                        // A mismatch discards both entries and restarts the flow.
                        resetAppPassword();
                        Toast.makeText(context, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * On a match: in change mode the user has just proven the old password, so the overlay
     * switches to setup mode and shows the save button; in plain unlock mode it closes; in setup
     * mode a match does nothing, so entry continues.
     */
    private void doInput() {
        if (testPassword()) {
            if (resetPassword) {
                textViewTip.setText("请输入新密码");
                textViewMessage.setText("");
                buttonSave.setVisibility(View.VISIBLE);
                resetPassword = false;
                setupPassword = true;
            } else if (!setupPassword) {
                close();
            }
        }
    }

    /**
     * Decrypts the user's stored password with the "psw" key and compares it to the current entry
     * after the same mark mapping used when saving.
     */
    private boolean testPassword() {
        // 密码测试
        String psw = UserManager.getInstance(context).getUser().getAppPassword();
        String str = textViewMessage.getText().toString().replace("·", "-").replace("─", "——");

        String key = Public.getSp(context).get("psw", "");
        // When no password is stored there is nothing to match, so no entry unlocks the overlay.
        if (psw != null && psw.length() >= 1) {
            psw = XXTEA.decryptBase64StringToString(psw, key);
            return psw != null && psw.equals(str);
        } else {
            return false;
        }
    }

    /**
     * Shows the overlay and picks the mode from the stored password: none stored means first-time
     * setup with the save button visible, otherwise the old password must be entered first.
     */
    public void resetAppPassword() {
        show();
        setupPassword = false;
        resetPassword = false;
        passwordTmp = null;

        String psw = UserManager.getInstance(context).getUser().getAppPassword();
        if (QLStringUtils.isEmpty(psw)) {
            textViewTip.setText("请输入新密码");
            setupPassword = true;
            buttonSave.setVisibility(View.VISIBLE);
        } else {
            textViewTip.setText("请输入原密码");
            resetPassword = true;
        }
    }
}
