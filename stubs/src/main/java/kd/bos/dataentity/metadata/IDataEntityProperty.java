// Stand-in for the platform interface kd.bos.dataentity.metadata.IDataEntityProperty: a property of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	LocaleString getDisplayName();

}
