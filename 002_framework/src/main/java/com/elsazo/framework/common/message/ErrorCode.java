package com.elsazo.framework.common.message;

/**
 * 错误码
 *
 */
public interface ErrorCode {

    /**
     * 错误码 code
     * @return 错误码
     */
    int getCode();

    /**
     * 错误码 key
     * @return 错误码
     */
    default String getKey(){
        return null;
    }

    /**
     * 错误码 描述
     * @return 错误码描述
     */
    String getMsg();
}
