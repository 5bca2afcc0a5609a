// Stand-in for the platform class kd.bos.dataentity.serialization.SerializationUtils: JSON through Jackson.
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class SerializationUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

}
