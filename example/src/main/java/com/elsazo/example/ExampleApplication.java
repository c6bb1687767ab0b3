package com.elsazo.example;

import com.elsazo.framework.core.orm.dao.impl.BaseDAOImpl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Example application: scans the framework's components and gives every DAO BaseDAOImpl's methods.
 */
@SpringBootApplication(scanBasePackages = "com.elsazo")
@EnableJpaRepositories(repositoryBaseClass = BaseDAOImpl.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
