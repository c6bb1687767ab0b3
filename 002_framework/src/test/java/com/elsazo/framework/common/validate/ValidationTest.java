/*
 * Drives Validation over a Form whose fields carry CheckField rules: not-empty and not-null,
 * regex, expression, numeric bounds and length forms. exec reports the first failure, execAll all
 * of them, and assertSuccess, notNull and error raise ValidationException. The tests change one
 * field at a time from a passing default and compare the failing messages.
 */
package com.elsazo.framework.common.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsazo.framework.common.message.ErrorCode;
import com.elsazo.framework.common.validate.annotation.CheckField;
import com.elsazo.framework.common.validate.annotation.CheckFields;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ValidationTest {

    /**
     * With its default values the form passes every rule, so each test breaks only the fields it
     * names.
     */
    public static class Form {
        @CheckField(message = "name", notEmpty = true, notNull = true)
        public String name = "tom";
        @CheckField(message = "code", regex = "^[A-Z]{3}$")
        public String code = "ABC";
        @CheckField(message = "adult", expression = "age >= 18", notNull = true)
        public Integer age = 20;
        /**
         * CheckFields stacks several rules on one field, and each reports its own message.
         */
        @CheckFields(checkFields = {@CheckField(message = "lt", lt = "10"), @CheckField(message = "gt", gt = "0")})
        public Double score = 5.0;
        @CheckFields(checkFields = {@CheckField(message = "le", le = "10"), @CheckField(message = "ge", ge = "1")})
        public Integer level = 10;
        /**
         * The same limits written four ways: a lone "3" is a maximum, while "2~3", "2,3" and "2-3"
         * are ranges from 2 to 3.
         */
        @CheckFields(checkFields = {@CheckField(message = "max", length = "3"), @CheckField(message = "range", length = "2~3"),
                @CheckField(message = "comma", length = "2,3"), @CheckField(message = "dash", length = "2-3")})
        public String text = "ab";
        @CheckField(message = "tags", notEmpty = true)
        public List<String> tags = Collections.singletonList("t");
    }

    /**
     * Collects the message of each failed rule, in the order execAll reports them.
     */
    private static List<String> failures(Object form) {
        return Validation.execAll(form).getResults().stream().map(ValidationResult::getMsg).collect(Collectors.toList());
    }

    @Test
    void execReportsTheFirstFailureOrSuccess() {
        Form form = new Form();
        assertTrue(Validation.exec(form).isSuccess());
        form.code = "abc";
        form.score = 10.0;
        // exec stops at the first failure, so the broken code is reported and the score is not.
        ValidationResult first = Validation.exec(form);
        assertFalse(first.isSuccess());
        assertEquals("code", first.getFieldName());
        assertEquals(ValidationErrorType.REGEX_SCRIPT_DOES_NOT_MATCH, first.getErrorType());
        // execAll goes on past code: a score of 10.0 also fails lt = "10", because the bound is
        // exclusive.
        assertEquals(List.of("code", "lt"), failures(form));
        // assertSuccess throws, carrying the same first result that exec would return.
        ValidationException e = assertThrows(ValidationException.class, () -> Validation.assertSuccess(form));
        assertEquals("code", e.getResult().getMsg());
        // A null object is reported as a failure, not as an exception.
        assertFalse(Validation.exec(null).isSuccess());
    }

    @Test
    void rulesAndTheirBounds() {
        Form form = new Form();
        // A blank string counts as empty for notEmpty.
        form.name = " ";
        form.tags = Collections.emptyList();
        form.score = 0.0;
        form.level = 11;
        form.text = "abcd";
        // A score of 0 fails gt = "0" only, a level of 11 fails le = "10", and "abcd" is too long
        // for all four length rules.
        assertEquals(List.of("name", "tags", "gt", "le", "max", "range", "comma", "dash"), failures(form));
        // exec's first failure is the blank name, so its type is CAN_NOT_BE_EMPTY.
        assertEquals(ValidationErrorType.CAN_NOT_BE_EMPTY, Validation.exec(form).getErrorType());

        form = new Form();
        form.name = null;
        // A level of 0 fails ge = "1", and "a" is below each range's minimum of 2 but within the
        // maximum of 3.
        form.level = 0;
        form.text = "a";
        // notEmpty is checked before notNull; a lone number is only a maximum
        assertEquals(List.of("name", "ge", "range", "comma", "dash"), failures(form));
    }

    @Test
    void expressionRegexAndBasicChecksExcludeEachOther() {
        Form form = new Form();
        // an expression on a non-null value replaces the other checks
        form.age = 17;
        // With age 17 the only failure is the expression's message.
        assertEquals(List.of("adult"), failures(form));
        // a null value skips the expression and reaches notNull
        form.age = null;
        ValidationResult result = Validation.exec(form);
        assertEquals(ValidationErrorType.CAN_NOT_BE_NULL, result.getErrorType());
        // a regex applies only to Strings; a null value passes
        form = new Form();
        form.code = null;
        // A null code skips the regex, and since the rule has no notNull the form passes.
        assertTrue(Validation.exec(form).isSuccess());
    }

    @Test
    void errorsAndGuards() {
        assertTrue(Validation.notNull("x", "missing"));
        // An empty string fails notNull, which throws with the given message instead of returning
        // false.
        assertEquals("missing", assertThrows(ValidationException.class, () -> Validation.notNull("", "missing")).getMessage());
        // error wraps a plain message in a ValidationException whose result carries that message.
        assertEquals("bad", Validation.error("bad").getResult().getMsg());
        // An ErrorCode's code, key and message are copied into a result marked as failed.
        ValidationResult coded = Validation.error(new ErrorCode() {
            public int getCode() {
                return 4001;
            }

            public String getKey() {
                return "user.missing";
            }

            public String getMsg() {
                return "no user";
            }
        }).getResult();
        assertEquals(4001, coded.getCode());
        assertEquals("user.missing", coded.getKey());
        assertEquals("no user", coded.getMsg());
        assertFalse(coded.isSuccess());
    }
}
