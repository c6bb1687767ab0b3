package com.elsazo.example;

import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The example application on the MariaDB and Redis that .ci/services starts, with an empty book
 * table before each test.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ExampleTest {

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected MockMvc mvc;

    @BeforeEach
    void emptyBooks() {
        jdbc.update("delete from book");
    }

    protected void insert(long id, String name, Integer price, Integer status, LocalDateTime createAt, boolean del) {
        jdbc.update("insert into book(id, name, price, status, create_at, del) values (?, ?, ?, ?, ?, ?)",
                id, name, price, status, createAt, del);
    }

    /**
     * Three live books and one logically deleted one.
     */
    protected void insertBooks() {
        insert(1, "alpha", 10, 1, LocalDateTime.of(2024, 1, 1, 8, 0), false);
        insert(2, "beta", 20, 1, LocalDateTime.of(2024, 2, 1, 8, 0), false);
        insert(3, "gamma", 30, null, null, false);
        insert(4, "deleted", 40, 1, LocalDateTime.of(2024, 4, 1, 8, 0), true);
    }
}
