/*
 * Repository bean that adds row-as-map queries, bean mapping, counting and paging to the
 * native-SQL runner. executeMap is the core: it binds parameters through createQuery and has
 * Hibernate turn each row into an alias-to-value map, and executeObject and the paging methods
 * build on it. executeObject renames map keys from database columns to Java field names, using
 * per-entity mappings read from Hibernate metadata plus EntityRef links found by classpath
 * scanning, then converts the rows to beans through a JSON round trip. The paging overloads turn
 * search and sort criteria into a where clause with ? placeholders and an order by clause, then
 * run a count query and a limited page query with the same parameters.
 */
package com.elsazo.framework.core.orm.bin;

import com.elsazo.framework.common.message.PageMessage;
import com.elsazo.framework.common.spring.SpringBootInfo;
import com.elsazo.framework.common.tools.AnnotationTools;
import com.elsazo.framework.common.tools.JsonTools;
import com.elsazo.framework.common.tools.StringTools;
import com.elsazo.framework.core.orm.annotation.EntityRef;
import com.elsazo.framework.core.orm.request.PagingRequest;
import com.elsazo.framework.core.orm.request.RequestFilter;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;
import javax.persistence.Query;

import org.hibernate.SessionFactory;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.persister.walking.spi.AttributeDefinition;
import org.hibernate.query.internal.NativeQueryImpl;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Repository;

@Repository
public class RunSQL extends BaseRunSQL {
    private Logger log = LoggerFactory.getLogger(RunSQL.class);

    // <class, <dbColumn, fieldName>>
    private Map<Class, Map<String, String>> column2FieldMapping = new ConcurrentHashMap<>();
    /**
     * Maps a class annotated with EntityRef to the entity class its annotation names, so
     * executeObject can use that entity's column mapping for the annotated class. This map and
     * column2FieldMapping are filled only by loadFieldMapping.
     */
    private Map<Class, Class> entityRef = new ConcurrentHashMap<>();

    /**
     * Injected from the JPA persistence unit; every query in the base class reads the emf field
     * set here.
     */
    @Override
    @PersistenceUnit
    public void setEntityManagerFactory(EntityManagerFactory emf) {
        this.emf = emf;
    }

    public List<Map<String,Object>> executeMap(SqlPara para) {
        return executeMap(para.getSql(), para.getPara());
    }

    /**
     * An empty argument array leaves the query with no bound parameters.
     */
    public List<Map<String, Object>> executeMap(String sql) {
        return executeMap(sql, new Object[0]);
    }

    /**
     * Wrapping the map as the only argument sends createQuery down its named-parameter path.
     */
    public List<Map<String, Object>> executeMap(String sql, Map<String, Object> params) {
        return executeMap(sql, new Object[]{params});
    }

    /**
     * Unwrapping to Hibernate's NativeQueryImpl is what allows the alias-to-map transformer to be
     * attached, so each row comes back as a Map keyed by column alias instead of an Object[]. On
     * failure, the SQL and parameters are logged as JSON and the exception is rethrown unchanged;
     * the manager is closed in every case.
     */
    public List<Map<String, Object>> executeMap(String sql, Object... params) {
        EntityManager newEm = this.emf.createEntityManager();
        try {
            Query query = createQuery(newEm, sql, params);
            NativeQueryImpl hibernateQuery = query.unwrap(NativeQueryImpl.class);
            hibernateQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            return query.getResultList();
        } catch (Exception e) {
            log.error("[RunSQL] error,execute sql:\n{},params:\n{}", sql, JsonTools.beanToJson(params));
            throw e;
        } finally {
            newEm.close();
        }
    }

    /**
     * 执行sql返回的数据库字段映射为对象
     * 动态化语句约束:
     * 必须使用别名 as
     * name as name
     */
    public <T> List<T> executeObject(String sql, Class<T> clazz) {
        return executeObject(sql, clazz, new Object[]{});
    }

