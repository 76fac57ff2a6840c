package com.talsaza.framework.customrepository;

import java.io.Serializable;

import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

/**
 * Update and Create repository
 * Here we redefine the save
 * 
 *
 */
@NoRepositoryBean
public interface CURepository <T,ID extends Serializable> extends Repository<T, ID>{
    /**
     * Save a entity with the default mechanism.
     * @param entity
     * @return
     */
    Object save(Object entity);

}
