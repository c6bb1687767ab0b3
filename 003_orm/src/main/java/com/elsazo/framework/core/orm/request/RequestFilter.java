/*
 * Turns a map of "OPERATOR_field" keys and values into filters holding a field name, an operator
 * and a value. The services pass these filters to JpaSpecification to build query predicates.
 */
package com.elsazo.framework.core.orm.request;

import com.elsazo.framework.common.tools.ObjectTools;

import java.util.HashMap;
import java.util.Map;

public class RequestFilter {

    public String fieldName;
    public Object value;
    public Operator operator;

    public RequestFilter(String fieldName, Operator operator, Object value) {
        this.fieldName = fieldName;
        this.value = value;
        this.operator = operator;

    }

    /**
     * 从查询参数中创建动态查询条件组.
     */
    public static Map<String, RequestFilter> parse(Map<String, Object> searchParams) {
        // A null map yields no filters. Entries that ObjectTools.isBlank reports blank are
        // skipped, and every other key must pass of() or the whole parse throws.
        Map<String, RequestFilter> filters = new HashMap<>();
        if (searchParams == null) {
            searchParams = new HashMap<>();
        }

        for (Map.Entry<String, Object> entry : searchParams.entrySet()) {
            // 过滤掉空值
            String key = entry.getKey();
            Object value = entry.getValue();
            if (ObjectTools.isBlank(value)) {
                continue;
            }

            filters.put(key, of(key, value));
        }
        return filters;
    }

    /**
     * 按 "操作符_字段名" 格式的键创建查询条件，如 EQ_name
     *
     * @param name
     * @param value
     */
    public static RequestFilter of(String name, Object value) {
        // "EQ_name" gives operator EQ and field "name". A third part, as in "EQ_name_x", is
        // ignored, so a field name cannot contain an underscore.
        String[] names = name.split("_");

        if (names.length != 2 && names.length != 3) {
            throw new IllegalArgumentException(name + " is not a valid search filter name");
        }

        String fieldName = names[1];

        // valueOf throws IllegalArgumentException for an unknown or lower-case operator such as
        // "eq".
        Operator operator = Operator.valueOf(names[0]);

        return new RequestFilter(fieldName, operator, value);
    }

    public enum Operator {
        EQ, LIKE, GT, LT, GTE, LTE, IN, NIN, NE, ISNULL, ISNOTNULL;

        private static Map<String, Operator> values = new HashMap<>();

        /**
         * Unlike valueOf, this returns null for an unknown name. Synchronized, so no caller reads
         * the map while another fills it.
         */
        public static synchronized Operator of(String name) {
            if (values.isEmpty()) {
                for (Operator value : Operator.values()) {
                    values.put(value.name(), value);
                }
            }
            return values.get(name);
        }
    }
}
