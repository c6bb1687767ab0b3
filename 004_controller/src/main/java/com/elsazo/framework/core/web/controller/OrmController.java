/*
 * Generic CRUD endpoints for an entity type T keyed by ID, with storage delegated to the
 * BaseService that each subclass returns. Delete endpoints call beforeDelete, then the service
 * delete, then afterDelete, in that order. Both page endpoints go through the POST page, which
 * turns createAt search bounds into LocalDateTime and lets supplement replace the default page
 * result. The status endpoint works only for entities implementing Status, and the class used to
 * parse the bulk delete list comes from the subclass's second generic argument.
 */
package com.elsazo.framework.core.web.controller;

import com.elsazo.framework.common.message.Message;
import com.elsazo.framework.common.message.PageMessage;
import com.elsazo.framework.common.tools.GenericsTools;
import com.elsazo.framework.common.tools.ObjectTools;
import com.elsazo.framework.common.tools.StringTools;
import com.elsazo.framework.common.type.TimeFormat;
import com.elsazo.framework.common.validate.ValidationException;
import com.elsazo.framework.core.orm.po.Status;
import com.elsazo.framework.core.orm.request.PagingRequest;
import com.elsazo.framework.core.orm.service.BaseService;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

public abstract class OrmController<T, ID extends Serializable> extends BaseController implements CallBackController {

    public abstract BaseService<T, ID> getBaseService();

    @ResponseBody
    @RequestMapping(value = "/get/{id}", method = RequestMethod.GET)
    public Message<T> get(@PathVariable ID id) {
        // Whatever getById returns for an unknown id is still wrapped as a success message.
        return Message.successResult(getBaseService().getById(id));
    }

    @ResponseBody
    @RequestMapping("/delete")
    public Message<String> delete(String ids) {
        // ids is slash-separated, e.g. "3/7/9" becomes three IDs converted to the subclass's ID
        // class. An empty list skips the hooks and the service but still reports success. Unlike
        // the single delete, exceptions here are not caught.
        List<ID> idList = StringTools.split(ids, "/", instanceAnnotationID());
        if (!idList.isEmpty()) {
            beforeDelete(idList);
            getBaseService().delete(idList);
            afterDelete(idList);
        }
        return Message.success("删除成功");
    }

    @ResponseBody
    @PostMapping("/delete/{id}")
    public Message<String> delete(@PathVariable ID id) {
        try {
            List<ID> idList = Collections.singletonList(id);
            beforeDelete(idList);
            getBaseService().delete(id);
            afterDelete(idList);
        } catch (Exception e) {
            // A ValidationException is rethrown so it reaches the framework's handling; any other
            // failure becomes a fail message carrying its text.
            if (e instanceof ValidationException) {
                throw e;
            }
            return Message.fail(e.getMessage());
        }
        return Message.success("删除成功");
    }

    @ResponseBody
    @RequestMapping(value = "/page", produces = "application/json;charset=UTF-8")
    public PageMessage page(@RequestBody PagingRequest request) {
        request.searchhandler();
        // Each key is an operator prefix plus field, e.g. a text value under GTE_createAt is
        // replaced by the LocalDateTime parsed with TimeFormat.DATETIME.
        proccessDate(request, "LT_createAt,GT_createAt,GTE_createAt,LTE_createAt");
        Page<T> pages = getBaseService().findPaging(request);
        PageMessage supplementResult = null;
        // supplement is consulted only for a non-empty page; a null return keeps the default
        // toPageMessage result.
        if (ObjectTools.isNotBlank(pages.getContent())) {
            supplementResult = supplement(pages);
        }
        if (supplementResult == null) {
            return request.toPageMessage(pages);
        }
        return supplementResult;
    }

    /**
     * Converts the listed search entries in place. Values that cannot be parsed are removed, so a
     * bad bound drops that filter instead of failing the request.
     */
    public void proccessDate(PagingRequest request, String keys) {
        Map<String, Object> search = request.getSearch();
        if (!search.isEmpty()) {
            List<String> keyList = StringTools.split(keys, ",", String.class);
            for (String keyItem : keyList) {
                if (!search.containsKey(keyItem)) {
                    continue;
                }
                // A value that is not text, such as a number, fails to parse and is dropped too.
                String valueData = Objects.toString(search.get(keyItem), null);
                // Blank text or a null value is left in the map unchanged.
                if (StringTools.isNotBlank(valueData)) {
                    try {
                        LocalDateTime value = TimeFormat.toTime(valueData, TimeFormat.DATETIME);
                        search.put(keyItem, value);
                    } catch (Exception e) {
                        // Removing inside the loop is fine because the loop walks keyList, not the
                        // map.
                        search.remove(keyItem);
                    }
                }
            }
        }
    }

    @ResponseBody
    @PostMapping("/status/{id}/{status}")
    public Message status(@PathVariable ID id, @PathVariable Integer status) {
        T entity = getBaseService().getById(id);
        if (entity == null) return Message.fail("数据不存在");

        if (entity instanceof Status) {
            Status statusDb = (Status) entity;
            Integer dbStatus = statusDb.getStatus();
            // Integer.equals compares values, so a request with the stored status skips the save;
            // a null stored status always differs and is saved.
            if (!status.equals(dbStatus)) {
                statusDb.setStatus(status);
                getBaseService().saveOrUpdate(entity);
            }
            return Message.success();
        }
        return Message.fail("实现Status以调用此接口");
    }

    @ResponseBody
    @GetMapping("/page/{page}/{limit}")
    public PageMessage page(@PathVariable(required = false) Integer page, @PathVariable(required = false) Integer limit,
                            @RequestParam(required = false) String query, @RequestParam(required = false) String sort) {
        // Builds a PagingRequest from the path and query values and reuses the POST logic, so both
        // routes filter and supplement alike.
        return page(new PagingRequest(page, limit, query, sort));
    }

    /**
     * Override to build a custom result from a non-empty page; returning null keeps the default
     * one.
     */
    public PageMessage supplement(Page<T> list) {
        return null;
    }

    @SuppressWarnings("unchecked")
    protected Class<ID> instanceAnnotationID() {

        try {
            // Index 1 is the ID argument of OrmController<T, ID>, read from the runtime subclass;
            // on any exception the stack trace is printed and null is returned.
            return GenericsTools.getSuperClassGenricType(getClass(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
