package jalrerex.com.core.pojo;

/** The logged-in user, as the pages save it (userInfo) and the server returns it. */
public class User {
    private String token;
    private String appPassword;

    public String getToken() {
        return token;
    }

    public String getAppPassword() {
        return appPassword;
    }
}
