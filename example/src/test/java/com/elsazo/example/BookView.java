package com.elsazo.example;

import com.elsazo.framework.core.orm.annotation.EntityRef;

import java.time.LocalDateTime;

/**
 * A result class mapped through Book's columns.
 */
@EntityRef(Book.class)
public class BookView {
    public Long id;
    public String name;
    public LocalDateTime createAt;
}
