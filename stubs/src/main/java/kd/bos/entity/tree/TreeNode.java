// Stand-in for the platform class kd.bos.entity.tree.TreeNode: a node of a field tree, serialised to JSON by its getters.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

	private final String id;

	private final String text;

	private List<TreeNode> children;

	public TreeNode(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChildren(List<TreeNode> nodes) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.addAll(nodes);
	}

}
