/*
 * Keeps, per app ID, the first recorded game start time in one JSON file on external storage. The
 * file holds an object keyed by app ID whose values are JSON text like {startGameTime: seconds}.
 * getStartGameTime reads through getSdCardData and, when the app has no entry, records the current
 * time through savaSdCardData, which rereads and merges before rewriting the whole file.
 */
package prj.iyinghun.platform.sdk.data;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.Cryptography;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.common.TimeUtil;
import prj.iyinghun.platform.sdk.manager.ChannelManager;

/** 管理SD卡上的 : 游戏开始时间数据文件
 *
 */
public class StartGameTimeModel {
	
	private static final StartGameTimeModel instance = new StartGameTimeModel();
	public static StartGameTimeModel getInstance(){
		return instance;
	}
	
	public static final String START_GAME_TIME = "startGameTime";
	
	public String getStartGameTime() {
		// Current Unix seconds serve both as the value stored on first run and as the result if
		// anything below throws.
		String startGameTime = TimeUtil.unixTimeString();
		try {
			JSONObject sdCardData = getSdCardData();
			if (sdCardData == null || !sdCardData.has(ChannelManager.getInstance().getAppID())) {
				JSONObject jsonData = new JSONObject();
				jsonData.put(START_GAME_TIME, startGameTime);
				savaSdCardData(jsonData);
				Log.d("[SD Card] : Current Time : " + startGameTime);
			} else {
				// The entry is stored as a string, so it is parsed a second time; if the inner key
				// is missing, optString returns an empty result.
				JSONObject appEntry = new JSONObject(sdCardData.optString(ChannelManager.getInstance().getAppID(), ""));
				startGameTime = appEntry.optString(START_GAME_TIME);
				Log.d("[SD Card] : SD Card Data Time : " + startGameTime);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return startGameTime;
	}
	
	public JSONObject getSdCardData() {
		try {
			Log.d("[SD Card] : start Get " + START_GAME_TIME + " Data");
			StringBuilder builder = new StringBuilder();
			String path = Environment.getExternalStorageDirectory() + "/jaltano" + "/data";
			// The file name is derived from the type key by Cryptography.md5, under the same
			// directory that savaSdCardData writes to.
			File file = new File(path + "/" + Cryptography.md5(START_GAME_TIME));
			BufferedReader read = new BufferedReader(new FileReader(file));
			String line;
			while ((line = read.readLine()) != null) {
				builder.append(line);
			}
			read.close();
			Log.d("[SD Card] : get " + START_GAME_TIME + " Data Success");
			return new JSONObject(builder.toString());
		} catch (Exception exp) {
			exp.printStackTrace();
			Log.d("[SD Card] : get SD Card : " + START_GAME_TIME + " File Fail , Data Exception");
		}
		// A missing file or invalid JSON returns null, which callers treat as no data yet.
		return null;
	}
	
	public void savaSdCardData(JSONObject data) {
		try {
			Log.d("[SD Card] : start Sava " + START_GAME_TIME + " Data");
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// Rereading first keeps other app IDs' entries, so the new entry overwrites only
				// this app's key.
				JSONObject jsonData = getSdCardData();
				if (jsonData == null) {
					jsonData = new JSONObject();
				}
				jsonData.put(ChannelManager.getInstance().getAppID(), data.toString());
				String path = Environment.getExternalStorageDirectory() + "/jaltano" + "/data";
				File dataFile = new File(path);
				if (!dataFile.exists()) {
					dataFile.mkdirs();
				}
				FileWriter fileWriter = new FileWriter(dataFile + "/" + Cryptography.md5(START_GAME_TIME));
				fileWriter.flush();
				fileWriter.write(jsonData.toString());
				fileWriter.close();
				Log.d("[SD Card] : " + START_GAME_TIME + " Data Sava SD Card Success");
			} else {
				Log.d("[SD Card] : No Permission Read SD Card , " + START_GAME_TIME + " Sava Data Fail");
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			Log.d("[SD Card] : Sava SD Card Fail , Data Exception");
		}		
	}
	
	
	
}
