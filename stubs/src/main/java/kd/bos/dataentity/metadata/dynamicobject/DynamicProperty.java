// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a typed simple field.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field of type text, long, int, decimal, boolean or date.
 */
public class DynamicProperty implements IDataEntityProperty {

	private final String name;

	private final String type;

	private final LocaleString displayName;

	public DynamicProperty(String name, String type, String displayName) {
		this.name = name;
		this.type = type;
		this.displayName = new LocaleString(displayName == null ? name : displayName);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public Object getEmptyValue() {
		switch (type) {
		case "text":
			return "";
		case "long":
			return 0L;
		case "int":
			return 0;
		case "decimal":
			return BigDecimal.ZERO;
		case "boolean":
			return Boolean.FALSE;
		default:
			return null;
		}
	}

	public Object convert(Object value) {
		if (value == null || "date".equals(type)) {
			return value;
		}
		String text = value.toString();
		switch (type) {
		case "long":
			return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.parseLong(text);
		case "int":
			return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : Integer.parseInt(text);
		case "decimal":
			return value instanceof BigDecimal ? value : new BigDecimal(text.isEmpty() ? "0" : text);
		case "boolean":
			return value instanceof Boolean ? value : "true".equals(text) || "1".equals(text);
		default:
			return text;
		}
	}

}
