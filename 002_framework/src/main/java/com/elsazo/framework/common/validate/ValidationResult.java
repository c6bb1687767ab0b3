/*
 * A new result is a failure until success is set to true. code and key can only be set through the
 * four-argument constructor, while fieldName and errorType are filled in afterwards by setters.
 * ValidationResults.first treats any result whose success is false as a failure.
 */
package com.elsazo.framework.common.validate;

/**
 * One check's outcome; a failure carries the message, and the field and rule that failed.
 */
public class ValidationResult {
	private boolean success;
	private String msg;
	private int code;
	private String key;
	private String fieldName;
	private ValidationErrorType errorType;

	public ValidationResult() {
	}

	public ValidationResult(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public ValidationResult(boolean success, String msg, int code, String key) {
		this(success, msg);
		this.code = code;
		this.key = key;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getKey() {
		return key;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public ValidationErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ValidationErrorType errorType) {
		this.errorType = errorType;
	}
}
