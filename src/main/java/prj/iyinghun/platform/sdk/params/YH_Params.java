/*
 * Holds a second set of string keys, in camelCase or upper case, grouped for common request
 * fields, device info, real-name data, channel and SDK configuration flags, and bound-account
 * info. As in SDKParamKey, the nested classes are not static but hold only compile-time constants,
 * so no instance is needed.
 */
package prj.iyinghun.platform.sdk.params;

public class YH_Params {
    public class Common {
        public static final String USER_ID = "userId";
        public static final String SDK_VERSION = "sdkVersion";
        public static final String CHANNEL_ID = "channelId";
        public static final String GAME_ID = "gameId";
        public static final String CHANNEL = "channel";
        public static final String APP_ID = "appId";
        public static final String GAME_VERSION = "gameVersion";
        public static final String SIGN = "sign";
        public static final String START_TIME = "fst_start";
    }


    public class DeviceInfo {
        public static final String DEVICE_ID = "deviceId";
        public static final String OS = "os";
        /**
         * VERSION_CODE has the same value as Common.GAME_VERSION, so both write the same entry
         * when used in one map.
         */
        public static final String VERSION_CODE = "gameVersion";
    }

    public class RealName {
        public static final String NAME = "name";
        public static final String ID_CARD = "idCard";
        public static final String IS_NEED_REAL = "isNeedReal";
        public static final String BN_USER = "bnuser";
    }

    public class ChannelConfig{
        /**
         * Configuration keys are upper-case strings, and in SDKConfig each value equals its
         * constant name.
         */
        public static final String C_SDK_VERSION = "CHANNEL_SDK_VERSION";
        public static final String REAL_NAME = "REAL_NAME";
        public static final String SPLASH_SCREEN = "SPLASH_SCREEN";
        public static final String IS_LANDSCAPE = "LANDSCAPE";
    }

    public class SDKConfig {
        public static final String IS_PURE_BN = "IS_PURE_BN";
        public static final String IS_FX_GAME = "IS_FX_GAME";
        public static final String IS_CHANNEL_B = "IS_CHANNEL_B";
    }

    public class BnInfo {
        public static final String IS_BIND = "isBind";
        public static final String GAME_NAME = "game_name";
        public static final String APP_ID = "app_id";
        /**
         * Written "bnUid" here but "bnuid" in SDKParamKey.RoleData.BN_UID, so lookups with one
         * will not find entries stored under the other.
         */
        public static final String BN_UID = "bnUid";
        public static final String USER_NAME = "user_name";
        public static final String USER_ID = "user_id";
        public static final String SERVER_NAME = "server_name";
        public static final String SERVER_ID = "server_id";
        public static final String ROLE_NAME = "role_name";
        public static final String PASS = "pass";
    }
}
