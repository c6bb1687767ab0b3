/*
 * Holds an SQL string together with its positional parameters, exactly as handed to the
 * constructor.
 */
package com.elsazo.framework.core.orm.bin;

/**
 * SQL语句及其按位置绑定的参数
 */
public class SqlPara {

    private String sql;

    private Object[] para;

    public SqlPara(String sql, Object... para) {
        this.sql = sql;
        this.para = para;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getPara() {
        return para;
    }
}
