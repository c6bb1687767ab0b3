package com.elsazo.framework.common.spring;

import java.util.List;

/**
 * SpringBootInfo触手
 *
 */
public interface SpringBootInfoTentacle {

    /**
     * 获取扫描路径
     *
     * @return 扫描路径
     */
    List<String> getScanPackages();
}
