/*
 * Gathers the app's fixed durations as int constants, all in milliseconds. The interface has no
 * methods, so classes read the values by qualified name or by implementing it.
 */
package ru.priveza;

public interface TimeConstants {

	public static final int MAP_ANIMATION_DURATION = 2000; // 2 sec
	public static final int WAIT_BEFORE_CONTACT_READ = 3000; // 3 sec
	public static final int ONLINE_CHECKIN_LIVE_TIME = 1800000; // 30 min
	public static final int WAKE_UP_SCREEN_DURATION = 5000; // 5 sec
	public static final int SUCCESS_MESSAGE_SEND_VIBRO_DURATION = 100; //0.1 sec
    public static final int HTTP_CONNECTION_TIMEOUT = 45000; // 45 sec
	public static final int UNVIEWED_CHECK_STEP_INTERVAL = 45000;  // 45 sec
	public static final int UNVIEWED_CHECK_TOTAL_DURATION = 120000;  // 2 min

	public static final int MILLIS_PER_SECOND = 1000;
	public static final int MILLIS_PER_MINUTE = 60000;
	public static final int MILLIS_PER_HOUR = 3600000;
	/**
	 * The largest value here, 86,400,000, still fits in an int; multiplying it by 25 or more would
	 * overflow, so longer spans need long arithmetic.
	 */
	public static final int MILLIS_PER_DAY = 86400000;

	/**
	 * Computed in int as 1000 * 60 * 30 = 1,800,000, the same value as ONLINE_CHECKIN_LIVE_TIME.
	 */
	public static final int REQUEST_LIVE_TIME = 1000 * 60 * 30; // 30 min
	public static final int POSITION_LIVE_TIME = 1000 * 60 * 15; // 15 min
	public static final int REG_CODE_LIVE_TIME = 180000; // 3 min
	
}
