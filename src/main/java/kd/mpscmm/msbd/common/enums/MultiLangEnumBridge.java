/*
 * Holds the text, resource id and system type of one enum label and resolves the localized string
 * through ResManager on every loadKDString call, not at construction.
 */
package kd.mpscmm.msbd.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接类
 */
public class MultiLangEnumBridge {

	private String text;
	private String resourceId;
	private String systemType;

	public MultiLangEnumBridge(String text, String resourceId, String systemType) {
		this.text = text;
		this.resourceId = resourceId;
		this.systemType = systemType;
	}

	public String loadKDString() {
		return ResManager.loadKDString(this.text, this.resourceId, this.systemType);
	}

}
