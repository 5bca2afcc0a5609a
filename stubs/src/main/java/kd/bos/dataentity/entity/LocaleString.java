// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString: a text in the one locale used here.
package kd.bos.dataentity.entity;

public class LocaleString {

	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}

}
