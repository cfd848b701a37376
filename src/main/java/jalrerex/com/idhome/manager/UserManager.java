/*
 * Keeps the signed-in user as a JSON string under the "userInfo" key of the app's preference
 * store, using Gson to convert it to and from User. One lazily created instance holds the Context
 * passed to the first getInstance call, and later calls ignore their argument.
 */
package jalrerex.com.idhome.manager;

import android.content.Context;

import jalrerex.com.core.Public;
import jalrerex.com.core.pojo.User;

public class UserManager {
    private static UserManager instance;
    private Context context;

    private UserManager(Context context){
        this.context = context;
    }

    public static UserManager getInstance(Context context){
        if(null == instance)
            instance = new UserManager(context);
        return instance;
    }

    /**
     * A missing or empty stored string counts as logged out, and getUser then returns null without
     * parsing.
     */
    public boolean isLoginUser(){
        String user = Public.getSp(context).getString("userInfo");
        if(null == user || user.length() <= 0)
            return false;
        return true;
    }
    public User getUser(){
        User user = null;
        if(isLoginUser()){
            String userStr = Public.getSp(context).getString("userInfo");
            user = Public.getGson().fromJson(userStr, User.class);
        }
        return user;
    }

    public void saveUser(User user){
        String userStr = Public.getGson().toJson(user);
        Public.getSp(context).put("userInfo", userStr);
    }

    public void logout(){
        Public.getSp(context).put("userInfo", null);
    }
}
