/*
 * Extends Spring Data's SimpleJpaRepository with three additions: logical-delete handling for
 * entities implementing LogicDeletePo, Freemarker SQL templates, and chunked persist/merge.
 * Templates are read from classpath files named after each entity class (sqls/<package
 * path>/<Class>.sftl). Each file is split at lines starting with "##" into named templates, cached
 * per entity class in templateIdMap; the file resource and its modification time are kept
 * alongside so debug mode can reload it. Every template method goes through templateSql, which
 * loads the templates lazily, renders one with the caller's params and hands the SQL plus the same
 * params to RunSQL. Loading happens in afterPropertiesSet or on the first template lookup,
 * whichever comes first.
 */
package com.elsazo.framework.core.orm.dao.impl;

import com.elsazo.framework.common.exception.SQLTemplateException;
import com.elsazo.framework.common.spring.SpringContext;
import com.elsazo.framework.config.ElsazoConfig;
import com.elsazo.framework.core.orm.bin.RunSQL;
import com.elsazo.framework.core.orm.bin.TemplateBuilder;
import com.elsazo.framework.core.orm.dao.BaseDAO;
import com.elsazo.framework.core.orm.po.LogicDeletePo;
import com.elsazo.framework.core.orm.tools.FreemarkerTools;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

/**
 * The superclass is bound with Serializable as its id type, so getById and findByIdIn accept any
 * Serializable id regardless of ID.
 */
public class BaseDAOImpl<T, ID extends Serializable> extends SimpleJpaRepository<T, Serializable> implements BaseDAO<T, Serializable>, InitializingBean {

    private Logger log = LoggerFactory.getLogger(BaseDAOImpl.class);

    private final EntityManager entityManager;

    private Class<T> domainClass;

    /**
     * Template file per entity class, kept so reloadIfPossible can re-read it without searching
     * the classpath again.
     */
    private Map<Class<?>, Resource> sqlResources = new ConcurrentHashMap<>();

    /**
     * Modification time of each template file when it was last parsed; reloadIfPossible compares
     * the file's current time against it.
     */
    private Map<Class<?>, Long> lastModified = new ConcurrentHashMap<>();

    /**
     * Parsed templates grouped by entity class, each keyed by its full id such as
     * com.x.User.findByName.
     */
    private Map<Class<?>, Map<String, Template>> templateIdMap = new ConcurrentHashMap<>();

    private Configuration configuration;

    /**
     * Stays null until initSqlTemplate runs; getTemplate and afterPropertiesSet treat null as
     * "templates not loaded yet".
     */
    private RunSQL runSQL;

    private ElsazoConfig elsazoConfig;

    public BaseDAOImpl(Class<T> domainClass, EntityManager em) {
        super(domainClass, em);
        this.entityManager = em;
        this.domainClass = domainClass;
    }

