/*
 * Declares a Spring Data repository base, excluded from bean creation, that exposes a lookup by a
 * Long id and an existence check by any serializable id.
 */
package com.talsaza.framework.customrepository;

import java.io.Serializable;

import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

@NoRepositoryBean
public interface RRepository <T,ID extends Serializable> extends Repository<T, ID>{
    Object findById(Long id);

    boolean exists(Serializable id);
}
