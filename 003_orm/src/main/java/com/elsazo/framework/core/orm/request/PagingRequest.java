/*
 * Holds one paged query: a 1-based page number, a page size, a map of filter expressions to
 * values, and an ordered map of property to sort direction. The four-argument constructor parses
 * compact text forms of the filter and the sort into these maps, and sort() turns the sort map
 * into a Spring Sort. The service implementations read page, limit, search and sort() to run the
 * query. Registered handlers receive the whole request when searchhandler() is called.
 */
package com.elsazo.framework.core.orm.request;

import com.elsazo.framework.common.message.PageMessage;
import com.elsazo.framework.common.tools.JsonTools;
import com.elsazo.framework.common.tools.ObjectTools;
import com.elsazo.framework.common.tools.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;

public class PagingRequest {

    /**
     * 页码
     */
    protected Integer page = 1;

    /**
     * 每页数量
     */
    protected Integer limit = 15;

    /**
     * 条件参数
     */
    protected Map<String, Object> search = new HashMap<>();

    /**
     * 排序参数
     */
    protected Map<String, String> sortBy = new LinkedHashMap<String, String>();

    /**
     * 条件参数处理器，用于扩展查询条件
     */
    protected List<RequestHandler> searchHandlers = new ArrayList<>();

    public PagingRequest() {

    }

    /**
     * A null page or limit falls back to 1 or 15. Sort text is a comma list such as
     * "name,age_desc", which gives {name: asc, age: desc}, because a part without an underscore
     * gets "_asc" appended.
     */
    public PagingRequest(Integer page, Integer limit, String query, String sort) {
        this.setPage(page == null ? 1 : page);
        this.setLimit(limit == null ? 15 : limit);

        if (StringTools.isNotBlank(sort)) {
            String[] sortArr = sort.split(",");
            Map<String, String> sortByMap = new LinkedHashMap<>();
            for (String s : sortArr) {
                if (!s.contains("_")) {
                    s = s + "_asc";
                }
                // The direction is taken from the last underscore, and the property name is what
                // comes before it, so "create_at_desc" sorts create_at.
                String option = s.substring(s.lastIndexOf("_"));
                // Any other suffix drops the part, so "create_at" with no direction is read as
                // property "create" with suffix "_at" and skipped.
                if ("_asc/_desc".contains(option)) {
                    sortByMap.put(s.substring(0, s.lastIndexOf("_")), option.equals("_desc") ? "desc" : "asc");
                }
            }
            this.setSortBy(sortByMap);
        }

        if (StringTools.isNotBlank(query)) {
            // Query text is a comma list of expression__value pairs: "EQ_name__bob,GT_age__3"
            // gives {EQ_name: "bob", GT_age: "3"}. Values stay strings, and a pair that does not
            // split into exactly two parts on "__" is ignored.
            String[] queryArr = query.split(",");
            Map<String, Object> search = new HashMap<>();

            for (String q : queryArr) {
                String[] item = q.split("__");
                if (item.length == 2) {
                    search.put(item[0], item[1]);
                }
            }
            this.setSearch(search);
        }

    }

    public void addHandlers(RequestHandler handler) {
        this.searchHandlers.add(handler);
    }

    /**
     * Handlers run in the order they were added, and each can change search, sort or paging
     * through this request's setters and add methods.
     */
    public void searchhandler() {
        for (RequestHandler handler : searchHandlers) {
            handler.handler(this);
        }
    }

    public PagingRequest addSort(String property, String direction) {
        this.sortBy.put(property, direction);
        return this;
    }

    public PagingRequest addSearch(String expression, Object value) {
        this.search.put(expression, value);
        return this;
    }


    /**
     * One Sort is built per entry and they are chained with and(), so the map's iteration order
     * sets priority. Sort.Direction.fromString throws IllegalArgumentException for anything but
     * asc or desc in any case.
     */
    public Sort sort() {
        if (ObjectTools.isNotBlank(this.sortBy)) {
            Sort sort = null;
            for (Map.Entry<String, String> sortBy : this.sortBy.entrySet()) {
                String name = sortBy.getKey();
                String direction = sortBy.getValue();
                Sort sortAnd = Sort.by(Sort.Direction.fromString(direction), name);
                if (sort == null) {
                    sort = sortAnd;
                } else {
                    sort = sort.and(sortAnd);
                }

            }
            if (sort == null) {
                return Sort.unsorted();
            }
            return sort;
        } else {
            return Sort.unsorted();
        }
    }

    /**
     * The page number and size come from this request; only the total count and content are taken
     * from the Spring page.
     */
    public <T> PageMessage toPageMessage(Page<T> page) {
        return PageMessage.of(this.page, limit, page.getTotalElements(), page.getContent());
    }

    /**
     * The stored value must be a String holding JSON, which is converted to tClass; a missing key
     * returns null.
     */
    public <T> T getParameter(String key, Class<T> tClass) {
        String o = (String) this.search.get(key);
        if (o == null) {
            return null;
        }
        return JsonTools.jsonToBean(o, tClass);
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }


    public Map<String, String> getSortBy() {
        return sortBy;
    }

    public void setSortBy(Map<String, String> sortBy) {
        this.sortBy = sortBy;
    }

    public List<RequestHandler> getSearchHandlers() {
        return searchHandlers;
    }

    public void setSearchHandlers(List<RequestHandler> searchHandlers) {
        this.searchHandlers = searchHandlers;
    }

    public Map<String, Object> getSearch() {
        return search;
    }

    public void setSearch(Map<String, Object> search) {
        this.search = search;
    }

}
