// Stand-in for the platform class kd.bos.servicehelper.DBServiceHelper: ids unique within this process.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

	private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

	public static long[] genLongIds(String tableName, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = NEXT_ID.incrementAndGet();
		}
		return ids;
	}

}
