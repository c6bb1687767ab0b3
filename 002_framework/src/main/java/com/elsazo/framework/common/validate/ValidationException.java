/*
 * Unchecked exception that carries a ValidationResult. Its message is the result's msg, so the
 * result must not be null.
 */
package com.elsazo.framework.common.validate;

/**
 * 校验异常
 */
public class ValidationException extends RuntimeException {

	private final ValidationResult result;

	public ValidationException(ValidationResult result) {
		super(result.getMsg());
		this.result = result;
	}

	public ValidationResult getResult() {
		return result;
	}
}
