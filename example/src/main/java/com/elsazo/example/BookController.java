/*
 * REST controller under /book whose endpoints come from OrmController; it hands those endpoints
 * BookService through getBaseService.
 */
package com.elsazo.example;

import com.elsazo.framework.core.orm.service.BaseService;
import com.elsazo.framework.core.web.controller.OrmController;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/book")
public class BookController extends OrmController<Book, Long> {

    private final BookService bookService;

    public BookController(BookService bookService) {
        this.bookService = bookService;
    }

    @Override
    public BaseService<Book, Long> getBaseService() {
        return bookService;
    }
}
