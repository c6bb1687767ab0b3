/*
 * Unchecked exception with no message or cause, so its type alone carries the meaning.
 */
package com.elsazo.framework.common.exception;

/**
 * 认证失败异常
 *
 */
public class LoginTimeOutException extends RuntimeException{

    public LoginTimeOutException() {
    }
}
