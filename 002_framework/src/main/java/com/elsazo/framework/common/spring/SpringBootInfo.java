/*
 * Gathers the base packages the running Spring application scans, reading them from annotated
 * beans in the context and from SpringBootInfoTentacle beans. The one shared instance ME holds the
 * set. The first time getScanPackages finds the set empty, it calls loadScanPackages, so
 * SpringContext must already serve the application context by then.
 */
package com.elsazo.framework.common.spring;

import com.elsazo.framework.common.tools.AnnotationTools;
import com.elsazo.framework.common.tools.ObjectTools;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;

/**
 * springboot info
 *
 */
public class SpringBootInfo {

    public static final SpringBootInfo ME = new SpringBootInfo();

    /**
     * Grows across loads and is never cleared, so a repeated load only adds packages, and
     * duplicates collapse because it is a set.
     */
    private Set<String> scanPackages = new HashSet<>();

    private SpringBootInfo() {
    }

    /**
     * 获取扫包规则
     */
    public void loadScanPackages(){
        // Single ComponentScan declarations and the scans inside ComponentScans are flattened into
        // this list before their packages are read.
        List<ComponentScan> scans = new ArrayList<>();
        final Map<String, Object> componentScanBeanMap = SpringContext.getBeansWithAnnotation(ComponentScan.class);
        if(ObjectTools.isNotBlank(componentScanBeanMap)){
            componentScanBeanMap.forEach((k,v)->{
                Annotation classAnnotation = AnnotationTools.findClassAnnotation(v.getClass(), ComponentScan.class);
                if(classAnnotation != null){
                    scans.add((ComponentScan) classAnnotation);
                }
            });
        }
        final Map<String, Object> componentScanBeansMap = SpringContext.getBeansWithAnnotation(ComponentScans.class);
        if(ObjectTools.isNotBlank(componentScanBeansMap)){
            componentScanBeansMap.forEach((k,v)->{
                Annotation classAnnotation = AnnotationTools.findClassAnnotation(v.getClass(), ComponentScans.class);
                if(classAnnotation != null){
                    scans.addAll(Arrays.asList(((ComponentScans)classAnnotation).value()));
                }
            });
        }

        for (ComponentScan scan : scans) {
            // Only basePackages is read from each scan; basePackageClasses is not consulted.
            if (scan == null || scan.basePackages().length == 0) {
                continue;
            }
            this.scanPackages.addAll(Arrays.asList(scan.basePackages()));
        }

        final Map<String, Object> springBootApplicationMap = SpringContext.getBeansWithAnnotation(SpringBootApplication.class);
        if(ObjectTools.isNotBlank(springBootApplicationMap)){
            springBootApplicationMap.forEach((k,v)->{
                Annotation classAnnotation = AnnotationTools.findClassAnnotation(v.getClass(), SpringBootApplication.class);
                if(classAnnotation != null){
                    SpringBootApplication application = (SpringBootApplication) classAnnotation;
                    if (application.scanBasePackages().length > 0) {
                        this.scanPackages.addAll(Arrays.asList(application.scanBasePackages()));
                    } else {
                        // Without scanBasePackages Spring scans the application class's package.
                        this.scanPackages.add(v.getClass().getPackage().getName());
                    }
                }
            });
        }

        // Tentacle beans let other modules add their own packages. Each returned list is passed
        // straight to addAll, so an implementation must not return null.
        Map<String, SpringBootInfoTentacle> springBootInfoTentacleMap = SpringContext.getBeansOfType(SpringBootInfoTentacle.class);
        springBootInfoTentacleMap.forEach((k,v)->{
            this.scanPackages.addAll(v.getScanPackages());
        });
    }

    public Set<String> getScanPackages() {
        // An empty set is taken to mean not yet loaded, so if no source yields any package, the
        // load runs again on every call.
        if (this.scanPackages.isEmpty()) {
            loadScanPackages();
        }
        return scanPackages;
    }
}
