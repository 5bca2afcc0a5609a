// Stand-in for the platform class kd.bos.form.CloseCallBack: who is told when a shown form closes, and under which action id.
package kd.bos.form;

import kd.bos.base.AbstractBasePlugIn;

public class CloseCallBack {

	private final AbstractBasePlugIn plugIn;

	private final String actionId;

	public CloseCallBack(AbstractBasePlugIn plugIn, String actionId) {
		this.plugIn = plugIn;
		this.actionId = actionId;
	}

	public AbstractBasePlugIn getPlugIn() {
		return plugIn;
	}

	public String getActionId() {
		return actionId;
	}

}
