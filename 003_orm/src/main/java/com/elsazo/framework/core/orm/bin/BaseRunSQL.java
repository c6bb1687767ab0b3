/*
 * Runs native SQL and JPA criteria queries through the factory held in emf, which a subclass
 * injects through setEntityManagerFactory before any query runs. The executeSQL overloads,
 * executeSQLSingleResult and executeUpdate(String, Object) each open a fresh EntityManager and
 * close it in a finally block. Parameters go through createQuery: a lone Map argument binds named
 * parameters, and any other arguments bind positional ones from index 1. For work spanning several
 * statements, txBegin hands out a manager with an open transaction, executeUpdateWithoutTx runs
 * statements on it, and txCommit or txRollBack ends the transaction and closes the manager.
 */
package com.elsazo.framework.core.orm.bin;

import com.elsazo.framework.common.tools.ObjectTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

public abstract class BaseRunSQL {

    protected EntityManagerFactory emf;
    public abstract void setEntityManagerFactory(EntityManagerFactory emf);

    /**
     * The returned manager stays open with an active transaction until it is passed to txCommit or
     * txRollBack, which also close it.
     */
    public EntityManager txBegin() {
        EntityManager newEm = this.emf.createEntityManager();
        EntityTransaction newTx = newEm.getTransaction();
        newTx.begin();
        return newEm;
    }

    /**
     * Null is ignored; the finally block closes the manager even when the commit throws.
     */
    public void txCommit(EntityManager entityManager) {
        if (entityManager != null) {
            try {
                entityManager.getTransaction().commit();
            } finally {
                entityManager.close();
            }
        }
    }

    /**
     * Same shape as txCommit: a failing rollback still closes the manager, and null is ignored.
     */
    public void txRollBack(EntityManager entityManager) {
        if (entityManager != null) {
            try {
                entityManager.getTransaction().rollback();
            } finally {
                entityManager.close();
            }
        }
    }

    /**
     * Positional binding: arguments bind to ?1, ?2 and so on in order, e.g. (sql, 7, "a") sets 1
     * to 7 and 2 to "a". When the Map path is taken, the native query made here is dropped,
     * because that overload builds its own.
     */
    protected Query createQuery(EntityManager entityManager, String sql, Object... params) {
        Query query = entityManager.createNativeQuery(sql);
        if (ObjectTools.isNotBlank(params)) {
            // A single Map argument means named parameters; RunSQL.executeMap(String, Map) and
            // TemplateBuilder reach the named path this way.
            if (params.length == 1 && params[0] instanceof Map) {
                return createQuery(entityManager, sql, ((Map) params[0]));
            }
            for (int i = 0; i < params.length; i++) {
                query.setParameter(i + 1, params[i]);
            }
        }
        return query;
    }

    /**
     * Named binding by map key; entries whose value is null are skipped rather than bound as null.
     */
    protected Query createQuery(EntityManager entityManager, String sql, Map<String, Object> params) {
        Query query = entityManager.createNativeQuery(sql);
        if (ObjectTools.isNotBlank(params)) {
            for (String o : params.keySet()) {
                if (params.get(o) == null) {
                    continue;
                }
                query.setParameter(o, params.get(o));
            }
        }
        return query;
    }

    public <T> List<T> executeSQL(String sql, Class<T> clazz) {
        return executeSQL(sql, null, clazz);
    }

    /**
     * Rows are mapped to clazz through the native query's result class; unlike createQuery, every
     * entry is bound here, null values included.
     */
    public <T> List<T> executeSQL(String sql, Map<String, Object> parameters, Class<T> clazz) {
        EntityManager newEm = this.emf.createEntityManager();
        try {
            Query query = newEm.createNativeQuery(sql, clazz);
            if (parameters != null) {
                for (Map.Entry<String, Object> p : parameters.entrySet()) {
                    query.setParameter(p.getKey(), p.getValue());
                }
            }
            return query.getResultList();
        } finally {
            newEm.close();
        }
    }

    public List<?> executeSQL(String sql) {
        return executeSQL(sql, new HashMap<>());
    }

    /**
     * A null or empty map binds nothing, and the rows come back in the form the provider returns,
     * through executeQuery.
     */
    public List<?> executeSQL(String sql, Map<String, Object> parameters) {
        EntityManager newEm = this.emf.createEntityManager();
        try {
            Query query = newEm.createNativeQuery(sql);
            if (parameters != null && parameters.size() > 0) {
                for (Map.Entry<String, Object> p : parameters.entrySet()) {
                    query.setParameter(p.getKey(), p.getValue());
                }
            }
            return executeQuery(query);
        } finally {
            newEm.close();
        }
    }

    public List<?> executeSQL(CriteriaQuery<?> query) {
        EntityManager newEm = this.emf.createEntityManager();
        try {
            return executeQuery(newEm.createQuery(query));
        } finally {
            newEm.close();
        }
    }

    /**
     * JPA's getSingleResult throws NoResultException or NonUniqueResultException when the query
     * yields zero rows or several.
     */
    public Object executeSQLSingleResult(String sql) {
        EntityManager newEm = this.emf.createEntityManager();
        try {
            return newEm.createNativeQuery(sql).getSingleResult();
        } finally {
            newEm.close();
        }
    }


    public List<?> executeQuery(Query query) {
        return query.getResultList();
    }

    private CriteriaBuilder getCriteriaBuilder() {
        return this.emf.createEntityManager().getCriteriaBuilder();
    }

    /**
     * 执行原生sql
     */
    private int executeUpdate(String sql, Object... params) {
        // The cast to Object makes this call resolve to the public executeUpdate(String, Object)
        // and pass the array whole; without it, the more specific overload would be this varargs
        // method itself.
        return executeUpdate(sql, (Object) params);
    }

    /**
     * Dispatches on params: a Map binds by name, an Object[] binds positionally, and any other
     * single value becomes the only positional parameter, e.g. executeUpdate("delete from t where
     * id=?", 5) binds ?1 to 5. The query is built first, and the statement then commits in its own
     * transaction.
     */
    public int executeUpdate(String sql, Object params) {
        EntityManager newEm = this.emf.createEntityManager();
        try {
            Query query;
            if (params instanceof Map) {
                query = createQuery(newEm, sql, ((Map) params));
            } else {
                query = createQuery(newEm, sql, params instanceof Object[] ? (Object[]) params : new Object[]{params});
            }
            EntityTransaction newTx = newEm.getTransaction();
            newTx.begin();
            int count = query.executeUpdate();
            newTx.commit();
            return count;
        } finally {
            // An update that failed before the commit is rolled back.
            if (newEm.getTransaction().isActive()) {
                newEm.getTransaction().rollback();
            }
            newEm.close();
        }
    }

    /**
     * Runs on a manager the caller holds, such as one from txBegin; the caller's transaction
     * decides whether the change commits, and the manager is left open.
     */
    public int executeUpdateWithoutTx(EntityManager entityManager, String sql, Object... params) {
        Query query = createQuery(entityManager, sql, params);
        return query.executeUpdate();
    }

    /**
     * Map overload of the above: binds by name and skips null values.
     */
    public int executeUpdateWithoutTx(EntityManager entityManager, String sql, Map params) {
        Query query = createQuery(entityManager, sql, params);
        return query.executeUpdate();
    }

}
