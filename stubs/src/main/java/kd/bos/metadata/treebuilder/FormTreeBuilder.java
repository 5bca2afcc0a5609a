// Stand-in for the platform class kd.bos.metadata.treebuilder.FormTreeBuilder: builds an entity's field tree.
package kd.bos.metadata.treebuilder;

import java.util.Collections;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

	/**
	 * The root (the entity) holds the header node first (the pk first when asked, then the header
	 * fields), then one node per entry with its fields. A node's id is the field's key.
	 */
	public static TreeNode buildDynamicPropertyTree(MainEntityType mainType, PropTreeBuildOption option) {
		String entityName = mainType.getDisplayName().getLocaleValue();
		TreeNode root = new TreeNode(mainType.getName(), entityName);
		TreeNode head = new TreeNode("head", entityName);
		for (IDataEntityProperty prop : mainType.getProperties()) {
			if (!(prop instanceof EntryProp) && (option.isIncludePKField() || !"id".equals(prop.getName()))) {
				head.addChildren(Collections.singletonList(fieldNode(prop)));
			}
		}
		root.addChildren(Collections.singletonList(head));
		for (EntryType entryType : mainType.getAllEntities().values()) {
			TreeNode entryNode = new TreeNode(entryType.getName(), entryType.getName());
			for (IDataEntityProperty prop : entryType.getFields().values()) {
				entryNode.addChildren(Collections.singletonList(fieldNode(prop)));
			}
			root.addChildren(Collections.singletonList(entryNode));
		}
		return root;
	}

	private static TreeNode fieldNode(IDataEntityProperty prop) {
		return new TreeNode(prop.getName(), prop.getDisplayName().getLocaleValue());
	}

}
