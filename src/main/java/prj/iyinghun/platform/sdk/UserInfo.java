package prj.iyinghun.platform.sdk;

/**
 * 当前登录用户信息 (单例). Every value is "" until set, and Logout() clears them all.
 */
public class UserInfo {

    private static final UserInfo instance = new UserInfo();

    /** 平台用户 id */
    private String uid = "";
    /** 渠道用户 id */
    private String cUid = "";
    private String token = "";
    private String sessionID = "";
    /** 绑定的 BN 账号 id */
    private String bnUid = "";

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        return instance;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getcUid() {
        return cUid;
    }

    public void setcUid(String cUid) {
        this.cUid = cUid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getBnUid() {
        return bnUid;
    }

    public void setBnUid(String bnUid) {
        this.bnUid = bnUid;
    }

    /**
     * 注销: clears every value back to "".
     */
    public void Logout() {
        uid = "";
        cUid = "";
        token = "";
        sessionID = "";
        bnUid = "";
    }
}
