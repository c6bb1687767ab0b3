/*
 * Contract for objects whose Integer status can be read and set.
 */
package com.elsazo.framework.core.orm.po;

public interface Status {

    Integer getStatus();

    void setStatus(Integer status);
}
