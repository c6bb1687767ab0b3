package com.elsazo.example;

import com.elsazo.framework.core.orm.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

/**
 * A plain CRUD service over BookDAO, deleting rows for real.
 */
@Service
public class BookCrudService extends BaseServiceImpl<Book, Long> {

    public BookCrudService(BookDAO bookDAO) {
        super(bookDAO);
    }
}
