/*
 * Serves the inherited OrmController endpoints for books through BookService. It overrides the
 * delete hooks to reject any batch holding id 99 and to record the ids each hook receives.
 */
package com.elsazo.example;

import com.elsazo.framework.core.orm.service.BaseService;
import com.elsazo.framework.core.web.controller.OrmController;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Book endpoints that record the ids their delete callbacks receive; book 99 may not be deleted.
 */
@RestController
@RequestMapping("/hooked-book")
public class HookedBookController extends OrmController<Book, Long> {

    /**
     * Package-private so tests can read them; nothing clears them, so they accumulate across
     * requests.
     */
    final List<Object> before = new ArrayList<>();
    final List<Object> after = new ArrayList<>();

    private final BookService bookService;

    public HookedBookController(BookService bookService) {
        this.bookService = bookService;
    }

    @Override
    public BaseService<Book, Long> getBaseService() {
        return bookService;
    }

    @Override
    public void beforeDelete(List ids) {
        // Throwing before addAll keeps a rejected batch out of before; contains matches only a
        // Long 99, not an Integer.
        if (ids.contains(99L)) {
            throw new IllegalStateException("book 99 is in use");
        }
        before.addAll(ids);
    }

    @Override
    public void afterDelete(List ids) {
        after.addAll(ids);
    }
}
