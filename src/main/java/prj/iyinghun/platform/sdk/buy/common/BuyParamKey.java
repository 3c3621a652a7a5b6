/*
 * Keys for the parameter map a game passes in to start a payment, grouped under PAY;
 * IPay.requestOrder reads nine of them from that map and sends their values under camelCase server
 * field names such as roleUid and cpOrderId.
 */
package prj.iyinghun.platform.sdk.buy.common;

public class BuyParamKey {
	/**
	 * PAY is an inner class, but it holds only static constants, so it is used as
	 * BuyParamKey.PAY.X without any outer instance.
	 */
	public class PAY {
		public static final String ROLE_ID = "role_id";
		public static final String ROLE_NAME = "role_name";
        public static final String ROLE_LEVEL = "role_level";
        public static final String SERVER_ID = "server_id";
        public static final String SERVER_NAME = "server_name";
        public static final String PRODUCT_ID = "product_id";
        public static final String PRODUCT_NAME = "product_name";
        public static final String PRODUCT_TYPE = "product_type";
        public static final String PRODUCT_COUNT = "product_count";
        public static final String AMOUNT = "amount";
        public static final String RATE = "rate";
        public static final String NOTIFY_URL = "notify_url";                       /// 异步通知地址
        public static final String CP_ORDER_ID = "cp_order_id";
        public static final String SIGN = "sign";
        public static final String CALLBACK_INFO = "callback_info";
        public static final String BN_ORDER_ID = "bn_order_id";
        public static final String DESC = "desc";

	}
}
