/*
 * Runs the framework's MyBatis DAO, streaming DAO and progress logging against an in-memory H2
 * database built from the schema and mapper on the test class path. Three rows with ids 1 to 3 are
 * inserted once before all tests and shared by them. daoCalls deletes the row it adds so that the
 * count stays at three.
 */
package com.talsaza.framework.mybatis;

import static org.junit.jupiter.api.Assertions.*;

import com.talsaza.framework.async.AsyncService;
import com.talsaza.framework.async.ProgressLogService;
import com.talsaza.framework.async.ProgressLogTask;
import com.talsaza.framework.bean.DatabaseResource;
import com.talsaza.framework.mybatis.plugin.MybatisExecutorPlugin;
import com.talsaza.framework.mybatis.plugin.MybatisResultSetPlugin;
import com.github.miemiedev.mybatis.paginator.OffsetLimitInterceptor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.ibatis.plugin.Interceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.transaction.support.TransactionTemplate;

class MybatisTest {
    /**
     * Scans the configuration, async and util packages for the components the tests fetch, and
     * defines the data source, template, DAOs, async service and transaction template by hand.
     */
    @Configuration
    @ComponentScan({ "com.talsaza.framework.configure", "com.talsaza.framework.async", "com.talsaza.framework.util" })
    static class Application {
        @Bean
        DataSource dataSource() {
            // A uniquely named database keeps this context from sharing data with any other
            // embedded H2 in the JVM.
            return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true).addScript("mybatis/schema.sql").build();
        }

        @Bean
        SqlSessionTemplate sqlSessionTemplate(DataSource dataSource) throws Exception {
            Properties dialect = new Properties();
            // Makes the paginator generate H2 paging SQL.
            dialect.setProperty("dialectClass", "com.github.miemiedev.mybatis.paginator.dialect.H2Dialect");
            OffsetLimitInterceptor paginator = new OffsetLimitInterceptor();
            paginator.setProperties(dialect);
            SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
            factory.setDataSource(dataSource);
            factory.setMapperLocations(new ClassPathResource("mybatis/itemMapper.xml"));
            // Installs the framework's executor and result-set plugins alongside the offset/limit
            // paginator.
            factory.setPlugins(new Interceptor[] { new MybatisExecutorPlugin(), new MybatisResultSetPlugin(), paginator });
            return new SqlSessionTemplate(factory.getObject());
        }

        @Bean
        BaseMybatisDao baseMybatisDao(SqlSessionTemplate sqlSessionTemplate) {
            BaseMybatisDao dao = new BaseMybatisDao();
            dao.setSqlSessionTemplate(sqlSessionTemplate);
            return dao;
        }

        @Bean
        BaseMybatisStreamDao baseMybatisStreamDao(SqlSessionTemplate sqlSessionTemplate, BaseMybatisDao dao) {
            BaseMybatisStreamDao streamDao = new BaseMybatisStreamDao();
            streamDao.setSqlSessionTemplate(sqlSessionTemplate);
            streamDao.setBaseMybatisDao(dao);
            return streamDao;
        }

        @Bean
        AsyncService asyncService() {
            return new AsyncService();
        }

        @Bean
        TransactionTemplate transactionTemplate(DataSource dataSource) {
            return new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        }
    }

    static AnnotationConfigApplicationContext ctx;
    static BaseMybatisDao dao;

    @BeforeAll
    static void start() {
        // Runs once for the class; rows n1 to n3 exist for every test.
        ctx = new AnnotationConfigApplicationContext(Application.class);
        dao = ctx.getBean(BaseMybatisDao.class);
        for (int id = 1; id <= 3; id++) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", id);
            item.put("name", "n" + id);
            dao.save("item.save", item);
        }
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    static Map<String, Object> id(int id) {
        return new HashMap<>(Collections.singletonMap("id", id));
    }

    @Test
    void daoCalls() {
        Map<String, Object> item = id(4);
        item.put("name", "n4");
        // Each write returns the affected row count, 1 here.
        assertEquals(1, dao.save("item.save", item));
        item.put("name", "four");
        assertEquals(1, dao.update("item.update", item));
        assertEquals("four", dao.selectOne("item.selectOne", id(4)));
        // selectAll returns the name column in id order, as the expected lists show.
        assertEquals(Arrays.asList("n1", "n2", "n3", "four"), dao.selectAll("item.selectAll", null));
        // Page 2 with 2 rows per page skips (2 - 1) * 2 = 2 rows, leaving n3 and four.
        assertEquals(Arrays.asList("n3", "four"), dao.pageQuery("item.selectAll", null, 2, 2));
        // Page 0 with size 0 is treated as no paging and returns all four rows.
        assertEquals(Arrays.asList("n1", "n2", "n3", "four"), dao.pageQuery("item.selectAll", null, 0, 0));
        assertEquals(Arrays.asList("n1", "n2"), dao.selectAllByLimit("item.selectAll", null, 2));
        // Removing id 4 restores the three seed rows that other tests count on.
        assertEquals(1, dao.delete("item.delete", id(4)));
        assertEquals(3, dao.selectAll("item.selectAll", null).size());
    }

    @Test
    void streamsRowsInTransaction() {
        BaseMybatisStreamDao streamDao = ctx.getBean(BaseMybatisStreamDao.class);
        // Runs once without a limit parameter and once with "2", expecting 3 and then 2 rows.
        for (String limit : new String[] { null, "2" }) {
            // Inside a transaction, close still closes the result set but leaves the connection to
            // the transaction manager.
            List<String> names = ctx.getBean(TransactionTemplate.class).execute(status -> {
                Map<String, String> params = new HashMap<>();
                params.put("limit", limit);
                DatabaseResource resource = streamDao.getResultSet("item.selectAll", params);
                List<String> read = new ArrayList<>();
                try {
                    ResultSet rs = resource.getResultSet();
                    while (rs.next()) {
                        read.add(rs.getString(1));
                    }
                    resource.close();
                    assertTrue(rs.isClosed());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return read;
            });
            assertEquals(limit == null ? 3 : 2, names.size(), "limit " + limit);
        }
    }

    @Test
    void progressLogAndPools() throws Exception {
        Map<String, String> params = new HashMap<>(Collections.singletonMap("task", "import"));
        // The task records a progress row for params and writes the timestamp it used back into
        // the same map, which the assertions read.
        ctx.getBean(ProgressLogService.class).execute(new ProgressLogTask(dao, "item.saveProgress", params));
        // This task names a statement the mapper lacks; execute must still return normally, and
        // the later checks must still pass.
        ctx.getBean(ProgressLogService.class).execute(new ProgressLogTask(dao, "item.noSuchStatement", new HashMap<>()));
        // Polls on a pool thread up to 100 times at 50 ms, about 5 s, within the 10 s limit,
        // because the progress row may appear later.
        Object saved = ctx.getBean(AsyncService.class).submit(() -> {
            for (int i = 0; i < 100 && dao.selectAll("item.selectProgress", params).isEmpty(); i++) {
                Thread.sleep(50);
            }
            return dao.selectAll("item.selectProgress", params);
        }).get(10, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList(params.get("timestamp")), saved);
        assertEquals(17, params.get("timestamp").length());
    }
}
