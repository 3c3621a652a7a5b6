/*
 * Shows an update notice built in code inside an AlertDialog, then downloads and installs an APK
 * when the user agrees. showDialog stores the force flag, notice text, URL and callback, rebuilds
 * the rows through initUpdateView, and creates the dialog once, reusing it on later calls. The
 * download button runs startDown, which either opens the URL in a browser or starts
 * DownLoaderManger with a MainHandle. That handler drives the static progress dialog and installs
 * the file at sdCard plus appName, both set by startDown before the download starts. The cancel
 * button either ends the app or reports code 0 to the callback, depending on isForce.
 */
package prj.iyinghun.platform.sdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import prj.iyinghun.platform.sdk.common.Cryptography;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.common.UIManager;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.YH_Common;
import prj.iyinghun.platform.sdk.network.DownLoaderManger;

public class UpdateView extends LinearLayout {
    /**
     * Always this same instance, assigned in the constructor, so the panel itself is the dialog's
     * content view.
     */
    private LinearLayout view;
    /**
     * Static, so one progress dialog reference is shared by every UpdateView; each startDown
     * replaces it.
     */
    private static ProgressDialog progressDialog;
    private Context mContext;
    /**
     * Only the value 1 counts as a forced update; any other value lets the user postpone.
     */
    private int isForce;
    private String updateUrl;
    private String updateText;
    private ICallback updateCallback;

    private String appName;

    /**
     * Holds the external storage root, then the download directory once startDown gets past its
     * URL checks; delete and MainHandle build the APK path from the later value.
     */
    private String sdCard;

    private AlertDialog dialog;

    public UpdateView(Context context) {
        super(context);
        this.mContext=context;
	    view=this;
    }

    /**
     * Only stores the values; they take effect on the next initUpdateView.
     */
    public void setUpdateConfig(int isForce,String updateText,String downloadUrl){
        this.isForce=isForce;
        this.updateUrl=downloadUrl;
        this.updateText=updateText;
    }

    /**
     * Appends a title row, a text row and a two-button row to this view, with sizes given in dp
     * and converted to pixels; calling it again without removeAllViews would add a second set of
     * rows.
     */
    public void initUpdateView(){
        LinearLayout.LayoutParams lp_top = new LinearLayout.LayoutParams(
			dip2px(mContext,350),
			dip2px(mContext,50));

        LinearLayout.LayoutParams lp_middle = new LinearLayout.LayoutParams(
			dip2px(mContext,290),
			dip2px(mContext,150));

	    lp_top.bottomMargin=dip2px(mContext,10);
	    lp_middle.bottomMargin=dip2px(mContext,10);

	    LinearLayout top=new LinearLayout(mContext);
	    top.setLayoutParams(lp_top);

	    TextView updateTitleText=new TextView(mContext);
	    updateTitleText.setTextColor(Color.parseColor("#3E3E3E"));
	    updateTitleText.setText("更新公告");
	    updateTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);


	    top.setGravity(Gravity.CENTER);
	    top.setBackgroundColor(Color.parseColor("#F1F1F1"));
	    top.addView(updateTitleText);

	    LinearLayout middle=new LinearLayout(mContext);
	    middle.setLayoutParams(lp_middle);


	    TextView tips = new TextView(mContext);
	    tips.setHeight(dip2px(mContext,250));
	    tips.setTextColor(Color.parseColor("#000000"));
	    // A null or empty notice falls back to a default text before HTML parsing; the link
	    // movement method makes links in the parsed text clickable.
	    if(TextUtils.isEmpty(updateText)){
	        updateText="当前有新版本需要更新，请前往进行下载更新。";
        }
	    tips.setText(Html.fromHtml(updateText));
        tips.setTextIsSelectable(true);
        tips.setTextColor(Color.BLACK);
        tips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tips.setMovementMethod(LinkMovementMethod.getInstance());
	    middle.addView(tips);

	    LinearLayout.LayoutParams lp_bottom = new LinearLayout.LayoutParams(
			dip2px(mContext,300),
			dip2px(mContext,40));

	    lp_bottom.bottomMargin=dip2px(mContext,10);

	    LinearLayout.LayoutParams lp_button1= new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
	    // Both buttons have weight 1 in a row whose weight sum is 2, so each gets half of the
	    // 300dp width, less its 5dp inner margin.
	    lp_button1.weight=1;

	    Button updateButton=new Button(mContext);
	    updateButton.setText("立即下载");
	    updateButton.setTextColor(Color.WHITE);
	    updateButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
	    updateButton.setBackgroundResource(UIManager.getDrawable(mContext, "iyh_button_blue"));
	    lp_button1.rightMargin=dip2px(mContext,5);
	    updateButton.setLayoutParams(lp_button1);

