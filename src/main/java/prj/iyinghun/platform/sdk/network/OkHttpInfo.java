/*
 * Holds per-request settings read by OkHttpClientInstance: read timeout in seconds (default 15),
 * extra attempts after a failure (default 0) and optional headers (null means none).
 */
package prj.iyinghun.platform.sdk.network;

import java.util.HashMap;

public class OkHttpInfo {

    private long                time            = 15L;                  //请求超时时间
    private int                 retryNum        = 0;                    //检测重试次数
    private HashMap<String, Object>  headerData = null;

    //getter
    public long getTime() {
        return time;
    }

    public int getRetryNum() {
        return retryNum;
    }

    public HashMap<String, Object> getHeaderData() {
        return headerData;
    }

    //setter
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Zero or a negative value disables retries, since a retry needs the count of attempts made to
     * be below it.
     */
    public void setRetryNum(int retryNum) {
        this.retryNum = retryNum;
    }

    public void setHeaderData(HashMap<String, Object> headerData) {
        this.headerData = headerData;
    }
}
