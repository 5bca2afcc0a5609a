// Stand-in for the platform class kd.bos.form.FormShowParameter: what form to show, and how.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

	private String formId;

	private final Map<String, Object> customParams = new HashMap<>();

	private CloseCallBack closeCallBack;

	private final OpenStyle openStyle = new OpenStyle();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

}
