// Stand-in for the platform class kd.bos.orm.query.QFilter: a filter with "=" and "in", evaluated in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Base data compares by its pk, a boolean as 1/0, numbers by value.
 */
public class QFilter {

	private final String property;

	private final String cp;

	private final Object value;

	private final List<QFilter> andFilters = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		andFilters.add(filter);
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public boolean match(DynamicObject obj) {
		Object actual = normalize(obj.get(property));
		boolean matched;
		if ("=".equals(cp)) {
			matched = actual != null && actual.equals(normalize(value));
		} else if ("in".equals(cp)) {
			Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
			matched = false;
			for (Object one : values) {
				matched = matched || (actual != null && actual.equals(normalize(one)));
			}
		} else {
			// This stub evaluates only "=" and "in" and throws on any other operator, unlike the
			// platform's QFilter, which also takes operators such as ">" and "like".
			throw new UnsupportedOperationException("QFilter operator " + cp);
		}
		for (QFilter filter : andFilters) {
			matched = matched && filter.match(obj);
		}
		return matched;
	}

	private static Object normalize(Object value) {
		if (value instanceof DynamicObject) {
			return normalize(((DynamicObject) value).getPkValue());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
		}
		return value == null ? null : value.toString();
	}

}
