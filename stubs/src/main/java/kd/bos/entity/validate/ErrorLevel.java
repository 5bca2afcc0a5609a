// Stand-in for the platform enum kd.bos.entity.validate.ErrorLevel: an error stops the operation.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error
}
