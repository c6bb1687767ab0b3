/*
 * Fluent query builder over a FreeMarker template: the parameters collected through param and
 * addParams serve both as the template model and as named bind parameters for RunSQL. The SQL text
 * is rendered on the first getSql call and cached, so parameter changes after that alter only the
 * bound values, not the rendered text. The paging methods parse the rendered SQL as a MySQL select
 * with Druid and set its limit and offset; counts run on a copy without order by.
 */
package com.elsazo.framework.core.orm.bin;

import com.elsazo.framework.common.message.PageMessage;
import com.elsazo.framework.common.spring.SpringContext;
import com.elsazo.framework.common.tools.JsonTools;
import com.elsazo.framework.common.tools.StringTools;
import com.elsazo.framework.core.orm.tools.FreemarkerTools;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLQueryExpr;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;

import freemarker.template.Template;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * 模板构建者
 */
public class TemplateBuilder {

    // 模板参数
    private Map<String, Object> params;
    private RunSQL runSQL;
    private Template template;

    private String sql;

    public TemplateBuilder(Template template) {
        this.template = template;
        this.runSQL = SpringContext.getBean(RunSQL.class);
        this.params = new HashMap<>();
    }

    public TemplateBuilder param(String name, Object value) {
        this.params.put(name, value);
        return this;
    }

    public TemplateBuilder addParams(Map<String, Object> params) {
        this.params.putAll(params);
        return this;
    }

    public TemplateBuilder removeParamKey(String key) {
        this.params.remove(key);
        return this;
    }

    /**
     * 直接查询
     */
    public List<Map<String, Object>> query() {
        return runSQL.executeMap(getSql(), this.params);
    }

    /**
     * The count query comes from a clone with order by removed, so the page query keeps its
     * ordering; page 2 with limit 20 sets limit 20 offset 20. Both queries bind the same map.
     */
    public PageMessage query(int page, int limit) {
        SQLExpr exp = SQLUtils.toMySqlExpr(getSql());
        MySqlSelectQueryBlock select = (MySqlSelectQueryBlock) (((SQLQueryExpr) exp).getSubQuery().getQuery());
        MySqlSelectQueryBlock rmOrderBy = select.clone();
        rmOrderBy.setOrderBy(null);
        String countSql = StringTools.format("select count(0) from ({0}) forCount", rmOrderBy.toString());
        long totalCount = runSQL.executeSQLForCount(countSql, this.params);
        select.limit(limit, (page - 1) * limit);
        List<Map<String, Object>> executeMap = runSQL.executeMap(select.toString(), this.params);
        return PageMessage.of(page, limit, totalCount, executeMap);
    }

    /**
     * The page data is converted to a list of clazz through a JSON round trip.
     */
    public <T> PageMessage<T> query(int page, int limit, Class<T> clazz) {
        PageMessage query = query(page, limit);
        Object data = query.getData();
        query.setData(JsonTools.jsonToList(JsonTools.beanToJson(data), clazz));
        return query;
    }

    /**
     * 查询一个结果
     */
    public Object querySingleResult() {
        return runSQL.executeSingleObject(getSql(), this.params);
    }

    /**
     * 查询 映射bean
     */
    public <T> List<T> query(Class<T> clazz) {
        return runSQL.executeObject(getSql(), clazz, this.params);
    }

    /**
     * Same limit rewrite as query(page, limit) but without a count; rows are mapped to beans by
     * executeObject.
     */
    public <T> List<T> queryList(int page, int limit, Class<T> clazz) {
        SQLExpr exp = SQLUtils.toMySqlExpr(getSql());
        MySqlSelectQueryBlock select = (MySqlSelectQueryBlock) (((SQLQueryExpr) exp).getSubQuery().getQuery());
        select.limit(limit, (page - 1) * limit);
        return runSQL.executeObject(select.toString(), clazz, this.params);
    }

    /**
     * Takes the first page.
     */
    public <T> List<T> queryList(int limit, Class<T> clazz) {
        return queryList(1, limit, clazz);
    }

    public List<Map<String, Object>> queryList(int page, int limit) {
        SQLExpr exp = SQLUtils.toMySqlExpr(getSql());
        MySqlSelectQueryBlock select = (MySqlSelectQueryBlock) (((SQLQueryExpr) exp).getSubQuery().getQuery());
        select.limit(limit, (page - 1) * limit);
        return runSQL.executeMap(select.toString(), this.params);
    }

    public List<Map<String, Object>> queryList(int limit) {
        return queryList(1, limit);
    }

    /**
     * 更新
     * 事务
     */
    public int update() {
        // The map reaches executeUpdate as a single object, so it binds by name inside that
        // method's own transaction.
        return runSQL.executeUpdate(getSql(), this.params);
    }

    /**
     * 更新
     * 不开启事务
     */
    public int updateWithoutTx(EntityManager entityManager) {
        // The caller's manager and transaction govern the update; nothing is committed or closed
        // here.
        return runSQL.executeUpdateWithoutTx(entityManager, getSql(), this.params);
    }

    private String templateSql() {
        return FreemarkerTools.processTemplate(template, this.params).trim();
    }

    public String getSql() {
        // Renders and trims the template on the first call only.
        return sql == null ? sql = templateSql() : sql;
    }
}
