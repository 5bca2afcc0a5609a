// Stand-in for the platform class kd.bos.entity.validate.AbstractValidator: checks the bills of an operation and keeps its messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities;

	private final List<String> messages = new ArrayList<>();

	private boolean hasError;

	public abstract void validate();

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		messages.add(message);
		hasError = hasError || level == ErrorLevel.Error;
	}

	public List<String> getMessages() {
		return messages;
	}

	public boolean hasError() {
		return hasError;
	}

}
