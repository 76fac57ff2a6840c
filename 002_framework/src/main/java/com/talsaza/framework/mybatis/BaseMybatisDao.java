package com.talsaza.framework.mybatis;

import com.github.miemiedev.mybatis.paginator.domain.PageBounds;

import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;

/**
 * The base mybatis dao
 * 
 *
 */
public class BaseMybatisDao {
    /**
     * The spring SqlSessionTemplate
     */
    public SqlSessionTemplate sqlSessionTemplate;


    /**
     * Delete by specific statement
     * @param statement
     * @param params
     * @return
     */
    public int delete(String statement, Map<?, ?> params) {
        return sqlSessionTemplate.delete(statement, params);
    }

    /**
     * Save by specific statement
     * @param statement
     * @param obj
     * @return
     */
    public int save(String statement, Object obj) {
        return sqlSessionTemplate.insert(statement, obj);
    }
    
    /**
     * Update by specific statement
     * @param statement
     * @param obj
     * @return
     */
    public int update(String statement, Object obj) {
        return sqlSessionTemplate.update(statement, obj);
    }

    /**
     * Select All records by specific statement
     * @param <T>
     * @param statementName
     * @param whereCondition
     * @return
     */
    public<T> List<T> selectAll(String statementName, Map<?, ?> whereCondition) {
        return sqlSessionTemplate.selectList(statementName, whereCondition);
    }

    /**
     * Select One record by specific statement
     * @param <T>
     * @param statementName
     * @param whereCondition
     * @return
     */
    public <T> T selectOne(String statementName, Map<?, ?> whereCondition) {
        return sqlSessionTemplate.selectOne(statementName, whereCondition);
    }

    /**
     * Page query by specific statement
     * @param <T>
     * @param statementName
     * @param whereCondition
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public<T> List<T> pageQuery(String statementName, Map<?, ?> whereCondition, int pageIndex,
                                      int pageSize) { 
    	//非法页码默认为第一页，非法页大小默认为10条
        if(pageIndex<=0) {
        	pageIndex =1;
        }
        if(pageSize<=0) {
        	pageSize =10;
        }
        PageBounds pageBounds = new PageBounds(pageIndex,pageSize);
        return sqlSessionTemplate.selectList(statementName, whereCondition, pageBounds);
    }
    
    /**
     * Select All records limited by specific count
     * @param <T>
     * @param statementName
     * @param whereCondition
     * @param limit
     * @return
     */
    public <T> List<T> selectAllByLimit(String statementName, Map<?, ?> whereCondition, int limit){
        return pageQuery(statementName, whereCondition,1,limit);
    }

    /**
     * Return sqlSessionTemplate
     * @return
     */
    public SqlSessionTemplate getSqlSessionTemplate() {
        return sqlSessionTemplate;
    }

    /**
     * Set the sqlSessionTemplate
     * @param sqlSessionTemplate
     */
    public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
        this.sqlSessionTemplate = sqlSessionTemplate;
    }


}
