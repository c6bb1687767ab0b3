/*
 * Validates an object's fields against rules declared with CheckField and CheckFields, and reports
 * failures as ValidationResult values or a thrown ValidationException. exec(t, firstError) finds
 * the annotated fields through AnnotationTools, runs checkField for each rule and gathers the
 * failures. exec, execAll and assertSuccess are thin entry points over it. Spring expressions in
 * rules are evaluated by checkExpression through one shared parser.
 */
package com.elsazo.framework.common.validate;

import com.elsazo.framework.common.message.ErrorCode;
import com.elsazo.framework.common.tools.AnnotationTools;
import com.elsazo.framework.common.tools.ObjectTools;
import com.elsazo.framework.common.tools.ReflectTools;
import com.elsazo.framework.common.tools.StringTools;
import com.elsazo.framework.common.validate.annotation.CheckField;
import com.elsazo.framework.common.validate.annotation.CheckFields;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;

import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class Validation {
	/**
	 * Shared by every checkExpression call; each call still parses its expression string again.
	 */
	private static ExpressionParser parser = new SpelExpressionParser();

	/**
	 * Builds the exception without throwing it, so callers write throw error(msg), as notNull
	 * does.
	 */
	public static ValidationException error(String msg) {
		return new ValidationException(new ValidationResult(false, msg));
	}

	public static ValidationException error(ErrorCode errorCode) {
		return new ValidationException(
				new ValidationResult(false, errorCode.getMsg(), errorCode.getCode(), errorCode.getKey()));
	}

	/**
	 * 校验对象不为空,为空时抛出校验异常
	 * @param obj
	 * @param msg
	 * @return
	 */
	public static boolean notNull(Object obj, String msg) {
		// Either returns true or throws, so a caller never sees false.
		if (ObjectTools.isBlank(obj)) {
			throw error(msg);
		} else {
			return true;
		}
	}

	/**
	 * Runs exec, which keeps the first failure, and throws that result when it failed.
	 */
	public static <T> ValidationResult assertSuccess(T t) {
		ValidationResult exec = exec(t);
		if (exec.isSuccess()) {
			return exec;
		} else {
			throw new ValidationException(exec);
		}
	}

	/**
	 * 校验单个属性
	 * @param t 对象
	 * @return 验证结果
	 */
	private static <T> ValidationResult checkField(T t, Map.Entry<Field, Annotation> fieldEntry, CheckField annotation)
			throws IllegalAccessException {
		// Success starts false and is set true only at the end, so every early return below
		// reports a failure for this field.
		ValidationResult result = new ValidationResult();
		Field field = fieldEntry.getKey();
		result.setFieldName(field.getName());
		result.setSuccess(false);

		// 获取对象属性值
		Object value = ReflectTools.getValue(field, t);

		// 规则校验优先级
		// (最高)表达式 > 正则表达式 > JSR303常用校验 (最低)
		String script = annotation.expression();
		// 表达式优先级最高
		if (StringTools.isNotBlank(script) && value != null) {
			// The three branches are exclusive: a set expression on a non-null value replaces the
			// regex, null, numeric and length checks even when it passes, and it is evaluated
			// against the whole object rather than the field value.
			boolean flag = checkExpression(script, t);
			if (!flag) {
				result.setMsg(annotation.message());
				result.setErrorType(ValidationErrorType.SCRIPT_DOES_NOT_MATCH);
				return result;
			}
		} else if (StringTools.isNotBlank(annotation.regex()) && value instanceof String) {
			// Reached only when the value is a String; a non-String value with a regex falls
			// through to the last branch.
			boolean flag = StringTools.regexMatch(value.toString(), annotation.regex());
			if (!flag) {
				result.setMsg(annotation.message());
				result.setErrorType(ValidationErrorType.REGEX_SCRIPT_DOES_NOT_MATCH);
				return result;
			}
		} else {
			// JSR303常用校验
			if (annotation.notEmpty() && ObjectTools.isBlank(value)) {
				result.setMsg(annotation.message());
				result.setErrorType(ValidationErrorType.CAN_NOT_BE_EMPTY);
				return result;
			}
			if (annotation.notNull() && value == null) {
				result.setMsg(annotation.message());
				result.setErrorType(ValidationErrorType.CAN_NOT_BE_NULL);
				return result;
			}
			// A non-numeric bound makes Double.valueOf throw, which exec turns into an
			// expression-error result.
			if (value instanceof Number) {
				Number num = (Number) value;
				if (StringTools.isNotBlank(annotation.lt())) {
					Double target = Double.valueOf(annotation.lt());
					// lt is strict: with lt = "10", a value of 10 gives 10 <= 10 and fails.
					if (target <= num.doubleValue()) {
						result.setMsg(annotation.message());
						result.setErrorType(ValidationErrorType.LT);
						return result;
					}
				}
				if (StringTools.isNotBlank(annotation.gt())) {
					Double target = Double.valueOf(annotation.gt());
					if (target >= num.doubleValue()) {
						result.setMsg(annotation.message());
						result.setErrorType(ValidationErrorType.GT);
						return result;
					}
				}
				if (StringTools.isNotBlank(annotation.le())) {
					Double target = Double.valueOf(annotation.le());
					// le includes its bound: le = "100" accepts 100 and rejects 100.5.
					if (target < num.doubleValue()) {
						result.setMsg(annotation.message());
						result.setErrorType(ValidationErrorType.LTE);
						return result;
					}
				}
				if (StringTools.isNotBlank(annotation.ge())) {
					Double target = Double.valueOf(annotation.ge());
					if (target > num.doubleValue()) {
						result.setMsg(annotation.message());
						result.setErrorType(ValidationErrorType.GTE);
						return result;
					}
				}
			}
			if (StringTools.isNotBlank(annotation.length()) && value instanceof String) {
				String target = annotation.length();
				// A plain number is only a maximum: length = "12" rejects a 13-character string
				// and accepts an empty one.
				if (!target.contains("~") && !target.contains(",") && !target.contains("-")) {
					Integer max = Integer.valueOf(target);
					if (value.toString().length() > max) {
						result.setMsg(annotation.message());
						result.setErrorType(ValidationErrorType.LENGTH);
						return result;
					}
				} else {
					// Any of ~ , - separates an inclusive range: "1~12" gives min 1 and max 12, so
					// lengths 0 and 13 fail.
					String[] tar = target.split("~|,|-");
					Integer min = Integer.valueOf(tar[0]);
					Integer max = Integer.valueOf(tar[1]);
					if (value.toString().length() < min || value.toString().length() > max) {
						result.setMsg(annotation.message());
						result.setErrorType(ValidationErrorType.LENGTH);
						return result;
					}
				}
			}
		}
		result.setSuccess(true);
		return result;
	}

	/**
	 * 执行校验
	 * @param t 对象
	 * @return 第一个验证结果
	 */
	public static <T> ValidationResult exec(T t) {
		// Keeps only the first entry of the results collected in firstError mode.
		return exec(t, true).first();
	}

	/**
	 * 执行校验
	 * @param t 对象
	 * @return 验证结果数组
	 */
	public static <T> ValidationResults execAll(T t) {
		return exec(t, false);
	}

	/**
	 * 执行校验
	 * @param t 对象
	 * @param firstError 是否返回第一个错误
	 * @return 验证结果数组
	 */
	public static <T> ValidationResults exec(T t, boolean firstError) {
		ValidationResults result = new ValidationResults();
		// A null object yields one failure rather than an exception.
		if (t == null) {
			result.add(new ValidationResult(false, "待检查对象为null"));
			return result;
		}

		try {
			// 扫描属性级别CheckField注解
			Map<Field, Annotation> checkFieldMap = AnnotationTools.findAllFieldAnnotation(t.getClass(),
					CheckField.class);
			for (Map.Entry<Field, Annotation> fieldEntry : checkFieldMap.entrySet()) {
				CheckField checkField = (CheckField) fieldEntry.getValue();
				ValidationResult item = checkField(t, fieldEntry, checkField);
				if (!item.isSuccess()) {
					result.add(item);
					// With firstError set, the remaining CheckField entries are skipped once one
					// fails.
					if (firstError) {
						break;
					}
				}
			}

			// 扫描属性级别CheckFields注解
			Map<Field, Annotation> checkFieldsMap = AnnotationTools.findAllFieldAnnotation(t.getClass(),
					CheckFields.class);
			for (Map.Entry<Field, Annotation> fieldEntry : checkFieldsMap.entrySet()) {
				CheckFields annotation = (CheckFields) fieldEntry.getValue();
				CheckField[] checkFields = annotation.checkFields();
				for (CheckField checkField : checkFields) {
					ValidationResult item = checkField(t, fieldEntry, checkField);
					if (!item.isSuccess()) {
						result.add(item);
						// Skips this field's remaining rules once one fails.
						if (firstError) {
							break;
						}
					}
				}
			}
		} catch (IllegalAccessException e) {
			// Any exception ends the scan; failures gathered so far are kept and one result
			// describing the exception is added.
			result.add(new ValidationResult(false, "读取对象属性异常：" + e.getMessage()));
		} catch (Exception e) {
			result.add(new ValidationResult(false, "验证表达式异常：" + e.getMessage()));
		}
		return result;
	}

	/**
	 * 解析表达式校验
	 * @param expression 表达式
	 * @param t 待检查对象
	 * @return true校验成功 false校验失败
	 */
	public static <T> boolean checkExpression(String expression, T t) {
		// The object is the root, so a bare property name in the expression reads its field.
		StandardEvaluationContext context = new StandardEvaluationContext(t);
		Expression result = parser.parseExpression(expression);
		Object eval = result.getValue(context);
		// Results that are neither Boolean nor String, null included, count as a pass.
		boolean flag = true;
		if (eval instanceof Boolean) {
			flag = (Boolean) eval;
		} else if (eval instanceof String) {
			// A String passes unless blank or equal to false in any case: "FALSE" fails, "no"
			// passes.
			flag = StringTools.isNotBlank((String) eval) && !((String) eval).equalsIgnoreCase("false");
		}
		return flag;
	}

}
