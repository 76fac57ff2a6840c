/*
 * Runs a query and hands back the open JDBC resources instead of mapped rows, so a caller can read
 * a very large result set. It tags the parameter map with the DOWNLOADSTREAM marker that the
 * MyBatis executor and result-set plugins look for. It then runs the query either directly or,
 * when a limit is given, through the paged path of BaseMybatisDao. Both collaborators must be set
 * before getResultSet is called, and the caller owns and must close the returned resource.
 */
package com.talsaza.framework.mybatis;

import com.talsaza.framework.bean.DatabaseResource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;

/**
 * 用于一个事务中读取非常大的数据结果集的dao，主要用于前端下载等
 * 
 *
 */
public class BaseMybatisStreamDao {
    private SqlSessionTemplate sqlSessionTemplate;
    private BaseMybatisDao baseMybatisDao;
    
    public SqlSessionTemplate getSqlSessionTemplate() {
        return sqlSessionTemplate;
    }
    public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
        this.sqlSessionTemplate = sqlSessionTemplate;
    }
    
    public BaseMybatisDao getBaseMybatisDao() {
        return baseMybatisDao;
    }
    public void setBaseMybatisDao(BaseMybatisDao baseMybatisDao) {
        this.baseMybatisDao = baseMybatisDao;
    }
	
    /**
     * 传入一个statement，与参数，返回一个代表此数据库连接的对象DatabaseResource
     * 注意：由于此方法返回的是一个数据库连接，使用完成后记得关闭(databaseResource.close())，释放数据库连接
     * @param statement
     * @param parameter
     * @return
     */
	public DatabaseResource getResultSet(String statement, Map<String, String> parameter){
		if (parameter == null){
			parameter =  new HashMap<>();
		}
		// The marker is written into the caller's own map, so a map passed in is changed.
		parameter.put("DOWNLOADSTREAM","DOWNLOADSTREAM");
		
		List<?> ls = null;
		if(parameter.get("limit") == null) {
			ls = sqlSessionTemplate.selectList(statement, parameter);
		}else {
			// The limit must be a numeric string; a non-numeric value throws
			// NumberFormatException, and on the paged path a limit of zero or less becomes ten
			// rows.
			int limit = Integer.parseInt(parameter.get("limit"));
			ls = baseMybatisDao.selectAllByLimit(statement, parameter, limit);
		}
		
		// The plugins return a three-element list holding the result set, the statement and the
		// connection, in that order. Any other shape, such as a list of mapped rows, means the
		// query did not take the stream path.
		if (ls != null && ls.size() == 3) {
			ResultSet rs = (ResultSet) ls.get(0);
			Statement st = (Statement) ls.get(1);
			Connection c = (Connection) ls.get(2);
			return new DatabaseResource(c, rs, st);
		} else {
			throw new IllegalStateException("mybatis plugin返回的数据库资源个数不对");
		}
	}

}
