/*
 * Runs named SQL templates from Book.sftl through BookDAO and TemplateBuilder. It covers row-map
 * and entity queries, raw template text, updates with and without an explicit transaction, paging,
 * and reloading after the file is edited. Parameters are passed as name/value maps. The assertions
 * imply that findByName lists live books by id and narrows by name only when one is given.
 */
package com.elsazo.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elsazo.framework.common.exception.SQLTemplateException;
import com.elsazo.framework.common.message.PageMessage;
import com.elsazo.framework.core.orm.bin.RunSQL;
import com.elsazo.framework.core.orm.bin.TemplateBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ResourceUtils;

/**
 * The templates of sqls/com/elsazo/example/Book.sftl, through BookDAO.
 */
class TemplateTest extends ExampleTest {

    @Autowired
    private BookDAO bookDAO;

    @Autowired
    private RunSQL runSQL;

    /**
     * Takes alternating keys and values; keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static List<String> names(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> (String) row.get("name")).collect(Collectors.toList());
    }

    private int price(long id) {
        return jdbc.queryForObject("select price from book where id = ?", Integer.class, id);
    }

    @Test
    void queriesAndUpdatesFromTemplates() {
        insertBooks();
        // With no name parameter the template returns all three live books.
        assertEquals(List.of("alpha", "beta", "gamma"), names(bookDAO.templateQuery("findByName", params())));
        assertEquals(List.of("beta"), names(bookDAO.templateQuery("findByName", params("name", "beta"))));
        Book beta = bookDAO.templateQuery("findByName", params("name", "beta"), Book.class).get(0);
        assertEquals(2L, beta.getId());
        assertEquals(2, beta.getCreateAt().getMonthValue());
        // templateSql returns the template text with its named placeholders unfilled.
        assertEquals("update book set price = :price where id = :id", bookDAO.templateSql("updatePrice"));

        assertEquals(1, bookDAO.templateUpdate("updatePrice", params("price", 15, "id", 1L)));
        assertEquals(15, price(1));
        EntityManager em = runSQL.txBegin();
        // This form runs in the caller's EntityManager, and the txCommit that follows makes the
        // change visible.
        bookDAO.templateUpdate(em, "updatePrice", params("price", 16, "id", 1L));
        runSQL.txCommit(em);
        assertEquals(16, price(1));

        // An unknown template name throws SQLTemplateException.
        assertThrows(SQLTemplateException.class, () -> bookDAO.templateQuery("missing", params()));
    }

    @Test
    void builderQueriesPagesAndUpdates() {
        insertBooks();
        // Page 2 of size 2 over three rows holds only gamma, and the page count is 2.
        PageMessage page = bookDAO.templateBuilder("findByName").query(2, 2);
        assertEquals(3L, page.getCount());
        assertEquals(2, page.getTotalPage());
        assertEquals(List.of("gamma"), names((List<Map<String, Object>>) page.getData()));
        PageMessage<Book> books = bookDAO.templateBuilder("findByName").query(1, 2, Book.class);
        assertEquals("beta", books.getData().get(1).getName());

        assertEquals(List.of("alpha", "beta", "gamma"), names(bookDAO.templateBuilder("findByName").query()));
        // Page 2 of size 1 is beta.
        assertEquals("beta", bookDAO.templateBuilder("findByName").queryList(2, 1, Book.class).get(0).getName());
        assertEquals(List.of("alpha", "beta"), names(bookDAO.templateBuilder("findByName").queryList(2)));
        TemplateBuilder byName = bookDAO.templateBuilder("findByName").param("name", "gamma");
        // Without an entity class a single row comes back as an Object array; index 1 is its
        // second column, the name.
        assertEquals("gamma", ((Object[]) byName.querySingleResult())[1]);
        assertEquals(1, bookDAO.templateBuilder("updatePrice").addParams(params("price", 31, "id", 3L)).update());
        assertEquals(31, price(3));
        EntityManager em = runSQL.txBegin();
        // Built the same way as update but run in em, so the rollback leaves price 31.
        bookDAO.templateBuilder("updatePrice").param("price", 32).param("id", 3L).updateWithoutTx(em);
        runSQL.txRollBack(em);
        assertEquals(31, price(3));
    }

    @Test
    void debugModeReadsAnEditedTemplateAgain() throws Exception {
        insertBooks();
        File file = ResourceUtils.getFile("classpath:sqls/com/elsazo/example/Book.sftl");
        String original = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        // Loads the templates before editing, so the later calls must detect the change instead of
        // reading the file for the first time.
        bookDAO.templateSql("findByName");
        try {
            // text before the first header belongs to no template
            Files.writeString(file.toPath(), "\nbook queries\n" + original + "\n## countLive\nselect count(*) from book where del = false\n");
            // Pushes the modification time two seconds ahead so it differs from the time seen at
            // the first load.
            file.setLastModified(System.currentTimeMillis() + 2000);
            // The added countLive template is found without a restart.
            assertEquals(3L, ((Number) bookDAO.templateBuilder("countLive").querySingleResult()).longValue());
            // The existing templates still parse after the leading text and the appended header.
            assertEquals(3, bookDAO.templateQuery("findByName", params()).size());
        } finally {
            // Restores the file even when an assertion fails, so later runs see the original
            // templates.
            Files.writeString(file.toPath(), original);
        }
    }
}