    public <T> List<T> executeObject(SqlPara para, Class<T> clazz) {
        return executeObject(para.getSql(),clazz,para.getPara());
    }

    public <T> List<T> executeObject(String sql, Class<T> clazz, Object... params) {
        // The mapping is loaded on first use and reloaded on every call while it stays empty. The
        // lock keeps other callers waiting until a load in progress is complete.
        synchronized (this) {
            if (column2FieldMapping.isEmpty()) {
                loadFieldMapping();
            }
        }
        List<Map<String, Object>> mapResult = executeMap(sql, params);
        boolean containsKey = column2FieldMapping.containsKey(clazz);
        // An entity class uses its own mapping; a class annotated with EntityRef uses the mapping
        // of the entity it names. A class with neither skips renaming, so its aliases must already
        // match its field names.
        if (containsKey || entityRef.containsKey(clazz)) {
            Class targetClass = containsKey ? clazz : entityRef.get(clazz);
            List<Map<String, Object>> transfer = new ArrayList<>();
            Map<String, String> mapping = column2FieldMapping.get(targetClass);
            // Example: with the mapping user_name to userName, the row {user_name=a, extra=1}
            // becomes {userName=a, extra=1}. A key without a mapping is handed to nvl as the
            // fallback and keeps its alias.
            mapResult.forEach(row -> {
                Map<String, Object> newKeyMap = new HashMap<>();
                row.forEach((k, v) -> {
                    newKeyMap.put(StringTools.nvl(mapping.get(k), k), v);
                });
                transfer.add(newKeyMap);
            });
            mapResult = transfer;
        }
        // The JSON round trip converts map values to the field types of clazz, by whatever rules
        // JsonTools applies.
        String json = JsonTools.beanToJson(mapResult);
        return JsonTools.jsonToList(json, clazz);
    }


    /**
     * Reads the first value of the first row through its string form, e.g. a count of 42 becomes
     * 42L; an empty result gives 0.
     */
    public Long executeSQLForCount(SqlPara para) {
        EntityManager newEm = this.emf.createEntityManager();
        try {
            Query query = createQuery(newEm, para.getSql(), para.getPara());
            List resultList = query.getResultList();
            if (resultList.isEmpty()) {
                return 0L;
            }
            return Long.valueOf(resultList.get(0).toString());
        } finally {
            newEm.close();
        }
    }

    /**
     * Same as the SqlPara overload, with the SQL and parameters given directly.
     */
    public Long executeSQLForCount(String sql, Object... params) {
        EntityManager newEm = this.emf.createEntityManager();
        try {
            Query query = createQuery(newEm, sql, params);
            List resultList = query.getResultList();
            if (resultList.isEmpty()) {
                return 0L;
            }
            return Long.valueOf(resultList.get(0).toString());
        } finally {
            newEm.close();
        }
    }

    /**
     * The map becomes named parameters; getSingleResult throws when the query yields no row or
     * more than one.
     */
    public Object executeSingleObject(String sql, Map params) {
        EntityManager newEm = this.emf.createEntityManager();
        try {
            Query query = createQuery(newEm, sql, new Object[]{params});
            return query.getSingleResult();
        } finally {
            newEm.close();
        }
    }

    /**
     * 分页
     */
    public PageMessage executePage(String select, String from, String groupBy, int page, int limit, String query, String sort) {
        return executePage(select, from, groupBy, new PagingRequest(page, limit, query, sort));
    }

