/*
 * Exercises BookDAO, the plain CRUD service and the logical-delete service against the insertBooks
 * data. It then reads the book table with JDBC to confirm what each call wrote. The assertions
 * imply prices 10, 20 and 30 for books 1 to 3, and a book 4 named deleted, flagged del, priced
 * above 30 but not above 40. The crud service sees book 4; BookDAO and the logical service do not,
 * and the logical service's deletes only set del.
 */
package com.elsazo.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsazo.framework.core.orm.request.PagingRequest;
import com.elsazo.framework.core.orm.service.BaseService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;

/**
 * BookDAO's base, the plain CRUD service and the logical-delete service; results are read back
 * from the database.
 */
class ServiceTest extends ExampleTest {

    @Autowired
    private BookDAO bookDAO;

    @Autowired
    private BookCrudService crud;

    @Autowired
    private BookService logic;

    /**
     * Works on any Iterable, a Page included, and keeps its iteration order.
     */
    private static List<Long> ids(Iterable<Book> books) {
        return StreamSupport.stream(books.spliterator(), false).map(Book::getId).collect(Collectors.toList());
    }

    /**
     * Ordered by id so results compare position by position.
     */
    private List<Long> rows(String where) {
        return jdbc.queryForList("select id from book where " + where + " order by id", Long.class);
    }

    /**
     * The id is left unset, so each save below creates a new row.
     */
    private static Book book(String name, Integer price) {
        Book book = new Book();
        book.setName(name);
        book.setPrice(price);
        return book;
    }

    @Test
    void repositoryBaseFiltersDeletedRowsAndFillsDel() {
        insertBooks();
        assertEquals("alpha", bookDAO.getById(1L).getName());
        assertNull(bookDAO.getById(4L));
        assertNull(bookDAO.getById(9L));
        // Book 4 is dropped as deleted; sorting before comparing keeps the assertion independent
        // of return order.
        assertEquals(List.of(1L, 2L), ids(bookDAO.findByIdIn(List.of(1L, 2L, 4L))).stream().sorted().collect(Collectors.toList()));

        Book saved = bookDAO.save(book("new", 5));
        assertNotNull(saved.getId());
        // A saved book gets del set to false.
        assertEquals(List.of(saved.getId()), rows("name = 'new' and del = false"));

        List<Book> batch = List.of(book("b1", 1), book("b2", 2));
        logic.batchSave(batch);
        assertTrue(batch.get(0).getId() < batch.get(1).getId());
        // In LIKE the underscore matches exactly one character, so b1 and b2 match.
        assertEquals(2, rows("name like 'b_'").size());
        batch.forEach(b -> b.setPrice(100));
        logic.batchUpdate(batch);
        assertEquals(2, rows("price = 100").size());
    }

    @Test
    void crudServiceSavesFindsAndDeletes() {
        insertBooks();
        Book saved = crud.saveOrUpdate(book("delta", 50));
        assertEquals(List.of(saved.getId()), rows("name = 'delta'"));
        assertEquals("delta", crud.getById(saved.getId()).getName());

        // Page 1 of size 2, by price ascending, holds books 2 and 3. The total of 4 counts books
        // 2, 3, 4 and delta, since this service includes deleted book 4.
        Page<Book> page = crud.findPaging(1, 2, Map.of("GTE_price", 20), Sort.by("price"));
        assertEquals(List.of(2L, 3L), ids(page.getContent()));
        assertEquals(4, page.getTotalElements());
        PagingRequest request = new PagingRequest(2, 2, "LTE_price__40", "price_desc");
        // Page 2 of size 2, price at most 40, descending: page 1 holds books 4 and 3, so page 2 is
        // 2 then 1.
        assertEquals(List.of(2L, 1L), ids(crud.findPaging(request)));
        assertEquals(List.of(3L), ids(crud.findPaging(1, 5, (root, q, cb) -> cb.equal(root.get("price"), 30), Sort.unsorted())));
        assertEquals(5, crud.findAll().size());
        assertEquals(List.of(1L), ids(crud.findAll(Map.of("EQ_name", "alpha"))));
        assertEquals(List.of(4L, 2L), ids(crud.findAll(Map.of("IN_id", "2,4"), Sort.by(Sort.Direction.DESC, "id"))));
        assertEquals(List.of(2L), ids(crud.findByProperty("EQ_name", "beta")));
        // The default example matching leaves out the null price, so only the name is compared.
        assertTrue(crud.exists(Example.of(book("gamma", null))));

        crud.delete(crud.getById(1L));
        crud.delete(2L);
        // The unknown id 99 in the list does not make the call fail.
        crud.delete(List.of(3L, 99L));
        crud.delete((Iterable<Book>) List.of(crud.getById(saved.getId())));
        // Rows are removed physically, leaving only book 4, which this test never deleted.
        assertEquals(List.of(4L), rows("1 = 1"));
    }

