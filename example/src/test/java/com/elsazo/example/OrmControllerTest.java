/*
 * Drives the book controller endpoints through MockMvc against the insertBooks data. It checks the
 * JSON envelope fields and reads the book table directly to confirm logical deletes and status
 * changes. Per the assertions, ids 1 to 3 are live and id 4 is already flagged deleted.
 */
package com.elsazo.example;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;

import org.hamcrest.Matcher;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class OrmControllerTest extends ExampleTest {

    @Autowired
    private HookedBookController hooked;

    /**
     * Ids whose del flag is set, in ascending order, so lists compare by position.
     */
    private List<Long> deleted() {
        return jdbc.queryForList("select id from book where del = true order by id", Long.class);
    }

    /**
     * Posts a JSON paging request and asserts the returned ids match in that exact order. The raw
     * Matcher cast lets the two differently typed matchers share one expression.
     */
    private void page(String body, Integer... ids) throws Exception {
        mvc.perform(post("/book/page").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.data[*].id", (Matcher) (ids.length == 0 ? empty() : contains(ids))));
    }

    @Test
    void getsAndPages() throws Exception {
        insertBooks();
        mvc.perform(get("/book/get/1")).andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.name").value("alpha"))
                .andExpect(jsonPath("$.data.createAt").value("2024-01-01 08:00:00"));
        mvc.perform(get("/book/get/4")).andExpect(jsonPath("$.data").doesNotExist());

        // Page 1 of size 2 has price at least 20, highest first. Book 4 is deleted, so the result
        // is 3 then 2, with count 2 and one page.
        mvc.perform(get("/book/page/1/2").param("query", "GTE_price__20").param("sort", "price_desc"))
                .andExpect(jsonPath("$.data[*].id", contains(3, 2))).andExpect(jsonPath("$.count").value(2))
                .andExpect(jsonPath("$.totalPage").value(1)).andExpect(jsonPath("$.page").value(1));
        // Every live name contains a, so ascending by price, page 2 of size 1 holds book 2.
        page("{\"page\":2,\"limit\":1,\"search\":{\"LIKE_name\":\"a\"},\"sortBy\":{\"price\":\"asc\"}}", 2);
        // Only book 2, created on 1 February, falls inside the range.
        page("{\"search\":{\"GTE_createAt\":\"2024-01-15 00:00:00\",\"LT_createAt\":\"2024-03-01 00:00:00\"}}", 2);
        // an unparsable date is dropped, so it filters nothing
        page("{\"search\":{\"GT_createAt\":\"January\"},\"sortBy\":{\"id\":\"asc\"}}", 1, 2, 3);
        page("{\"search\":{\"EQ_name\":\"nobody\"}}");
    }

    @Test
    void deletesLogicallyWithCallbacks() throws Exception {
        insertBooks();
        mvc.perform(post("/hooked-book/delete/1")).andExpect(jsonPath("$.msg").value("删除成功"));
        // Several ids go in one parameter, separated by a slash.
        mvc.perform(post("/hooked-book/delete").param("ids", "2/3")).andExpect(jsonPath("$.code").value(200));
        assertEquals(List.of(1L, 2L, 3L), hooked.before);
        assertEquals(List.of(1L, 2L, 3L), hooked.after);
        // Book 4 was flagged before the test, so it appears without being deleted here.
        assertEquals(List.of(1L, 2L, 3L, 4L), deleted());

        // An empty id list, and an unknown id on the next line, still report success.
        mvc.perform(post("/book/delete").param("ids", "")).andExpect(jsonPath("$.msg").value("删除成功"));
        mvc.perform(post("/book/delete/99")).andExpect(jsonPath("$.code").value(200));
        // a failed delete is reported
        mvc.perform(post("/hooked-book/delete/99")).andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("book 99 is in use"));
        // The rejected batch was not recorded, and no further row was flagged.
        assertEquals(List.of(1L, 2L, 3L), hooked.before);
        assertEquals(4, deleted().size());
    }

    @Test
    void changesStatus() throws Exception {
        insertBooks();
        mvc.perform(post("/book/status/1/5")).andExpect(jsonPath("$.code").value(200));
        assertEquals(5, jdbc.queryForObject("select status from book where id = 1", Integer.class));
        // A missing id yields code 500 with a not-found message.
        mvc.perform(post("/book/status/99/5")).andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("数据不存在"));
    }
}
