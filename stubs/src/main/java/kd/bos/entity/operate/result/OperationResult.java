// Stand-in for the platform class kd.bos.entity.operate.result.OperationResult: whether an operation went through, and its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private boolean success = true;

	private final List<String> messages = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<String> getMessages() {
		return messages;
	}

}