	    LinearLayout.LayoutParams lp_button2 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
	    lp_button2.weight=1;

	    Button cancelButton=new Button(mContext);

        // Forced updates label this button as leaving the game, because clicking it then kills the
        // process.
        if(isForce==1){
            cancelButton.setText("退出游戏");
        }else {
            cancelButton.setText("下次再说");
        }

	    cancelButton.setTextColor(Color.BLACK);
	    cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
	    cancelButton.setBackgroundResource(UIManager.getDrawable(mContext, "iyh_button_gray"));
	    lp_button2.leftMargin=dip2px(mContext,5);
	    cancelButton.setLayoutParams(lp_button2);

	    LinearLayout bottom=new LinearLayout(mContext);
	    bottom.setWeightSum(2.0f);
	    bottom.setLayoutParams(lp_bottom);
	    bottom.addView(updateButton);
	    bottom.addView(cancelButton);

	    LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
			dip2px(mContext,350),
			dip2px(mContext,300));

	    view.setLayoutParams(parentParams);
	    view.setGravity(Gravity.CENTER);
	    view.setOrientation(LinearLayout.VERTICAL);
	    view.addView(top);
	    view.addView(middle);
	    view.addView(bottom);

	    view.setBackgroundColor(Color.parseColor("#FCFCFC"));

        updateButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    startDown();

		    }
	    });

        cancelButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    // The notice is dismissed first so it is gone on both branches.
			    closeDialog();
                if(isForce==1){
                    // Finishes the activity held by YH_Common, then kills this app's own process.
                    YH_Common.getInstance().getInitContext().finish();
                    int myPid = android.os.Process.myPid();
                    if (myPid != 0) {
                        android.os.Process.killProcess(myPid);
                    }
                }else{
                    // The callback must be non-null here; code 0 with null data is also what
                    // MainHandle reports after a non-forced download succeeds.
                    updateCallback.onFinished(0,null);
                }
		    }
	    });
    }

    /**
     * Consumes the first back-key event (repeat count 0) so back cannot close the notice; every
     * other event returns false and goes to the dialog's normal handling.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                return true;
            } else {
                return false;
            }
        }
    };

    @SuppressLint("NewApi")
    public void showDialog(int isForce, String updateText, String downloadUrl, ICallback updateCallback){
        this.updateCallback=updateCallback;
        setUpdateConfig(isForce,updateText,downloadUrl);
        // The rows of an earlier call on this view are replaced, not added to.
        view.removeAllViews();
        initUpdateView();
        if(dialog==null){
	        dialog = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
            dialog.setOnKeyListener(keylistener);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The width is fixed at 350dp and the height wraps the content; the layout and content
            // are set only after show().
            dialog.getWindow().setLayout(dip2px(mContext, 350), WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(view);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        }else {
            dialog.show();
        }

    }

	/**
	 * Runs three checks in order: the storage path, a non-empty URL, and ".apk" in the last path
	 * segment. For example, a URL ending in "/game.apk?v=2" downloads, while one ending in
	 * "/download?id=3" opens in a browser. The file is named after the MD5 of the whole URL, so
	 * the same URL always maps to the same file name.
	 */
	private void startDown() {

		sdCard=Environment.getExternalStorageDirectory()+"";
		if(TextUtils.isEmpty(sdCard)){
			Log.d("Download Fail , SD Card Failed To Get");
			showUpdateFailText();
			Toast.makeText(mContext, "获取SD卡路径失败", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(updateUrl)){
			Log.d("Download Fail , Url is Null");
			Toast.makeText(mContext, "下载链接不存在", Toast.LENGTH_SHORT).show();
			return;
		}

		String[] split = updateUrl.split("/");
		if (!split[split.length -1].contains(".apk")){
			Log.d("Download Fail , Download FileName Does Not Contain .Apk");
			openBrowser(updateUrl);
			return;
		}
		appName = Cryptography.md5(updateUrl)+".apk";

		// mkdirs creates any missing parent directories and leaves an existing directory as it is.
		sdCard=sdCard+"/jaltano/download";
		File path = new File(sdCard);
		path.mkdirs();
		// The progress dialog cannot be cancelled, so it stays on screen until a success, failure
		// or exception message closes it.
		progressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在下载...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();

		// MainHandle is created on the thread that ran the click, so handleMessage runs on that
		// thread.
		DownLoaderManger.get(updateUrl, new MainHandle(), path.getAbsolutePath()+"/"+appName);


	}

	private void cancel(){
		DownLoaderManger.cancelGet();
	}

	/**
	 * Stops any running download, then removes the partly written file at the current sdCard path;
	 * the toast shows whether a file was there.
	 */
	private void delete() {
		DownLoaderManger.cancelGet();
		File file = new File(sdCard+"/"+appName);
		if (file.exists()) {
			Toast.makeText(mContext, "删除异常文件成功", Toast.LENGTH_SHORT).show();
			file.delete();
		} else {

			Toast.makeText(mContext, "删除失败 , 文件不存在", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends ACTION_VIEW through a chooser, so the user picks which browser opens the link.
	 */
	private void openBrowser(String url){
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		mContext.startActivity(Intent.createChooser(intent,"请选择浏览器"));
	}

	/**
	 * For apps targeting API 24 or later, the file is exposed through a FileProvider content URI
	 * with the authority "<packageName>.fileprovider"; older targets use a plain file URI. Any
	 * exception ends in a toast instead of a crash.
	 */
	private void install(String fileName) {
		Log.i("开始执行安装: " + fileName);
		try {
			File file = new File(fileName);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 兼容7.0
			if (mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
				Log.w("Android版本大于 N(7.0) ，开始使用 fileProvider 进行安装");
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				String packageName = ChannelManager.getInstance().getApkPackageName();
				Uri contentUri  = FileProvider.getUriForFile(mContext,
						packageName + ".fileprovider",
						file);
				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			}else {
				Log.w("正常进行安装");
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			}

			mContext.startActivity(intent);

		}catch (Exception e){
			e.printStackTrace();
			Toast.makeText(mContext,"打开安装包失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes only the progress dialog, not the notice; the null check covers calls made before any
	 * download has started.
	 */
	public void closeUpdateDialog(){
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * Offers to open updateUrl in a browser as a fallback; choosing no only dismisses this prompt.
	 */
	private void showUpdateFailText(){
		new AlertDialog.Builder(mContext, ProgressDialog.THEME_HOLO_LIGHT)
		.setTitle("下载异常")
		.setMessage("请问是否去浏览器打开下载链接 , 进行下载")
		.setPositiveButton("是", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Log.d("Download Link : "+updateUrl);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(updateUrl);
				intent.setData(content_url);
				mContext.startActivity(Intent.createChooser(intent,"请选择浏览器"));

			}
		})
		.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		}).show();
	}

	@SuppressLint("HandlerLeak")
	public class MainHandle extends Handler {
		@SuppressLint("SetTextI18n")
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==DownLoaderManger.progressNotificationId){
				// The maximum is reset to 100 on every progress message, so obj is read as a
				// percentage.
				progressDialog.setMax(100);
				progressDialog.setProgress((Integer) msg.obj);
			}

			if(msg.what==DownLoaderManger.successNotificationId){
				try {


					Log.d("Download Success , ApkPath : "+sdCard+"/"+appName);

					closeUpdateDialog();
					// A non-forced update reports to the callback and closes the notice before
					// installing. A forced update leaves the notice up, so the game stays blocked.
					if(new File(sdCard+"/"+appName).exists()){
						Toast.makeText(mContext, "下载完成", Toast.LENGTH_SHORT).show();
						if(isForce!=1){
							updateCallback.onFinished(0,null);
							closeDialog();
						}
						install(sdCard+"/"+appName);
					}else{
						Toast.makeText(mContext, "打开安装包异常", Toast.LENGTH_SHORT).show();
					}
				}catch (Exception e){
					Log.d("Download Success , Open Fail");
					e.printStackTrace();
					Toast.makeText(mContext, "打开安装包异常", Toast.LENGTH_SHORT).show();
					showUpdateFailText();
				}
			}

			if(msg.what==DownLoaderManger.downloadException){
				Log.d("Download Fail , Download Exception");
				String s = (String) msg.obj;
				Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
				// Only the exception path deletes the partial file; the plain failure path below
				// keeps it.
				delete();
				closeUpdateDialog();
				showUpdateFailText();
			}

			if(msg.what==DownLoaderManger.failureNotificationId){
				Log.d("Download Fail");
				closeUpdateDialog();
				String s = (String) msg.obj;

				Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
				showUpdateFailText();

			}
		}
	}

	public void closeDialog(){
	    if(dialog!=null&&dialog.isShowing()){
	       dialog.dismiss();
        }
    }

	/**
	 * Rounds to the nearest pixel; at density 2.75, 350dp gives 962.5 + 0.5 = 963.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale =context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}
