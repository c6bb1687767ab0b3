/*
 * Mapped superclass that gives every entity extending it a nullable Boolean del property.
 */
package com.elsazo.framework.core.orm.po;

import javax.persistence.MappedSuperclass;

/**
 * 支持逻辑删除的实体基类,del为true表示已删除
 */
@MappedSuperclass
public class LogicDeletePo {

    private Boolean del;

    public Boolean getDel() {
        return del;
    }

    public void setDel(Boolean del) {
        this.del = del;
    }
}
