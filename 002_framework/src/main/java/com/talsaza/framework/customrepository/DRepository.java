package com.talsaza.framework.customrepository;

import java.io.Serializable;

import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

/**
 * Delete repository
 * Here we redefine the delete
 * 
 *
 */
@NoRepositoryBean
public interface DRepository <T,ID extends Serializable> extends Repository<T, ID>{
    /**
     * Delete a entity with the default mechanism.
     * @param entity
     */
    void delete(Object entity);

}
