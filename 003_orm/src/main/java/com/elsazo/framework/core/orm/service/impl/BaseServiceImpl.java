/*
 * Implements the generic CRUD and query service by delegating to a BaseDAO that the constructor
 * receives. Map-based searches pass through RequestFilter.parse and JpaSpecification to become a
 * Specification. Every paged query ends in the Specification overload of findPaging, which turns
 * the 1-based page into Spring's 0-based PageRequest.
 */
package com.elsazo.framework.core.orm.service.impl;

import com.elsazo.framework.core.orm.dao.BaseDAO;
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
 * @param <T> 实体类
 */
public class BaseServiceImpl<T, ID extends Serializable> implements BaseService<T, ID> {

    private BaseDAO<T, ID> baseDAO;

    /**
     * Filled by field injection, while baseDAO comes through the constructor.
     */
    @Resource
    private EntityManager entityManager;

    public BaseServiceImpl(BaseDAO<T, ID> baseDAO) {
        this.baseDAO = baseDAO;
    }

    @Override
    public Page<T> findPaging(Integer page, Integer rows, Map<String, Object> searchParams, Sort sort) {
        return findPaging(page, rows, buildSpecification(searchParams), sort);
    }

    @Override
    public Page<T> findPaging(Integer page, Integer rows, Specification specification, Sort sort) {
        // Page 2 with 15 rows becomes PageRequest.of(1, 15, sort) and covers rows 15 to 29.
        // PageRequest.of throws IllegalArgumentException when page or rows is below 1.
        return baseDAO.findAll(specification, PageRequest.of(page - 1, rows, sort));
    }

    @Override
    public Page<T> findPaging(PagingRequest request) {
        // Only page, limit, search and sort are read here, so handler changes apply only if
        // searchhandler() has already run.
        return findPaging(request.getPage(), request.getLimit(), request.getSearch(), request.sort());
    }


    @Override
    public List<T> findAll(Map<String, Object> searchParams) {
        return findAll(searchParams, Sort.unsorted());
    }

    @Override
    public List<T> findAll(Map<String, Object> searchParams, Sort sort) {
        Specification<T> spec = buildSpecification(searchParams);
        return findAll(spec, sort);
    }

    @Override
    public List<T> findAll(Specification<T> spec, Sort sort) {
        // A null sort is allowed and falls back to the DAO's unsorted query.
        if (sort != null) {
            return baseDAO.findAll(spec, sort);
        } else {
            return baseDAO.findAll(spec);
        }
    }

    @Override
    public List<T> findAll() {
        return baseDAO.findAll();
    }


    @Override
    public List<T> findByProperty(String property, Object value, Sort sort) {
        // The property goes through RequestFilter.of, so it needs an operator prefix such as
        // "EQ_name"; a bare "name" with a non-blank value throws.
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put(property, value);

        return findAll(searchParams, sort);
    }

    @Override
    public List<T> findByProperty(String property, Object value) {
        return findByProperty(property, value, Sort.unsorted());
    }


    private Specification<T> buildSpecification(Map<String, Object> searchParams) {
        return new JpaSpecification<T>(RequestFilter.parse(searchParams).values());
    }

    @Override
    public T getById(ID id) {
        return baseDAO.getById(id);
    }

    @Override
    public T saveOrUpdate(T entity) {
        // saveAndFlush writes at once, so constraint violations surface in this call rather than
        // at commit.
        return baseDAO.saveAndFlush(entity);
    }

    /**
     * 批量保存
     *
     * @param entities
     */
    @Override
    @Transactional
    public Iterable<T> batchSave(Iterable<T> entities) {
        // @Transactional runs the whole batch in one transaction, so a runtime failure rolls back
        // every entity in it.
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
    public void delete(T entity) {
        baseDAO.delete(entity);
    }

    @Override
    public void delete(ID id) {
        baseDAO.deleteById(id);
    }

    @Override
    public void delete(Iterable<T> entities) {
        // deleteInBatch removes all given entities with a single query rather than one remove per
        // entity.
        baseDAO.deleteInBatch(entities);
    }


    @Override
    public void delete(Collection<ID> ids) {
        // Ids with no row are absent from dbList, so they are ignored instead of raising an error.
        List<T> dbList = baseDAO.findAllById(ids);
        baseDAO.deleteInBatch(dbList);
    }

    @Override
    public boolean exists(Example<T> entity) {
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
