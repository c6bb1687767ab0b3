/*
 * Calls RunSQL directly for native queries, counts, updates, explicit transactions and pages,
 * checking each result against the insertBooks data. These queries see logically deleted book 4
 * unless a del condition is given. Page queries combine a select part, a from part and a tail with
 * either a PagingRequest or query and sort strings.
 */
package com.elsazo.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elsazo.framework.common.message.PageMessage;
import com.elsazo.framework.core.orm.bin.RunSQL;
import com.elsazo.framework.core.orm.bin.SqlPara;
import com.elsazo.framework.core.orm.request.PagingRequest;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RunSQLTest extends ExampleTest {

    @Autowired
    private RunSQL runSQL;

    /**
     * Page data arrives as column maps; reading the id through Number converts any boxed numeric
     * type to Long.
     */
    private List<Object> ids(PageMessage page) {
        return ((List<Map<String, Object>>) page.getData()).stream().map(row -> ((Number) row.get("id")).longValue())
                .collect(Collectors.toList());
    }

    /**
     * Page 1 of size 10. The query takes the form OP_field__value, and the sort is field_direction
     * or a bare field.
     */
    private List<Object> ids(String query, String sort) {
        return ids(runSQL.executePage("select id", "from book", "", 1, 10, query, sort));
    }

    @Test
    void nativeQueriesAndUpdates() {
        insertBooks();
        assertEquals("beta", runSQL.executeMap("select name from book where price = ?", 20).get(0).get("name"));
        assertEquals("gamma", runSQL.executeMap("select name from book where price = :p", Map.of("p", 30)).get(0).get("name"));
        // Books 2 and 3 are live with a price above 10.
        assertEquals(2, runSQL.executeMap(new SqlPara("select id from book where price > ? and del = ?", 10, false)).size());

        Book book = runSQL.executeObject("select * from book where id = ?", Book.class, 1L).get(0);
        assertEquals(LocalDateTime.of(2024, 1, 1, 8, 0), book.getCreateAt());
        // Maps the selected columns onto BookView; the column create_at fills the field createAt.
        BookView view = runSQL.executeObject(new SqlPara("select id, name, create_at from book where id = ?", 2L), BookView.class).get(0);
        assertEquals("beta", view.name);
        assertEquals(LocalDateTime.of(2024, 2, 1, 8, 0), view.createAt);

        assertEquals(3L, runSQL.executeSQLForCount(new SqlPara("select count(*) from book where del = ?", false)));
        assertEquals(1L, runSQL.executeSQLForCount("select count(*) from book where name = ?", "alpha"));
        assertEquals("alpha", runSQL.executeSingleObject("select name from book where id = :id", Map.of("id", 1)));

        // Three argument forms of executeUpdate each change one row: a named map, a single
        // positional value and an Object array. The last leaves price 13.
        assertEquals(1, runSQL.executeUpdate("update book set price = :p where id = :id", Map.of("p", 11, "id", 1)));
        assertEquals(1, runSQL.executeUpdate("update book set price = 12 where id = ?", 1));
        assertEquals(1, runSQL.executeUpdate("update book set price = ? where id = ?", new Object[]{13, 1}));
        assertEquals(13, jdbc.queryForObject("select price from book where id = 1", Integer.class));

        // txBegin hands back an EntityManager that executeUpdateWithoutTx runs in. The rollback
        // discards the update, so price stays 20, while the commit below keeps 21.
        EntityManager em = runSQL.txBegin();
        runSQL.executeUpdateWithoutTx(em, "update book set price = ? where id = ?", 99, 2);
        runSQL.txRollBack(em);
        assertEquals(20, jdbc.queryForObject("select price from book where id = 2", Integer.class));
        em = runSQL.txBegin();
        runSQL.executeUpdateWithoutTx(em, "update book set price = :p where id = :id", Map.of("p", 21, "id", 2));
        runSQL.txCommit(em);
        assertEquals(21, jdbc.queryForObject("select price from book where id = 2", Integer.class));
    }

    @Test
    void pagesWithEachOperatorAndSort() {
        insertBooks();
        // Page 2, limit 2, no query string, price descending. The live prices 30, 20 and 10 split
        // into pages of two, so page 2 holds only book 1 and totalPage is 2.
        PagingRequest request = new PagingRequest(2, 2, null, "price_desc");
        request.addSearch("EQ_del", false);
        PageMessage page = runSQL.executePage("select id, price", "from book", "", request);
        assertEquals(List.of(1L), ids(page));
        assertEquals(3L, page.getCount());
        assertEquals(2, page.getTotalPage());
        assertEquals(2, page.getPage());
        assertEquals(2, page.getLimit());

        assertEquals(List.of(2L), ids("EQ_name__beta", null));
        // Without a del condition book 4 is included, and it has the highest price.
        assertEquals(List.of(4L, 3L, 1L), ids("NE_name__beta", "price_desc"));
        assertEquals(List.of(1L), ids("LT_price__20", null));
        // A bare field name sorts ascending.
        assertEquals(List.of(1L, 2L), ids("LTE_price__20", "price"));
        assertEquals(List.of(3L, 4L), ids("GT_price__20", "price_asc"));
        assertEquals(List.of(2L, 3L, 4L), ids("GTE_price__20", "id"));
        assertEquals(List.of(4L), ids("LIKE_name__lete", null));
        // The value x plays no part in ISNULL or ISNOTNULL, but it fills the value slot of the
        // query string.
        assertEquals(List.of(3L), ids("ISNULL_status__x", null));
        assertEquals(List.of(1L, 2L, 4L), ids("ISNOTNULL_status__x", "id"));
        assertEquals(List.of(2L), ids("IN_price__20", null));
        // IN and NIN take a single value, a comma-separated string, a List or an Object array, as
        // the following cases show.
        assertEquals(List.of(2L), ids(runSQL.executePage("select id", "from book", "", new PagingRequest()
                .addSearch("IN_price", 20))));
        assertEquals(List.of(1L, 3L), ids(runSQL.executePage("select id", "from book", "", new PagingRequest()
                .addSearch("IN_price", "10,30").addSort("id", "asc"))));
        assertEquals(List.of(2L, 4L), ids(runSQL.executePage("select id", "from book", "", new PagingRequest()
                .addSearch("NIN_price", List.of(10, 30)).addSort("id", "asc"))));
        assertEquals(List.of(1L, 2L), ids(runSQL.executePage("select id", "from book", "", new PagingRequest()
                .addSearch("IN_id", List.of(1, 2)).addSort("id", "asc"))));
        // A null direction in addSort still gives ascending order here.
        assertEquals(List.of(3L, 4L), ids(runSQL.executePage("select id", "from book", "", new PagingRequest()
                .addSearch("NIN_id", new Object[]{1, 2}).addSort("id", null))));
        // values are bound, so quotes in them stay data
        assertEquals(List.of(), ids("EQ_name__x' or '1'='1", null));
        // With group by, count is the number of grouped rows, one per del value, not the number of
        // books.
        PageMessage grouped = runSQL.executePage("select del, count(*) as n", "from book", "group by del", 1, 10, null, "del");
        assertEquals(2L, grouped.getCount());
    }
}
