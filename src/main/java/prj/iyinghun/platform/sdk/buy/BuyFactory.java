/*
 * Returns the IPay for a payment type through an eager singleton; BuyType has only UNKNOWN, which
 * yields a new CommonH5Buy on each call, and BuyManager treats a null result as unsupported.
 */
package prj.iyinghun.platform.sdk.buy;

import prj.iyinghun.platform.sdk.buy.product.CommonH5Buy;
import prj.iyinghun.platform.sdk.buy.product.IPay;

public class BuyFactory {


    public enum BuyType {
        UNKNOWN
    }


    private static BuyFactory instance = new BuyFactory();

    public static BuyFactory getInstance(){
        return instance;
    }


    /**
     * 根据支付类型生成相应的IPay实例
     * @param buyType 支付类型
     * @return IPay
     */
    IPay getBuy(BuyType buyType) {
        switch (buyType){
            case UNKNOWN:
                return new CommonH5Buy();
            default:
                return null;
        }
    }


}