    /**
     * 分页
     */
    public PageMessage executePage(String select, String from, String groupBy, PagingRequest pagingRequest) {

        // Starting with 1=1 lets every condition be appended with a leading and. Values collected
        // in query follow the order of the ? placeholders, matching the positional binding in
        // createQuery.
        StringBuilder where = new StringBuilder(" where 1=1 ");
        List<Object> query = new ArrayList<>();
        for (Map.Entry<String, Object> searchItem : pagingRequest.getSearch().entrySet()) {
            String key = searchItem.getKey();
            Object value = searchItem.getValue();

            // Search keys take the form operator_column, e.g. gte_age with 18 appends and `age`>=?
            // and binds 18. A key that does not split into exactly two parts is ignored, so
            // eq_user_name is skipped.
            String[] fun = key.split("_");
            if (fun.length != 2) {
                continue;
            }
            where.append(" and ").append(quoteIdentifier(fun[1]));
            // The column is quoted in backticks and the operator picks the comparison text; every
            // operator except ISNULL and ISNOTNULL binds at least one value.
            RequestFilter.Operator operator = RequestFilter.Operator.of(fun[0]);
            switch (operator) {
                case EQ:
                    where.append("=?");
                    query.add(value);
                    break;
                case LT:
                    where.append("<?");
                    query.add(value);
                    break;
                case GT:
                    where.append(">?");
                    query.add(value);
                    break;
                case LTE:
                    where.append("<=?");
                    query.add(value);
                    break;
                case GTE:
                    where.append(">=?");
                    query.add(value);
                    break;
                case IN:
                case NIN:
                    where.append(" ").append(operator == RequestFilter.Operator.IN ? "in" : "not in").append(" (");
                    // IN and NIN take one placeholder per element: a Collection or Object[] of
                    // three elements gives (?,?,?) and binds the elements in iteration order.
                    if (value instanceof Collection) {
                        Iterator ite = ((Collection) value).iterator();
                        while (ite.hasNext()) {
                            where.append("?");
                            query.add(ite.next());
                            // 判断是否有下个元素,
                            // 有则拼接","
                            if (ite.hasNext()) {
                                where.append(",");
                            }
                        }
                    }
                    if (value instanceof Object[]) {
                        int length = ((Object[]) value).length;
                        for (int i = 0; i <length; ++i) {
                            Object ite =((Object[]) value)[i];
                            where.append("?");
                            query.add(ite);
                            // 判断是否有下个元素,
                            // 有则拼接","
                            if (i<length-1) {
                                where.append(",");
                            }
                        }
                    }
                    // A comma list in a String gives a value each; any other single value gives one.
                    if (!(value instanceof Collection || value instanceof Object[])) {
                        // e.g. "1,2,3" gives (?,?,?), bound to the strings 1, 2 and 3 as split by
                        // StringTools.
                        if (value instanceof String && ((String) value).contains(",")) {
                            List<String> inList = StringTools.split(((String) value), ",", String.class);
                            for (int i = 0; i < inList.size(); ++i) {
                                String item = inList.get(i);
                                where.append("?");
                                query.add(item);
                                // 判断是否有下个元素,
                                // 有则拼接","
                                if (i < inList.size() - 1) {
                                    where.append(",");
                                }
                            }
                        } else {
                            where.append("?");
                            query.add(value);
                        }
                    }
                    where.append(") ");
                    break;
                case NE:
                    where.append("<>?");
                    query.add(value);
                    break;
                case LIKE:
                    where.append(" like ?");
                    // The value is wrapped in % on both sides so it matches anywhere in the
                    // column; abc binds %abc%.
                    query.add("%" + value + "%");
                    break;
                case ISNULL:
                    where.append(" is null");
                    break;
                case ISNOTNULL: {
                    where.append(" is not null");
                    break;
                }
            }
            where.append(" ");
        }

        StringBuilder orderBy = new StringBuilder();

        Map<String, String> sortBy = pagingRequest.getSortBy();
        // Only the direction desc, in any letter case and after trimming, sorts descending; any
        // other or null direction sorts ascending. Entries are joined by commas in the map's
        // iteration order, e.g. name=DESC then id=null gives order by `name` desc,`id` asc.
        if (!sortBy.isEmpty()) {
            orderBy.append(" order by ");
            int size = sortBy.size(), now = 0;
            for (Map.Entry<String, String> sort : sortBy.entrySet()) {
                String direction = sort.getValue() == null ? "" : sort.getValue().trim();
                orderBy.append(quoteIdentifier(sort.getKey())).append(" ").append("desc".equalsIgnoreCase(direction) ? "desc" : "asc");
                if (++now < size) {
                    orderBy.append(",");
                }
            }
        }
        // from, the built where clause and groupBy are joined with spaces in that order, so the
        // grouping follows the conditions.
        String whereSQL = " " + from + " " + where.toString() + " " + groupBy;
        return executePage(pagingRequest.getPage(),pagingRequest.getLimit(),select, whereSQL, orderBy.toString(),query.toArray());
    }

