/*
 * Form plugin that lets the user pick a calculation base from the fields of
 * msbd_pricetax_expenses. A click on the calcbase control builds a property tree of that entity,
 * flattens it, serializes it to JSON and opens botp_selectfield modally. When that form closes,
 * the callback takes the chosen field key, checks it against the same entity's fields and writes
 * the key and its localized display name into calcbase and calcbasename.
 */
package kd.mpscmm.msbd.expense.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;

public class CalcTypePlugin extends AbstractBasePlugIn {
	private static final String FORMID_SELECTFIELD = "botp_selectfield";
	private static final String SOURCETREENODES = "treenodes";

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click never fires for the calcbase control.
		addClickListeners(new String[] { "calcbase" });
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key comparison ignores case, so any casing of calcbase opens the tree.
		if ("calcbase".equalsIgnoreCase(c.getKey()))
			showBillTree();
	}

	public void showBillTree() {
		MainEntityType mainType = MetadataServiceHelper
				.getDataEntityType("msbd_pricetax_expenses");
		PropTreeBuildOption option = new PropTreeBuildOption();
		// The primary key is included, and setOnlyPhysicsField(false) keeps non-physical fields in
		// the tree as well.
		option.setIncludePKField(true);
		option.setOnlyPhysicsField(false);
		TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType,
				option);
		arrangeTreeNode(treeNode);
		showSrcFieldForm(treeNode, "calcbase");
	}

	private void showSrcFieldForm(TreeNode billNode, String fieldKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_SELECTFIELD);

		String nodesJson = SerializationUtils.toJsonString(billNode);
		showParameter.getCustomParams().put(SOURCETREENODES, nodesJson);
		// The field key becomes the action id, which closedCallBack switches on to route the
		// returned value.
		showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	// Flattens the first child's leaf fields into the root and drops their sub-nodes
	private void arrangeTreeNode(TreeNode treeNode) {
		if ((treeNode.getChildren() == null)
				|| (treeNode.getChildren().size() <= 0))
			return;
		TreeNode parentNode = treeNode.getChildren().get(0);
		if ((parentNode == null) || (parentNode.getChildren() == null)
				|| (parentNode.getChildren().size() <= 0))
			return;
		// The first child of that first node is discarded before its remaining children are
		// lifted.
		parentNode.getChildren().remove(0);
		List<TreeNode> leafNodes = parentNode.getChildren();
		if (leafNodes == null)
			return;

		// Leaves stay in the list but lose any sub-nodes, so the picker shows a single level of
		// fields.
		for (int i = leafNodes.size() - 1; i >= 0; i--) {
			TreeNode leafNode = leafNodes.get(i);
			if ((leafNode.getChildren() != null)
					&& (leafNode.getChildren().size() > 0)) {
				leafNode.setChildren(null);
			}
		}
		// The first root child is removed and its remaining children are appended after the root's
		// other children, which keep their place ahead of the lifted fields.
		treeNode.getChildren().remove(0);
		treeNode.addChildren(leafNodes);
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		if ((StringUtils.isEmpty(actionId)) || (returnData == null))
			return;
		String returnDataStr;
		switch (actionId) {
		case "calcbase":
			if ((returnData instanceof String)) {
				returnDataStr = (String) returnData;
				if (StringUtils.isNotEmpty(returnDataStr)) {
					MainEntityType mainType = MetadataServiceHelper
							.getDataEntityType("msbd_pricetax_expenses");
					IDataEntityProperty prop = mainType
							.getAllFields().get(returnDataStr);
					// A key the entity does not know sets nothing, so both fields keep their
					// previous values.
					if (prop != null) {
						getModel().setValue("calcbase", returnDataStr);
						getModel().setValue("calcbasename",
								prop.getDisplayName().getLocaleValue());
					}
				}
			}
			break;
		default:
			break;
		}
	}
}
