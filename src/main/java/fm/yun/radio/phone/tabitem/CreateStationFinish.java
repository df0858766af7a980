package fm.yun.radio.phone.tabitem;

/**
 * A tab that asked the service to create a station gets the result here from MainActivityPhone
 * (MSG_CREATE_STATION_RESULT), while it is the resumed current tab.
 */
public interface CreateStationFinish {
	void createStationFinish(boolean result);
}
