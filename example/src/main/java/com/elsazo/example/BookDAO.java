/*
 * DAO for Book entities keyed by Long, with every method from BaseDAO.
 */
package com.elsazo.example;

import com.elsazo.framework.core.orm.dao.BaseDAO;

public interface BookDAO extends BaseDAO<Book, Long> {
}
