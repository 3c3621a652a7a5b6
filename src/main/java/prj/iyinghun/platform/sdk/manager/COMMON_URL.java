/*
 * Holds the fixed HTTPS endpoints the SDK posts to, as constants in the nested URL class.
 * BnBindInfo uses GET_SIGN_UP_INFO and SIGN_UP for account creation and BN_USER_BIND for the bind
 * request.
 */
package prj.iyinghun.platform.sdk.manager;

/** SDK Http请求地址  */
public final class COMMON_URL {

    /**
     * Nested only to group the constants; it declares no behavior.
     */
    public static final class URL {

        public static final String P_UPDATE_DATA = "https://tj.gamesdk.example/fxa1";
        public static final String KICK_URL = "https://heartbeat.gamesdk.example/kick";

        /** 账号注册与绑定  */
        public static final String GET_SIGN_UP_INFO = "https://oauth.accounthub.example/user/quickRegV3";
        /**
         * The two registration endpoints share a host that differs from the one BN_USER_BIND uses.
         */
        public static final String SIGN_UP = "https://oauth.accounthub.example/user/userRegV3";
        public static final String BN_USER_BIND = "https://oauth.gamesdk.example/bnuser/bind";

        /** 正式服务器地址  */
        public static final String SDK_INIT = "https://oauth.gamesdk.example/app/init/v2";
        /**
         * REAL_NAME and GET_REAL_NAME_INFO share the host used by SDK_INIT.
         */
        public static final String REAL_NAME = "https://oauth.gamesdk.example/user/bind";
        public static final String GET_REAL_NAME_INFO = "https://oauth.gamesdk.example/user/info/v2";

        /** 支付服务器地址  */
        public static final String IS_OPEN_URL = "https://pay.gamesdk.example/api/init";
        public static final String YH_GET_ORDER_URL = "https://pay.gamesdk.example/pay/request";
        public static final String GET_ORDER_URL = "https://pay.gamesdk.example/api/request";
        public static final String BUY_URL = "https://pay.gamesdk.example/pay/center";
        public static final String GET_ORDER_STATUS = "https://pay.gamesdk.example/api/getOrderInfo";

        /** 日志服务器地址  */
        public static final String UPDATE_DATA = "https://tj.gamesdk.example/fxapp";

        public static final String TEST_LOGIN = "https://oauth.gamesdk.example/account/login";
        public static final String TEST_REG = "https://oauth.gamesdk.example/account/register";
    }
}
