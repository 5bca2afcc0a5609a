// Stand-in for the platform's form view: an entity's form opened with its registered plug-ins over a new data model.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;

public class FormView {

	private final DataModel model;

	private final List<AbstractBasePlugIn> plugIns = new ArrayList<>();

	private final Set<String> clickKeys = new HashSet<>();

	private FormShowParameter shownForm;

	private FormView(DataModel model) {
		this.model = model;
	}

	public static FormView open(String entityNumber) throws ReflectiveOperationException {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		FormView view = new FormView(new DataModel(new DynamicObject(type)));
		for (String plugInClass : type.getFormPlugIns()) {
			AbstractBasePlugIn plugIn = (AbstractBasePlugIn) Class.forName(plugInClass).newInstance();
			plugIn.setView(view);
			view.plugIns.add(plugIn);
			plugIn.registerListener(new EventObject(view));
		}
		return view;
	}

	public DataModel getModel() {
		return model;
	}

	public void addClickListeners(String... keys) {
		for (String key : keys) {
			clickKeys.add(key);
		}
	}

	/**
	 * A click on a control reaches the plug-ins only when one registered it.
	 */
	public void click(String controlKey) {
		if (clickKeys.contains(controlKey)) {
			for (AbstractBasePlugIn plugIn : plugIns) {
				plugIn.click(new EventObject(new Control(controlKey)));
			}
		}
	}

	public void showForm(FormShowParameter parameter) {
		shownForm = parameter;
	}

	public FormShowParameter getShownForm() {
		return shownForm;
	}

	/**
	 * Closes the shown form with a value and hands it to the close callback.
	 */
	public void closeShownForm(Object returnData) {
		CloseCallBack callBack = shownForm.getCloseCallBack();
		shownForm = null;
		if (callBack != null) {
			callBack.getPlugIn().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
		}
	}

}
