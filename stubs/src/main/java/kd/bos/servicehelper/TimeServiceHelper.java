// Stand-in for the platform class kd.bos.servicehelper.TimeServiceHelper: this machine's clock.
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

public class TimeServiceHelper {

	public static Date today() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

}
