// Stand-in for the platform enum kd.bos.form.ShowType.
package kd.bos.form;

public enum ShowType {
	Modal
}
