/*
 * Service for Book built on LogicDeleteServiceImpl, working through the injected BookDAO.
 */
package com.elsazo.example;

import com.elsazo.framework.core.orm.service.impl.LogicDeleteServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class BookService extends LogicDeleteServiceImpl<Book, Long> {

    public BookService(BookDAO bookDAO) {
        super(bookDAO);
    }
}
