/*
 * Generic response envelope made of a status code, a message and a payload. The static factories
 * set code 200 for success. For failure they set 500 or a code the caller chooses. HttpTools
 * returns its results in this shape.
 */
package com.elsazo.framework.common.message;

/**
 * 消息体
 * @param <T> 数据
 */
public class Message<T> {

    /**
     * 成功状态码
     */
    public static final int SUCCESS = 200;
    /**
     * 失败状态码
     */
    public static final int FAIL = 500;

    /**
     * 状态码
     */
    private int code = SUCCESS;
    /**
     * 提示信息
     */
    private String msg;
    /**
     * 数据
     */
    private T data;

    /**
     * Leaves code at SUCCESS with msg and data null, which is exactly what success() returns.
     */
    public Message() {
    }

    public Message(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> Message<T> success() {
        return new Message<>();
    }

    public static <T> Message<T> success(String msg) {
        return new Message<>(SUCCESS, msg, null);
    }

    /**
     * Puts the argument in data, whereas success(String) puts it in msg; for a String payload call
     * this one.
     */
    public static <T> Message<T> successResult(T data) {
        return new Message<>(SUCCESS, null, data);
    }

    public static <T> Message<T> fail(String msg) {
        return fail(FAIL, msg);
    }

    /**
     * Any int is accepted as code, so a 404 or another status can be carried as is.
     */
    public static <T> Message<T> fail(int code, String msg) {
        return new Message<>(code, msg, null);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
