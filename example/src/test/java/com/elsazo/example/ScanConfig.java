/*
 * Adds three scan packages: one through @ComponentScan, one nested in @ComponentScans, and one
 * returned from getScanPackages.
 */
package com.elsazo.example;

import com.elsazo.framework.common.spring.SpringBootInfoTentacle;

import java.util.List;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.context.annotation.Configuration;

/**
 * Adds scan packages in each form that SpringBootInfo reads.
 */
@Configuration
@ComponentScan("com.elsazo.example.scan")
@ComponentScans(@ComponentScan("com.elsazo.example.scans"))
public class ScanConfig implements SpringBootInfoTentacle {

    /**
     * Supplies the package that no annotation on this class names.
     */
    @Override
    public List<String> getScanPackages() {
        return List.of("com.elsazo.example.tentacle");
    }
}