    public BaseDAOImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager em) {
        super(entityInformation, em);
        this.entityManager = em;
        this.domainClass = entityInformation.getJavaType();
    }

    /**
     * 查询单条记录
     *
     * @param id
     * @return
     */
    public T getById(Serializable id) {
        // A missing row and a logically deleted row both come back as null, so callers cannot tell
        // them apart.
        Optional<T> findOne = this.findById(id);
        T one = null;
        if (findOne.isPresent()) {
            one = findOne.get();
        }
        if (one instanceof LogicDeletePo && ((LogicDeletePo) one).getDel()) {
            return null;
        }
        return one;
    }

    /**
     * 查询列表记录
     *
     * @param ids
     * @return
     */
    public List<T> findByIdIn(Collection ids) {
        List<T> allById = this.findAllById(ids);
        if (!allById.isEmpty()) {
            T t = allById.get(0);
            // Only the first result's type is checked, and it decides whether every element is
            // cast to LogicDeletePo and filtered on getDel.
            if (t instanceof LogicDeletePo) {
                return allById.stream().filter(item -> !((LogicDeletePo) item).getDel()).collect(Collectors.toList());
            }
        }
        return allById;
    }

    /**
     * 更新或者保存，只会填充默认参数值
     *
     * @param entity
     * @return
     * @param <S>
     */
    @SuppressWarnings("unchecked")
    public <S extends T> S save(S entity) {
        // Logical-delete entities with del unset get false before saving, so later getDel checks
        // see a value.
        if (entity instanceof LogicDeletePo) {
            Boolean del = ((LogicDeletePo) entity).getDel();
            if (del == null) {
                ((LogicDeletePo) entity).setDel(false);
            }
        }
        return (S) super.save(entity);
    }

    /**
     * 执行更新SQL
     *
     * @param templateId
     * @param params
     * @return
     */
    @Override
    public int templateUpdate(String templateId, Map params) {
        // The same params drive both the template rendering and the statement RunSQL executes.
        String templateSql = this.templateSql(templateId, params);
        return runSQL.executeUpdate(templateSql, params);
    }

    /**
     * 执行更新SQL
     *
     * @param entityManager
     * @param templateId
     * @param params
     * @return
     */
    @Override
    public int templateUpdate(EntityManager entityManager, String templateId, Map params) {
        String templateSql = this.templateSql(templateId, params);
        // Uses the caller's EntityManager and RunSQL's executeUpdateWithoutTx instead of
        // executeUpdate.
        return runSQL.executeUpdateWithoutTx(entityManager, templateSql, params);
    }

    /**
     * 查询列表，以map形式返回数据
     *
     * @param templateId
     * @param params
     * @return
     */
    @Override
    public List<Map<String, Object>> templateQuery(String templateId, Map params) {
        String templateSql = this.templateSql(templateId, params);
        return runSQL.executeMap(templateSql, params);
    }

    /**
     * 查询列表，以Bean的形式返回数据
     *
     * @param templateId
     * @param params
     * @param clazz
     * @return
     */
    @Override
    public List<T> templateQuery(String templateId, Map params, Class<T> clazz) {
        String templateSql = this.templateSql(templateId, params);
        return runSQL.executeObject(templateSql, clazz, params);
    }

    /**
     * 返回SQL构建器
     *
     * @param templateId
     * @return com.elsazo.framework.core.orm.bin.TemplateBuilder
     */
    @Override
    public TemplateBuilder templateBuilder(String templateId) {
        // Looks the template up without rendering it, and without the not-found check that
        // templateSql performs.
        return new TemplateBuilder(getTemplate(templateId));
    }

    /**
     * 获取最终SQL
     *
     * @param templateId
     * @param params
     * @return
     */
    @Override
    public String templateSql(String templateId, Map params) {
        Template template = this.getTemplate(templateId);
        if (template == null) {
            // The message carries the class-qualified id, e.g. com.x.User.findByName, which is the
            // key actually looked up.
            throw new SQLTemplateException("template " + parseTemplateId(templateId) + " not found");
        }
        // The rendered text is trimmed, which drops blank lines that directives leave at the start
        // or end.
        return FreemarkerTools.processTemplate(template, params).trim();
    }

    @Override
    public String templateSql(String templateId) {
        // Renders with an empty map, for templates that need no parameters.
        return this.templateSql(templateId, new HashMap());
    }

    /**
     * 获取SQL模板
     *
     * @param templateId
     * @return
     */
    private Template getTemplate(String templateId) {
        // Loading runs when dependencies have not been fetched yet or when no templates are
        // recorded for this domain class.
        if (runSQL == null || !templateIdMap.containsKey(domainClass)) {
            //懒加载，需要使用的时候才进行加载
            initSqlTemplate();
        }
        // In debug mode every lookup checks the file's modification time and re-parses the file
        // when it is newer.
        if (elsazoConfig.getDebug()) {
            this.reloadIfPossible();
        }
        Map<String, Template> templateMap = templateIdMap.get(domainClass);
        if (templateMap == null) {
            return null;
        }
        return templateMap.get(parseTemplateId(templateId));
    }

    /**
     * 获取解析好的templateId
     *
     * @param id
     * @return
     */
    private String parseTemplateId(String id) {
        // For example, domain class com.x.User and id findByName give com.x.User.findByName,
        // matching the keys loadTemplate builds.
        return domainClass.getName() + "." + id;
    }

    /**
     * 查找SQL模板
     */
    @SuppressWarnings("unchecked")
    private void initSqlTemplate() {
        // Dependencies are looked up from the Spring context here rather than passed to the
        // constructor.
        runSQL = SpringContext.getBean(RunSQL.class);
        elsazoConfig = SpringContext.getBean(ElsazoConfig.class);
        configuration = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        try {
            // Every entity in the metamodel is scanned, not only this repository's domain class,
            // so each instance caches templates for all entities that have a file.
            Set<EntityType<?>> entities = entityManager.getMetamodel().getEntities();
            for (EntityType<?> entity : entities) {
                Resource resource = getResource(entity.getJavaType().getTypeName());
                if (resource != null && resource.exists()) {
                    sqlResources.put(entity.getJavaType(), resource);
                    lastModified.put(entity.getJavaType(), resource.lastModified());
                    loadTemplate(entity.getJavaType(), resource);
                }
            }
        } catch (IOException e) {
            log.error("read sql template error:" + e.getMessage(), e);
            // A read failure is logged and then ends the JVM with status -1.
            System.exit(-1);
        }
    }

    /**
     * 获取SQL模板资源文件
     *
     * @param classTypeName
     * @return
     */
    private Resource getResource(String classTypeName) {
        String templateLocation = "classpath*:sqls/";
        String suffixPattern = ".sftl";
        // Dots become slashes, so com.x.User maps to classpath*:sqls/com/x/User.sftl.
        return SpringContext.getResource(templateLocation + classTypeName.replaceAll("\\.", "/") + suffixPattern);
    }

    /**
     * 加载SQL模板
     *
     * @param clazz
     * @param resource
     * @throws IOException
     */
    private void loadTemplate(Class<?> clazz, Resource resource) throws IOException {
        if (resource != null && resource.exists()) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(resource.getInputStream(), "UTF-8"))) {
                String line;
                String templateId = null;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line is trimmed, so SQL indentation is lost and a header may be
                    // indented.
                    line = line.trim();
                    if (line.startsWith("##")) {
                        // Text before the first header belongs to no template and is dropped.
                        if (stringBuilder.length() > 0) {
                            if (templateId != null) {
                                putTemplate(templateId, stringBuilder, clazz);
                            }
                            stringBuilder.delete(0, stringBuilder.length());
                        }
                        // A header "## findByName // note" yields the id <class>.findByName: every
                        // "##" is removed and text after "//" is ignored.
                        templateId = clazz.getTypeName() + "." + line.replaceAll("##", "").split("//")[0].trim();
                        continue;
                    }
                    // Body lines accumulate until the next header finishes the current template.
                    stringBuilder.append(line).append("\n");
                }
                // Stores the last template, since no following header will trigger it.
                if (stringBuilder.length() > 0 && templateId != null) {
                    putTemplate(templateId, stringBuilder, clazz);
                }
            }
        }
    }

    /**
     * 构建freemarker的SQL模板
     *
     * @param templateId
     * @param stringBuilder
     * @param clazz
     * @throws IOException
     */
    private void putTemplate(String templateId, StringBuilder stringBuilder, Class clazz) throws IOException {
        Template template = new Template(templateId, stringBuilder.toString(), configuration);
        // Creates the per-class map on first use; putting an id that already exists replaces the
        // older template, which is how reloads take effect.
        Map<String, Template> templateMap = templateIdMap.get(clazz);
        if (templateMap == null) {
            templateMap = new ConcurrentHashMap<>();
            templateIdMap.put(clazz, templateMap);
        }
        templateMap.put(templateId, template);
    }

    /**
     * 如果需要，重新加载SQL模板
     */
    private void reloadIfPossible() {
        try {
            Long lastModified = this.lastModified.get(domainClass);
            Resource resource = sqlResources.get(domainClass);
            if (resource != null) {
                long newLastModified = resource.lastModified();
                // Reloads when no time was recorded or the file is newer; any exception is logged
                // and the cached templates are used as they stand.
                if (lastModified == null || (newLastModified) > lastModified) {
                    this.lastModified.put(domainClass, newLastModified);
                    this.loadTemplate(domainClass, resource);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public <S extends T> Iterable<S> batchSave(Iterable<S> entities) {
        // Chunk size follows the hibernate.jdbc.batch_size property and defaults to 1000.
        Integer size = SpringContext.env().getProperty("spring.jpa.properties.hibernate.jdbc.batch_size", Integer.class, 1000);
        Iterator<S> iterator = entities.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            entityManager.persist(iterator.next());
            index++;
            // Flushing and clearing after each full chunk writes the pending inserts and detaches
            // the entities, so the persistence context does not grow with the whole input.
            if (index % size == 0) {
                entityManager.flush();
                entityManager.clear();
            }
        }
        // Flushes the final partial chunk. For example, 2500 entities with size 1000 flush at
        // 1000, at 2000, and here for the last 500; an empty input or an exact multiple skips this
        // step.
        if (index % size != 0) {
            entityManager.flush();
            entityManager.clear();
        }
        // Returns the caller's objects; the clear() calls have already detached them.
        return entities;
    }

    @Override
    public <S extends T> Iterable<S> batchUpdate(Iterable<S> entities) {
        Integer size = SpringContext.env().getProperty("spring.jpa.properties.hibernate.jdbc.batch_size", Integer.class, 1000);
        Iterator<S> iterator = entities.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            // merge copies state onto a managed instance and that managed copy is discarded, so
            // the returned iterable still holds the caller's objects.
            entityManager.merge(iterator.next());
            index++;
            if (index % size == 0) {
                entityManager.flush();
                entityManager.clear();
            }
        }
        if (index % size != 0) {
            entityManager.flush();
            entityManager.clear();
        }
        return entities;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Loads the templates when Spring initializes the bean, unless an earlier template lookup
        // already did.
        if (this.runSQL == null) {
            this.initSqlTemplate();
        }
    }
}
