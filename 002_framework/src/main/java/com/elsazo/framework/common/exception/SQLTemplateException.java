/*
 * Unchecked exception that carries only an error message, passed straight to RuntimeException.
 */
package com.elsazo.framework.common.exception;

/**
 * SQL模板异常
 *
 */
public class SQLTemplateException extends RuntimeException {

    public SQLTemplateException(String errorMessage){
        super(errorMessage);
    }
}
