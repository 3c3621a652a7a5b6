/*
 * Adapts OkHttp's Callback into two abstract callbacks that carry a state code: -1 for transport
 * failures and the HTTP status otherwise, each failure with readable error text.
 */
package prj.iyinghun.platform.sdk.iapi;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** 网络请求方法封装
 *
 */
public abstract class OkHttpInterface implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        // A message exactly equal to timeout is replaced by the connection-timeout text; an empty
        // message adds nothing after the prefix.
        onFailure(-1, call, ("网络异常" + (!TextUtils.isEmpty(e.getMessage()) ? " , " + (e.getMessage().equals("timeout") ? "连接超时" : e.getMessage()) : "")));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {// 请求成功并且返回成功码 : 200 - 299 之间
            // Reading the body as a string consumes it fully, so subclasses receive the text and
            // should not read the body again.
            String resp = response.body().string();
            onSuccess(response.code(), call, response, resp);
        } else {
            String error = "服务器异常" + " , " + response.message();
            // The error body is closed unread before reporting, and only the status line message
            // is passed on.
            response.close();
            onFailure(response.code(), call, error);
        }
    }

    public abstract void onSuccess(int state, Call call, Response response, String data);

    public abstract void onFailure(int state, Call call, String error);//state 表示错误类型, 为HTTP错误码, 如果为-1表示不是HTTP错误, 由error描述具体错误原因

    public interface CallBack {
        void onSuccess(int state, Call call, Response response, String data);

        void onFailure(int state, Call call, String error);//state 表示错误类型, 为HTTP错误码, 如果为-1表示不是HTTP错误, 由error描述具体错误原因
    }
}
