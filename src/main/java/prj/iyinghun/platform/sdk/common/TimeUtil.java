/*
 * Produces the current time as Unix seconds or as formatted text, mostly in the GMT+8 zone, and
 * tests whether a yyyy-MM-dd string names today. No method keeps state between calls.
 */
package prj.iyinghun.platform.sdk.common;

import android.annotation.SuppressLint;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间管理类
 *
 */
public class TimeUtil {

	/**
	 * Integer division drops the milliseconds, so 1500 ms gives 1 second; the catch path returns a
	 * fixed fallback number instead.
	 */
	public static long unixTime() {
		try {
			return System.currentTimeMillis() / 1000;
		} catch (Exception exp) {
			exp.printStackTrace();
			Log.e("TimeUtil unixTime, " + exp.getMessage());			
		}
		return 19970701;
	}

	/**
	 * String form of unixTime, with the same fixed fallback as text.
	 */
	public static String unixTimeString() {
		try {
			return String.valueOf(System.currentTimeMillis() / 1000);
		} catch (Exception exp) {
			exp.printStackTrace();
			Log.e("TimeUtil unixTime, " + exp.getMessage());			
		}
		return "19970701";
	}

	/**
	 * 获取当前时间
	 */
	public static String now() {
		Time now = new Time("GMT+8");
		now.setToNow();
		return now.format("%Y-%m-%d-%H-%M-%S");
	}
	
	/**
	 * Uses the device's default zone rather than GMT+8 and no separators, giving fourteen digits
	 * from year to second.
	 */
	public static String now1() {
		Time now = new Time();
		now.set(System.currentTimeMillis());
		return now.format("%Y%m%d%H%M%S");
	}
	
	public static String nowYYDDMM() {
		Time now = new Time("GMT+8");
		now.setToNow();
		return now.format("%Y-%m-%d %H:%M:%S");
	}
	
	/**
	 * 获取当前时间, 精确到分
	 */
	public static String nowMinute() {
		Time now = new Time("GMT+8");
		now.setToNow();
		return now.format("%Y-%m-%d-%H-%M");
	}	

	/**
	 * 获取当前时间, 精确到小时
	 */
	public static String nowHour() {
		Time now = new Time("GMT+8");
		now.setToNow();
		return now.format("%Y-%m-%d-%H");
	}

	/**
	 * 获取当前时间, 精确到天
	 */
	public static String nowDay() {
		Time now = new Time("GMT+8");
		now.setToNow();
		return now.format("%Y-%m-%d");
	}
	
	/**
	 * 判断是否是今天
	 */
	public static boolean isToday(String time){
	    try{
	    	Calendar pre = Calendar.getInstance();
	    	pre.setTime(new Date(System.currentTimeMillis()));
	
	        Calendar predate = Calendar.getInstance();
	        predate.setTime(getDateFormat().parse(time));
	
	        return (predate.get(Calendar.YEAR) == pre.get(Calendar.YEAR) &&
	            predate.get(Calendar.DAY_OF_YEAR) - pre.get(Calendar.DAY_OF_YEAR) == 0);
	
	    }catch (Exception e){
	    }
	    return false;
	}
	
	public static SimpleDateFormat getDateFormat()
	{
	    // A new ThreadLocal is made on every call, so the check below always finds it empty and a
	    // new China-locale formatter is returned.
	    ThreadLocal<SimpleDateFormat> df = new ThreadLocal<SimpleDateFormat>();
	    if(df.get() == null){
	        df.set(new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA));
	    }
	    return df.get();

	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getRegNameNow() {
		try {
			// Default zone, twelve digits from two-digit year to second; any exception gives an
			// empty string.
			SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
			return df.format(System.currentTimeMillis());
		} catch (Exception exp) {
			return "";
		}
	}
}
