package com.elsazo.framework.core.orm.service;

import com.elsazo.framework.core.orm.request.PagingRequest;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

/**
 * Search-map keys use the "OPERATOR_field" form, for example "EQ_name" or "GT_age".
 */
public interface BaseService<T, ID extends Serializable> {


    /**
     * 保存实体
     *
     * @param entity
     */
    T saveOrUpdate(T entity);

    /**
     * 批量保存
     *
     * @param entities
     */
    Iterable<T> batchSave(Iterable<T> entities);


    /**
     * 批量更新
     *
     * @param entities
     */
    Iterable<T> batchUpdate(Iterable<T> entities);

    /**
     * 删除实体
     *
     * @param entity
     */
    void delete(T entity);

    /**
     * 删除实体
     *
     * @param id
     */
    void delete(ID id);

    /**
     * 删除实体
     *
     * @param entities
     */
    void delete(Iterable<T> entities);


    /**
     * 删除实体
     *
     * @param ids
     */
    void delete(Collection<ID> ids);


    /**
     * 删除实体
     *
     * @param idList
     */
    @Deprecated
    void deleteByIdIn(Collection<ID> idList);


    /**
     * id读取实体
     *
     * @param id
     */
    T getById(ID id);


    /**
     * 多条件判断存在实体
     *
     * @param entity
     */
    boolean exists(Example<T> entity);

    /**
     * 按Map参数查询
     *
     * @param page
     * @param rows
     * @param searchParams
     * @param sort
     */
    Page<T> findPaging(Integer page, Integer rows, Map<String, Object> searchParams, Sort sort);


    /**
     * 按Specification参数查询
     *
     * @param page
     * @param rows
     * @param specification
     * @param sort
     */
    Page<T> findPaging(Integer page, Integer rows, Specification specification, Sort sort);


    /**
     * 按分页请求查询
     *
     * @param request
     */
    Page<T> findPaging(PagingRequest request);


    /**
     * 按Specification参数查询
     *
     * @param spec
     * @param sort
     */
    List<T> findAll(Specification<T> spec, Sort sort);


    /**
     * 查询全部
     */
    List<T> findAll();

    /**
     * 按Map参数查询
     *
     * @param searchParams
     */
    List<T> findAll(Map<String, Object> searchParams);

    /**
     * 按Map参数查询
     *
     * @param searchParams
     * @param sort
     */
    List<T> findAll(Map<String, Object> searchParams, Sort sort);


    /**
     * 按属性查询
     *
     * @param property
     * @param value
     * @param sort
     */
    List<T> findByProperty(String property, Object value, Sort sort);


    /**
     * 按属性查询
     *
     * @param property
     * @param value
     */
    List<T> findByProperty(String property, Object value);


    /**
     * 获取底层EntityManager
     *
     * @return EntityManager
     */
    EntityManager getEntityManager();


}
