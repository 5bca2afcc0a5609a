// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a reference to another entity's record.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId, String displayName) {
		super(name, baseEntityId, displayName);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	/**
	 * Resolved when first asked, so an entity may refer to itself.
	 */
	public DynamicObjectType getComplexType() {
		return EntityMetadataCache.getDataEntityType(baseEntityId);
	}

	@Override
	public Object getEmptyValue() {
		return null;
	}

	@Override
	public Object convert(Object value) {
		return (DynamicObject) value;
	}

}
