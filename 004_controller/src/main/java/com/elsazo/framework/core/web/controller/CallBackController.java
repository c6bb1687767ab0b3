/*
 * Optional hooks run around deletes; both default to doing nothing.
 */
package com.elsazo.framework.core.web.controller;

import java.io.Serializable;
import java.util.List;

public interface CallBackController<T, ID extends Serializable> {

    default void beforeDelete(List<ID> ids) {
    }

    default void afterDelete(List<ID> ids) {
    }
}
