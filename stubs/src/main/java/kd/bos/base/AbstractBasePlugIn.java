// Stand-in for the platform class kd.bos.base.AbstractBasePlugIn: the events a form plug-in of base data receives.
package kd.bos.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractBasePlugIn {

	private FormView view;

	public void setView(FormView view) {
		this.view = view;
	}

	public FormView getView() {
		return view;
	}

	public DataModel getModel() {
		return view.getModel();
	}

	public void registerListener(EventObject e) {
	}

	public void addClickListeners(String... keys) {
		view.addClickListeners(keys);
	}

	public void click(EventObject evt) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

}
