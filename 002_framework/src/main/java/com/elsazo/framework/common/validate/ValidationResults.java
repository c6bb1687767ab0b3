package com.elsazo.framework.common.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * The failures that Validation.exec found, in the order it found them.
 */
public class ValidationResults {
	private List<ValidationResult> results = new ArrayList<>();

	public void add(ValidationResult result) {
		results.add(result);
	}

	public List<ValidationResult> getResults() {
		return results;
	}

	/**
	 * The first failure, or a successful result when there is none.
	 */
	public ValidationResult first() {
		for (ValidationResult result : results) {
			if (!result.isSuccess()) {
				return result;
			}
		}
		return new ValidationResult(true, null);
	}
}
