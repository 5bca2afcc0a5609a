// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a data object held in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Values by key. With a type, only its properties are accepted, values are converted to the
 * property's type, an unset property reads as its empty value and a dotted key walks through base
 * data. Without a type (query rows) any key is accepted as it is.
 */
public class DynamicObject {

	private final DynamicObjectType type;

	final Map<String, Object> values = new HashMap<>();

	public DynamicObject() {
		this(null);
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object get(String key) {
		if (type == null) {
			return values.get(key);
		}
		DynamicProperty prop = type.getProperty(key);
		if (prop == null) {
			int dot = key.indexOf('.');
			if (dot > 0 && type.getProperty(key.substring(0, dot)) instanceof BasedataProp) {
				DynamicObject ref = (DynamicObject) get(key.substring(0, dot));
				return ref == null ? null : ref.get(key.substring(dot + 1));
			}
			throw unknown(key);
		}
		Object value = values.get(key);
		if (value == null) {
			value = prop.getEmptyValue();
			if (prop instanceof EntryProp) {
				values.put(key, value);
			}
		}
		return value;
	}

	public void set(String key, Object value) {
		if (type == null) {
			values.put(key, value);
			return;
		}
		DynamicProperty prop = type.getProperty(key);
		if (prop == null) {
			throw unknown(key);
		}
		values.put(key, prop.convert(value));
	}

	private IllegalArgumentException unknown(String key) {
		return new IllegalArgumentException("Property '" + key + "' does not exist on entity '" + type.getName() + "'");
	}

	public Object getPkValue() {
		return get("id");
	}

	public long getLong(String key) {
		Object value = get(key);
		if (value == null) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public int getInt(String key) {
		Object value = get(key);
		if (value == null) {
			return 0;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}

	public BigDecimal getBigDecimal(String key) {
		Object value = get(key);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString());
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) get(key);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return (DynamicObjectCollection) get(key);
	}

	public LocaleString getLocaleString(String key) {
		return new LocaleString(getString(key));
	}

}
