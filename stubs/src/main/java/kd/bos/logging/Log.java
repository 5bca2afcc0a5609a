// Stand-in for the platform interface kd.bos.logging.Log: writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	public void info(String message) {
		logger.info(message);
	}

}