    @Test
    void logicalDeleteServiceOnlyFlagsRows() {
        insertBooks();
        Book saved = logic.saveOrUpdate(book("delta", 50));
        assertEquals(List.of(saved.getId()), rows("name = 'delta' and del = false"));
        assertNull(logic.getById(4L));
        // findAll leaves out book 4, which is flagged deleted.
        assertEquals(List.of(1L, 2L, 3L, saved.getId()), ids(logic.findAll()).stream().sorted().collect(Collectors.toList()));
        // Live prices of 25 or more are gamma at 30 and delta at 50.
        assertEquals(List.of(3L, saved.getId()), ids(logic.findPaging(1, 5, Map.of("GTE_price", 25), Sort.by("price"))));
        // Live books under 45 by price are 1, 2 and 3, with delta excluded at 50; page 2 of size 1
        // is book 2.
        assertEquals(List.of(2L), ids(logic.findPaging(new PagingRequest(2, 1, "LT_price__45", "price"))));
        assertEquals(List.of(3L), ids(logic.findAll((root, q, cb) -> cb.equal(root.get("price"), 30), null)));
        assertEquals(List.of(), ids(logic.findByProperty("EQ_name", "deleted")));
        assertEquals(List.of(1L), ids(logic.findAll(Map.of("LIKE_name", "lph"), Sort.unsorted())));
        // Book 4 carries the name deleted but is flagged, so exists reports false.
        assertFalse(logic.exists(Example.of(book("deleted", null))));
        assertTrue(logic.exists(Example.of(book("beta", null))));

        logic.delete(logic.getById(1L));
        logic.delete(2L);
        logic.delete(List.of(3L));
        logic.delete((Iterable<Book>) List.of(logic.getById(saved.getId())));
        // Every row, book 4 included, is now flagged, and none was removed.
        assertEquals(List.of(1L, 2L, 3L, 4L, saved.getId()), rows("del = true"));
        // An empty condition map still applies the del filter.
        assertEquals(List.of(), ids(logic.findAll(Map.of())));
    }

    @Test
    void specificationOperatorsConvertValues() {
        insertBooks();
        BaseService<Book, Long> service = crud;
        // The string 20 is converted to the numeric field type before comparing.
        assertEquals(List.of(3L, 4L), ids(service.findAll(Map.of("GT_price", "20"), Sort.by("id"))));
        assertEquals(List.of(1L), ids(service.findAll(Map.of("LT_price", "20"))));
        assertEquals(List.of(2L, 3L), ids(service.findAll(Map.of("GTE_price", 20, "LTE_price", "30"), Sort.by("id"))));
        assertEquals(List.of(1L, 3L, 4L), ids(service.findAll(Map.of("NE_name", "beta"), Sort.by("id"))));
        // A mixed array of a string and a number is converted element by element.
        assertEquals(List.of(1L, 3L), ids(service.findAll(Map.of("IN_price", new Object[]{"10", 30}), Sort.by("id"))));
        assertEquals(List.of(2L, 4L), ids(service.findAll(Map.of("NIN_price", List.of(10, 30)), Sort.by("id"))));
        assertEquals(List.of(1L, 2L, 4L), ids(service.findAll(Map.of("ISNOTNULL_createAt", "x"), Sort.by("id"))));
        // The string true becomes a boolean; the crud service finds the flagged book 4.
        assertEquals(List.of(4L), ids(service.findAll(Map.of("EQ_del", "true"))));
        assertEquals(List.of(2L), ids(service.findAll(Map.of("GT_createAt", LocalDateTime.of(2024, 1, 15, 0, 0),
                "LT_createAt", LocalDateTime.of(2024, 3, 1, 0, 0)))));
        // blank values add no condition
        assertEquals(5 - 1, service.findAll(Map.of("EQ_name", " ")).size());
    }
}
