/*
 * Declares a Spring Data CRUD repository base that is excluded from bean creation and adds a
 * partial update of an entity by id.
 */
package com.talsaza.framework.customrepository;

import java.io.Serializable;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Extends the CrudRepository
 * 
 *
 */
@NoRepositoryBean
public interface FrameworkRepository<T, ID extends Serializable> extends CrudRepository<T, ID>{
    void partUpdate(ID id, Object entity) throws IllegalAccessException;
}
