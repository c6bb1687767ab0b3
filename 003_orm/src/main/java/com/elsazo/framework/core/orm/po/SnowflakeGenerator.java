/*
 * Supplies Hibernate entity ids by asking a shared IdWorker for its next id; TYPE holds this
 * class's full name for places that reference a generator by class-name string.
 */
package com.elsazo.framework.core.orm.po;

import com.elsazo.framework.common.tools.IdWorker;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

public class SnowflakeGenerator implements IdentifierGenerator {

    /**
     * 本生成器的完整类名
     */
    public static final String TYPE = "com.elsazo.framework.core.orm.po.SnowflakeGenerator";

    /**
     * 雪花算法生成器
     */
    private static final IdWorker idWorker = new IdWorker();

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
        // Every entity using this generator draws from the same static IdWorker.
        return idWorker.nextId();
    }
}
