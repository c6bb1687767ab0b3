/*
 * JPA entity for the book table, with soft deletion through LogicDeletePo's del flag and a status
 * through the Status interface. Its id comes from the snowflake generator, and its name, price and
 * creation time are plain columns.
 */
package com.elsazo.example;

import com.elsazo.framework.core.orm.po.LogicDeletePo;
import com.elsazo.framework.core.orm.po.SnowflakeGenerator;
import com.elsazo.framework.core.orm.po.Status;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "book")
public class Book extends LogicDeletePo implements Status {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = SnowflakeGenerator.TYPE)
    private Long id;

    private String name;

    private Integer price;

    /**
     * Nullable; test data leaves it null for some rows.
     */
    private Integer status;

    /**
     * Test data writes this field through the create_at column.
     */
    private LocalDateTime createAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    /**
     * Implements the Status interface, so code written against Status can read and set it.
     */
    @Override
    public Integer getStatus() {
        return status;
    }

    @Override
    public void setStatus(Integer status) {
        this.status = status;
    }

    public LocalDateTime getCreateAt() {
        return createAt;
    }

    public void setCreateAt(LocalDateTime createAt) {
        this.createAt = createAt;
    }
}
