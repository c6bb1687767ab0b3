/*
 * Turns a collection of RequestFilters into one JPA Criteria predicate. Each filter names an
 * entity attribute, an operator and a value. The value is converted to the attribute's Java type
 * before it is compared, and the per-filter predicates are joined with and.
 */
package com.elsazo.framework.core.orm.specification;

import com.elsazo.framework.common.tools.StringTools;
import com.elsazo.framework.core.orm.request.RequestFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.util.ClassUtils;

/**
 * 由查询条件组构建的动态查询,各条件之间为and关系
 *
 * @param <T> 实体类
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class JpaSpecification<T> implements Specification<T> {

    // Read afresh each time toPredicate runs; each filter adds at most one predicate.
    private final Collection<RequestFilter> filters;

    public JpaSpecification(Collection<RequestFilter> filters) {
        this.filters = filters;
    }

    @Override
    public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        List<Predicate> predicates = new ArrayList<>();
        for (RequestFilter filter : filters) {
            Path expression = root.get(filter.fieldName);
            // Primitive attribute types are swapped for their wrappers, e.g. int for Integer, so
            // that convert's isInstance check can match boxed values.
            Class<?> type = ClassUtils.resolvePrimitiveIfNecessary(expression.getJavaType());
            switch (filter.operator) {
                case EQ:
                    // The value is converted first, so the text "10" compares equal to an Integer
                    // column holding 10.
                    predicates.add(builder.equal(expression, convert(filter.value, type)));
                    break;
                case NE:
                    predicates.add(builder.notEqual(expression, convert(filter.value, type)));
                    break;
                case LIKE:
                    // LIKE takes the value as text with no conversion and matches it anywhere in
                    // the column: "ab" becomes "%ab%".
                    predicates.add(builder.like(expression, "%" + filter.value + "%"));
                    break;
                case GT:
                    // The four range operators need a Comparable, so the converted value is cast
                    // to one.
                    predicates.add(builder.greaterThan(expression, (Comparable) convert(filter.value, type)));
                    break;
                case LT:
                    predicates.add(builder.lessThan(expression, (Comparable) convert(filter.value, type)));
                    break;
                case GTE:
                    predicates.add(builder.greaterThanOrEqualTo(expression, (Comparable) convert(filter.value, type)));
                    break;
                case LTE:
                    predicates.add(builder.lessThanOrEqualTo(expression, (Comparable) convert(filter.value, type)));
                    break;
                case IN:
                    predicates.add(in(expression, filter.value, type));
                    break;
                case NIN:
                    // NIN is the negation of the same IN predicate.
                    predicates.add(builder.not(in(expression, filter.value, type)));
                    break;
                case ISNULL:
                    // ISNULL and ISNOTNULL ignore the filter's value.
                    predicates.add(builder.isNull(expression));
                    break;
                case ISNOTNULL:
                    predicates.add(builder.isNotNull(expression));
                    break;
                // Any other operator adds no predicate.
                default:
            }
        }
        // With no filters the array is empty, and and() with no arguments is an always-true
        // conjunction, so every row matches.
        return builder.and(predicates.toArray(new Predicate[0]));
    }

    /**
     * 值可以是集合、数组或逗号分隔的字符串
     */
    private Predicate in(Expression<?> expression, Object value, Class<?> type) {
        Collection<?> items;
        // Accepts a collection, an array, or any other value read as text.
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            // Text is split on StringTools.COMMA, so "1,2" gives the items "1" and "2", each
            // converted afterwards.
            items = Arrays.asList(value.toString().split(StringTools.COMMA));
        }
        List<Object> values = new ArrayList<>();
        for (Object item : items) {
            // Each item is converted on its own, so a mixed list such as 1 and "2" still ends up
            // with one type.
            values.add(convert(item, type));
        }
        return expression.in(values);
    }

    /**
     * 值的类型与属性不同时按文本转换,如URL中的"10"转为Integer
     */
    private Object convert(Object value, Class<?> type) {
        // Null, and values already of the attribute's type, are used unchanged.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        // Anything else goes through its text. Text that coverTo cannot parse comes back null, as
        // StringToolsTest shows for "x" with Integer.
        return StringTools.coverTo(value.toString(), (Class<Object>) type);
    }
}
