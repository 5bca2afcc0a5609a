// Stand-in for the platform class kd.bos.metadata.treebuilder.PropTreeBuildOption: what a field tree holds.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

	private boolean includePKField;

	public boolean isIncludePKField() {
		return includePKField;
	}

	public void setIncludePKField(boolean includePKField) {
		this.includePKField = includePKField;
	}

	/**
	 * Every field of the metadata files is a physical one, so this changes nothing here.
	 */
	public void setOnlyPhysicsField(boolean onlyPhysicsField) {
	}

}
