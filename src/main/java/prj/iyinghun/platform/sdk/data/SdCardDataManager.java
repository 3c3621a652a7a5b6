/*
 * Routes reads and writes of external-storage data by a type key to the model that owns that data;
 * only the START_GAME_TIME type is handled.
 */
package prj.iyinghun.platform.sdk.data;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.Log;

/** 按类型读写SD卡上的数据
 *
 */
public class SdCardDataManager {
	
	private static final SdCardDataManager instance = new SdCardDataManager();
	public static SdCardDataManager getInstance(){
		return instance;
	}

	public JSONObject getSdCardData(String type) {
		Log.d("[SD Card] : getSdCardData Type : " + type);
		switch (type) {
		case StartGameTimeModel.START_GAME_TIME:
			return StartGameTimeModel.getInstance().getSdCardData();

		default:
			break;
		}
		// Unknown types return null; a null type throws NullPointerException at the switch.
		return null;
	}

	public void savaSdCardData(String type, JSONObject data) {
		Log.d("[SD Card] : savaSdCardData Type : " + type);
		switch (type) {
		case StartGameTimeModel.START_GAME_TIME:
			StartGameTimeModel.getInstance().savaSdCardData(data);
			break;

		// Writes for any other type are dropped without notice.
		default:
			break;
		}
	}
	
}
