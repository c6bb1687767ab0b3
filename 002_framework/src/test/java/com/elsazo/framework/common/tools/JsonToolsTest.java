/*
 * Checks JsonTools conversions between JSON, beans, maps and lists, and its dotted-path lookup.
 * Conversion failures and blank input come back as null rather than as exceptions. findPath falls
 * back to the last level it could reach.
 */
package com.elsazo.framework.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonToolsTest {

    /**
     * Public fields let the bean be read and written without accessors. at checks the date-time
     * format, and tags checks a nested array.
     */
    public static class Item {
        public String name;
        public LocalDateTime at;
        public List<Integer> tags;
    }

    @Test
    void beansMapsAndLists() {
        Item item = new Item();
        item.name = "a";
        item.at = LocalDateTime.of(2024, 5, 6, 7, 8, 9);
        item.tags = Arrays.asList(1, 2);
        String json = JsonTools.beanToJson(item);
        // LocalDateTime is written as a date and a time separated by a space rather than in ISO
        // form, and it reads back to an equal value.
        assertEquals("{\"name\":\"a\",\"at\":\"2024-05-06 07:08:09\",\"tags\":[1,2]}", json);
        Item back = JsonTools.jsonToBean(json, Item.class);
        assertEquals(item.at, back.at);

        Map<String, Object> map = JsonTools.beanToMap(item);
        // beanToMap keeps that formatted string rather than a LocalDateTime.
        assertEquals("2024-05-06 07:08:09", map.get("at"));
        assertEquals(Arrays.asList(1, 2), JsonTools.jsonToMap(json, false).get("tags"));
        // With true, nested values come back as JSON text, so the list becomes the string [1,2];
        // with false it stays a list.
        assertEquals("[1,2]", JsonTools.jsonToMap(json, true).get("tags"));

        assertEquals("a", JsonTools.jsonToList("[" + json + "]", Item.class).get(0).name);
        List<Map<String, String>> rows = Collections.singletonList(Collections.singletonMap("k", "v"));
        String listJson = JsonTools.listToJson(rows);
        assertEquals("[{\"k\":\"v\"}]", listJson);
        assertEquals(rows, JsonTools.jsonToMapList(listJson));
        assertNull(JsonTools.jsonToMapList(" "));
        assertNull(JsonTools.jsonToBean("{bad", Item.class));
        // a property the bean lacks is skipped
        back = JsonTools.jsonToBean("{\"name\":\"a\",\"extra\":1}", Item.class);
        assertEquals("a", back.name);
    }

    @Test
    void findPathFollowsSegmentsAndFallsBack() {
        String json = "{\"data\":{\"count\":\"5\",\"list\":[{\"id\":1},{\"id\":2}]}}";
        // Segments are split on dots, and [1] selects the second array element, giving id 2.
        assertEquals(2, JsonTools.findPath(json, "data.list.[1].id").asInt());
        // The text value 5 is converted to the requested Integer.
        assertEquals(Integer.valueOf(5), JsonTools.findPath(json, "data.count", Integer.class));
        assertEquals(Long.valueOf(2), JsonTools.findPath(json, "data.list.[1].id", Long.class));
        // With Map.class and Collection.class the list node comes back as a collection of maps,
        // whose ids are 1 and 2.
        assertEquals(Arrays.asList(1, 2), ((Collection<?>) JsonTools.findPath(json, "data.list", Map.class, Collection.class))
                .stream().map(m -> ((Map<?, ?>) m).get("id")).collect(java.util.stream.Collectors.toList()));
        // a missing segment gives the previous level's node
        assertEquals(JsonTools.findPath(json, "data"), JsonTools.findPath(json, "data.missing.id"));
        // An index past the end behaves like a missing segment and yields the list itself.
        assertEquals(JsonTools.findPath(json, "data.list"), JsonTools.findPath(json, "data.list.[5].id"));
        // A missing first segment has no earlier level, so the result is null, as it is for an
        // empty path or unparsable JSON.
        assertNull(JsonTools.findPath(json, "missing"));
        assertNull(JsonTools.findPath(json, ""));
        assertNull(JsonTools.findPath("{bad", "data"));
    }
}