    /**
     * Trims each dot-separated part, doubles any backtick inside it and wraps it in backticks,
     * e.g. " t.na`me " becomes `t`.`na``me`.
     */
    private String quoteIdentifier(String name) {
        String[] parts = name.trim().split("\\.");
        StringBuilder quoted = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                quoted.append('.');
            }
            quoted.append('`').append(parts[i].trim().replace("`", "``")).append('`');
        }
        return quoted.toString();
    }

    /**
     * 自定义分页条件
     */
    public PageMessage executePage(int page, int limit, String select, String where, String orderBy, Object... params) {
        // page is 1-based and the offset is (page - 1) * limit, so page 3 with limit 10 gives
        // limit 20,10.
        String count = "select count(1) from ({0}) total_rows", limitSql = " limit " + ((page - 1) * limit) + "," + limit;
        String sql = select + " " + where, countSql;
        // The count wraps select and where as a subquery and is built before orderBy is appended,
        // so the count has no ordering. Both queries bind the same params because they contain the
        // same placeholders.
        countSql = StringTools.format(count, sql);
        sql += " " + orderBy;
        try {
            long totalCount = executeSQLForCount(countSql, params);
            List<Map<String, Object>> executeMap = executeMap(sql + limitSql, params);
            return PageMessage.of(page, limit, totalCount, executeMap);
        } catch (Exception e) {
            log.error("count sql: " + countSql);
            log.error("query sql: " + sql);
            log.error("query list: " + JsonTools.beanToJson(params));
            throw e;
        }
    }

    /**
     * Each Hibernate entity persister is cast to SingleTableEntityPersister; for each attribute,
     * its first column name is mapped to the property name.
     */
    public void loadFieldMapping() {
        SessionFactoryImpl sessionFactory = emf.unwrap(SessionFactoryImpl.class);
        Map<String, EntityPersister> persisterMap = sessionFactory.getMetamodel().entityPersisters();
        for (Map.Entry<String, EntityPersister> entity : persisterMap.entrySet()) {
            Class targetClass = entity.getValue().getMappedClass();
            SingleTableEntityPersister persister = (SingleTableEntityPersister) entity.getValue();
            Iterable<AttributeDefinition> attributes = persister.getAttributes();
            Map<String, String> columnMapping = new ConcurrentHashMap<>();
            column2FieldMapping.put(targetClass, columnMapping);
            for (AttributeDefinition attr : attributes) {
                String propertyName = attr.getName();
                String[] columnName = persister.getPropertyColumnNames(propertyName);
                columnMapping.put(columnName[0], propertyName);
            }
        }

        // EntityRef links are found by scanning every package in SpringBootInfo's scan set,
        // keeping only classes that carry the annotation; a class that cannot be loaded has its
        // stack trace printed and is skipped.
        Set<String> scanPackages = SpringBootInfo.ME.getScanPackages();
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(EntityRef.class));
        scanPackages.forEach(pkg -> {
            Set<BeanDefinition> beanDefinitionSet = provider.findCandidateComponents(pkg);

            for (BeanDefinition beanDefinition : beanDefinitionSet) {
                String beanClassName = beanDefinition.getBeanClassName();
                try {
                    Class<?> entityRefBean = Class.forName(beanClassName);
                    Annotation entityRefInfo = AnnotationTools.findClassAnnotation(entityRefBean, EntityRef.class);
                    if (entityRefInfo != null) {
                        Class<?> targetBean = ((EntityRef) entityRefInfo).value();
                        entityRef.put(entityRefBean, targetBean);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
