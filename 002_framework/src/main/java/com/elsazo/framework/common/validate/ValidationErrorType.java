/*
 * Identifies which CheckField rule caused a field's validation to fail.
 */
package com.elsazo.framework.common.validate;

public enum ValidationErrorType {
	CAN_NOT_BE_NULL, 
	CAN_NOT_BE_EMPTY,
	SCRIPT_DOES_NOT_MATCH, 
	REGEX_SCRIPT_DOES_NOT_MATCH,
	LT,
	GT,
	LTE,
	GTE,
	LENGTH,
	OTHER
}
