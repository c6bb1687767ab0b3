/*
 * Implements the same service contract for entities that carry a del flag, marking rows as deleted
 * instead of removing them. Every findPaging and findAll overload combines requisite(), an EQ_del
 * = false filter, with the caller's Specification, so flagged rows stay out of the results. Saving
 * defaults the flag to false; deleting sets it to true and saves the entity.
 */
package com.elsazo.framework.core.orm.service.impl;

import com.elsazo.framework.core.orm.dao.BaseDAO;
import com.elsazo.framework.core.orm.po.LogicDeletePo;
import com.elsazo.framework.core.orm.request.PagingRequest;
import com.elsazo.framework.core.orm.request.RequestFilter;
import com.elsazo.framework.core.orm.service.BaseService;
import com.elsazo.framework.core.orm.specification.JpaSpecification;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.EntityManager;

import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;

/**
 * 支持逻辑删除操作
 *
 * @param <T> 实体类
 */
public class LogicDeleteServiceImpl<T extends LogicDeletePo, ID extends Serializable> implements BaseService<T, ID> {

    private BaseDAO<T, ID> baseDAO;

    @Resource
    private EntityManager entityManager;

    public LogicDeleteServiceImpl(BaseDAO<T, ID> baseDAO) {
        this.baseDAO = baseDAO;
    }


    /**
     * 批量保存
     *
     * @param entities
     */
    @Override
    @Transactional
    public Iterable<T> batchSave(Iterable<T> entities) {
        return baseDAO.batchSave(entities);
    }

    /**
     * 批量更新
     *
     * @param entities
     */
    @Override
    @Transactional
    public Iterable<T> batchUpdate(Iterable<T> entities) {
        return baseDAO.batchUpdate(entities);
    }

    @Override
    public Page<T> findPaging(Integer page, Integer rows, Map<String, Object> searchParams, Sort sort) {
        Specification<T> spec = buildSpecification(searchParams);
        return findPaging(page, rows, spec, sort);

    }

    @Override
    public Page<T> findPaging(Integer page, Integer rows, Specification specification, Sort sort) {
        // The caller's specification is joined with and(), so a null specification leaves only the
        // not-deleted filter.
        Specification requisite = requisite();
        if (specification != null) {
            requisite = requisite.and(specification);
        }
        return baseDAO.findAll(requisite, PageRequest.of(page - 1, rows, sort));

    }


    /**
     * Uses the same parse path as user searches: key "EQ_del" becomes operator EQ on field "del"
     * with value false.
     */
    public Specification requisite() {
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put("EQ_del", false);
        return buildSpecification(searchParams);
    }

    @Override
    public Page<T> findPaging(PagingRequest request) {
        return findPaging(request.getPage(), request.getLimit(), request.getSearch(), request.sort());
    }

    @Override
    public List<T> findAll(Map<String, Object> searchParams) {
        // The null sort makes findAll(spec, sort) run the DAO's unsorted query.
        return findAll(searchParams, null);
    }

    @Override
    public List<T> findAll(Map<String, Object> searchParams, Sort sort) {
        Specification<T> spec = buildSpecification(searchParams);
        return findAll(spec, sort);
    }

    @Override
    public List<T> findAll(Specification<T> spec, Sort sort) {
        Specification requisite = requisite();
        if (spec != null) {
            requisite = requisite.and(spec);
        }

        if (sort != null) {
            return baseDAO.findAll(requisite, sort);
        } else {
            return baseDAO.findAll(requisite);
        }
    }

    @Override
    public List<T> findAll() {
        return baseDAO.findAll(requisite());
    }

    @Override
    public List<T> findByProperty(String property, Object value, Sort sort) {
        Map<String, Object> searchParams = new HashMap<>();
        // The property needs an operator prefix such as "EQ_name". If the property is itself
        // "EQ_del", the caller's value replaces false here, but requisite() in findAll still
        // requires del = false.
        searchParams.put("EQ_del", false);
        searchParams.put(property, value);
        return findAll(searchParams, sort);
    }

    @Override
    public List<T> findByProperty(String property, Object value) {
        return findByProperty(property, value, null);
    }


    private Specification<T> buildSpecification(Map<String, Object> searchParams) {
        return new JpaSpecification<T>(RequestFilter.parse(searchParams).values());
    }

    @Override
    public T getById(ID id) {
        // The DAO reports a row already flagged as deleted as absent.
        if (id == null) {
            // Returning null means delete(ID) with a null id passes null to delete(T), which does
            // nothing.
            return null;
        }
        return baseDAO.getById(id);
    }

    @Override
    public T saveOrUpdate(T entity) {
        // Defaulting to false lets new rows satisfy the EQ_del = false filter of requisite().
        if (entity.getDel() == null) {
            entity.setDel(false);
        }
        return baseDAO.saveAndFlush(entity);
    }

    @Override
    public void delete(T entity) {
        if (entity != null) {
            // The row stays and only its flag changes. save does not flush, so the update is
            // written when the persistence context flushes.
            entity.setDel(true);
            baseDAO.save(entity);
        }
    }

    @Override
    public void delete(ID id) {
        T entity = getById(id);
        delete(entity);
    }

    @Override
    public void delete(Iterable<T> entities) {
        if (entities != null) {
            for (T entity : entities) {
                // Each entity is flagged and saved one at a time; a null iterable does nothing.
                entity.setDel(true);
                baseDAO.save(entity);
            }
        }
    }

    @Override
    public void delete(Collection<ID> ids) {
        // findAllById applies no del filter, so rows already flagged are loaded and saved again
        // with del still true.
        List<T> dbList = baseDAO.findAllById(ids);
        delete(dbList);
    }

    @Override
    public boolean exists(Example<T> entity) {
        // This changes the caller's probe: a non-null del takes part in example matching, so only
        // undeleted rows count, whatever del the probe held before.
        entity.getProbe().setDel(false);
        return baseDAO.exists(entity);
    }

    @Override
    public void deleteByIdIn(Collection<ID> idList) {
        delete(idList);
    }

    @Override
    public EntityManager getEntityManager() {
        return this.entityManager;
    }

}
