package ralrebex.com.common.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceType {

	/**
	 * Checks if the current device is a tablet or a phone
	 * @param context The context to check the configuration in
	 * @return Whether this is a tablet or not
	 */
	public static boolean isTablet(Context context) {
		// Only the size bits of screenLayout are compared.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		// LARGE or XLARGE counts as a tablet. SMALL, NORMAL and UNDEFINED count as a phone.
		return (xlarge || large);
	}

}
