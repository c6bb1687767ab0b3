/*
 * Hook that receives a PagingRequest from searchhandler() and may modify it.
 */
package com.elsazo.framework.core.orm.request;

public interface RequestHandler {

    void handler(PagingRequest request);

}
