package com.elsazo.framework.core.orm.dao;

import com.elsazo.framework.core.orm.bin.TemplateBuilder;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.PagingAndSortingRepository;

/**
 * Spring Data creates no repository for this interface itself; only the entity DAOs that extend it
 * get one.
 */
@NoRepositoryBean
public interface BaseDAO<T, ID extends Serializable> extends PagingAndSortingRepository<T, ID>, JpaSpecificationExecutor<T>, JpaRepository<T, ID> {

    /**
     * 根据id查询出单条记录
     */
    T getById(Serializable id);

    /**
     * 根据id列表查询出列表记录，并过滤掉被逻辑删除的数据
     */
    List<T> findByIdIn(Collection<ID> ids);

    /**
     * template sql query，return List<Map>
     *
     * @param templateId
     * @param params
     * @return
     */
    List<Map<String, Object>> templateQuery(String templateId, Map params);

    /**
     * template sql query，return List<T>
     *
     * @param templateId
     * @param params
     * @param clazz
     * @return
     */
    List<T> templateQuery(String templateId, Map params, Class<T> clazz);

    /**
     * template sql update
     *
     * @param templateId
     * @param params
     * @return
     */
    int templateUpdate(String templateId, Map params);

    /**
     * using TemplateBuilder for building search-condition of the sql
     *
     * @return
     */
    TemplateBuilder templateBuilder(String templateId);

    /**
     * render the template to the final sql
     *
     * @param templateId
     * @param params
     * @return
     */
    String templateSql(String templateId, Map params);
    /**
     * Same as templateSql(templateId, params) with an empty parameter map, so every template
     * parameter is absent.
     */
    String templateSql(String templateId);

    /**
     * persists the entities, flushing and clearing the persistent context every batch_size entities
     *
     * @param entities
     * @param <S>
     * @return
     */
    <S extends T> Iterable<S> batchSave(Iterable<S> entities);

    /**
     * merges the entities, flushing and clearing the persistent context every batch_size entities
     *
     * @param entities
     * @param <S>
     * @return
     */
    <S extends T> Iterable<S> batchUpdate(Iterable<S> entities);

    /**
     * template sql，use EntityManager directly
     *
     * @param entityManager
     * @param templateId
     * @param params
     * @return
     */
    int templateUpdate(EntityManager entityManager, String templateId, Map params);
}
