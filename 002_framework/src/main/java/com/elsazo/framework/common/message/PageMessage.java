/*
 * Holds one page of list data together with its paging numbers. The constructor fixes bad paging
 * input and works out the page total from count and limit.
 */
package com.elsazo.framework.common.message;

import java.util.List;

/**
 * 分页消息体
 * @param <T> 列表数据
 */
public class PageMessage<T> extends Message<List<T>> {

    /**
     * 当前页,从1开始
     */
    private Integer page;
    /**
     * 每页行数
     */
    private Integer limit;
    /**
     * 总页数
     */
    private Integer totalPage;
    /**
     * 总行数
     */
    private Long count;

    /**
     * Shortcut for the constructor. It returns the raw PageMessage type, so callers get no element
     * type check.
     */
    public static <T> PageMessage of(Integer page, Integer limit, Long count, List<T> data){
        return new PageMessage<>(page, limit, count, data);
    }

    /**
     * A null or non-positive page, limit or count falls back to 1, 10 or 0, so the division below
     * never divides by zero.
     */
    public PageMessage(Integer page, Integer limit, Long count, List<T> data) {
        if (page == null || page <= 0) {
            page = 1;
        }
        if (limit == null || limit <= 0) {
            limit = 10;
        }
        if (count == null || count <= 0) {
            count = 0L;
        }
        this.page = page;
        this.limit = limit;
        this.count = count;
        super.setData(data);
        if (count > 0) {
            // Ceiling division: a count of 25 with a limit of 10 gives 2, plus 1 for the
            // remainder, so 3 pages; a count of 20 gives exactly 2.
            this.totalPage = (int) (count / limit + (count % limit == 0 ? 0 : 1));
        } else {
            this.totalPage = 0;
        }
    }

    public Integer getPage() {
        return page;
    }

    public PageMessage<T> setPage(Integer page) {
        this.page = page;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public PageMessage setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public Integer getTotalPage() {
        return totalPage;
    }

    /**
     * The setters skip the checks and never recompute totalPage, so changing limit or count leaves
     * totalPage as it was worked out at construction.
     */
    public PageMessage setTotalPage(Integer totalPage) {
        this.totalPage = totalPage;
        return this;
    }

    public Long getCount() {
        return count;
    }

    public PageMessage setCount(Long count) {
        this.count = count;
        return this;
    }
}
