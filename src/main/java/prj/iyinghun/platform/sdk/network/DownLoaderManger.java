/*
 * Downloads a URL into a local file, resuming from the file's current length with an HTTP Range
 * header, and reports progress, completion and errors to a caller's Handler as Messages. The
 * public get cancels any earlier request, stores the handler and target path in static fields,
 * then the private get measures the existing file and starts the request. The response callbacks
 * read the shared static state (mainHandler, fromLength), so only one download is tracked at a
 * time. cancelGet clears the handler, which silences every later callback of the old request.
 */
package prj.iyinghun.platform.sdk.network;

import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import prj.iyinghun.platform.sdk.common.Log;

public class DownLoaderManger {

    /**
     * Message.what codes sent to the handler; progress messages carry the percentage in obj and
     * byte counts in arg1 and arg2.
     */
    public static final int progressNotificationId = 1000;
    public static final int successNotificationId = 1001;
    public static final int failureNotificationId = 1002;
    public static final int downloadException = 1003;

    /**
     * One client serves all downloads; the Range header added in the private get stays on this
     * client for later requests too.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
    private static RequestHandle  getRequestHandle;
    private static Handler        mainHandler;
    /**
     * Bytes already on disk when the request starts; the server only sends the rest, so this is
     * added back into every progress figure.
     */
    private static long           fromLength;

    private static String targetFilePath;

    public static void get(String url,Handler handler,String filePath) {

        // Cancelling first keeps the old request's callbacks from reporting to the new handler
        // once the fields below are overwritten.
        cancelGet();

        mainHandler = handler;
        // Must be set before the private get runs, since that method reads it to size the Range
        // request.
        targetFilePath = filePath;

        get(url, new FileAsyncHttpResponseHandler(new File(filePath), true) {

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                // A 416 means the requested range starts at or past the end, so the file is
                // treated as already complete: 100% progress then success is sent. A 403 reports
                // failure with "Forbidden".
                Log.d("onPreProcessResponse");

                //如果文件已下载完成
                if (response.getStatusLine().getStatusCode() == 416){

                    if (mainHandler != null){
                        Message msg = new Message();
                        msg.what = progressNotificationId;
                        msg.arg1 = 100;
                        msg.obj = 100;
                        mainHandler.sendMessage(msg);

                        Message msg2 = new Message();
                        msg2.what = successNotificationId;
                        mainHandler.sendMessage(msg2);
                    }
                    // Clearing the handler here means the cancelled request's own failure callback
                    // sends nothing further.
                    cancelGet();

                }else if (response.getStatusLine().getStatusCode() == 403){

                    if (mainHandler != null){
                        Message msg = new Message();
                        msg.what = failureNotificationId;
                        msg.obj = "Forbidden";
                        mainHandler.sendMessage(msg);
                    }

                    cancelGet();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Log.d("onSuccess");
                // Only 206 Partial Content counts as success; any other success code, such as a
                // plain 200, is reported as downloadException.
                if (statusCode == 206){

                    if (mainHandler != null){
                        Message msg = new Message();
                        msg.what = successNotificationId;
                        mainHandler.sendMessage(msg);
                    }

                }else{

                    if (mainHandler != null){
                        Message msg = new Message();
                        msg.what = downloadException;
                        msg.obj = "文件下载异常, 请重新下载";
                        mainHandler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Log.d("onFailure: " + throwable.toString());
                if (mainHandler != null){
                    Message msg = new Message();
                    msg.what = failureNotificationId;
                    msg.obj = throwable.toString();
                    mainHandler.sendMessage(msg);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {

                // Example: fromLength 400, bytesWritten 100, totalSize 600 gives 500 / 1000 * 100
                // = 50. An unknown size (totalSize 0 or below) yields -1, and the int cast drops
                // any fraction.
                double currentProgress = (int) (totalSize > 0 ? (bytesWritten + fromLength) * 1.0
                        / (totalSize + fromLength) * 100 : -1);
                Log.d("下载进度 : " + (bytesWritten + fromLength) / 1000 + " KB , " + (bytesWritten + fromLength) / 1000 / 1000 + " M");
                Log.d("下载进度 : " + currentProgress + "% , 总大小 : " + (totalSize + fromLength));
                if (mainHandler != null){
                    Message msg = new Message();
                    msg.what = progressNotificationId;
                    msg.obj = (int) currentProgress;
                    // Byte counts are narrowed to int for the message arguments.
                    msg.arg1 = (int) (bytesWritten + fromLength);
                    msg.arg2 = (int) (totalSize + fromLength);
                    mainHandler.sendMessage(msg);
                }
            }
        });
    }

    private static void get(String url, AsyncHttpResponseHandler asyncHttpResponseHandler){
        File patchedApk = new File(targetFilePath);

        // Reset so a missing file starts from byte 0 instead of a previous download's length.
        fromLength = 0;
        if (patchedApk.exists()){
            fromLength = patchedApk.length();
        }

        // "bytes=N-" asks for everything from offset N to the end, matching the appending file
        // handler.
        client.addHeader("Range", "bytes=" + fromLength + "-");
        getRequestHandle = client.get(url, asyncHttpResponseHandler);
    }

    public static void cancelGet(){
        if (getRequestHandle != null){
            getRequestHandle.cancel(true);
            getRequestHandle = null;
        }

        // With the handler gone, callbacks still in flight find null and post nothing.
        if (mainHandler != null){
            mainHandler = null;
        }
    }
}
