/*
 * Shiro realm that, after injection, builds its accounts from configuration properties, with
 * caching on so that permissions can be read back from the authorization cache.
 */
package com.talsaza.example;

import com.talsaza.framework.configure.SystemConfigProperties;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.realm.SimpleAccountRealm;

/**
 * 示例的Shiro Realm：账号(example.accounts)及其密码(example.&lt;账号&gt;.password)与权限(example.&lt;账号&gt;.permissions)来自configure.properties
 *
 */
@Named("exampleRealm")
public class ExampleRealm extends SimpleAccountRealm {
    @Inject
    private SystemConfigProperties sysConfig;

    @PostConstruct
    public void loadAccounts() {
        // LogonServiceImpl从授权缓存中读取权限，需打开缓存
        setCachingEnabled(true);
        // Accounts are comma-separated: example.accounts=a,b yields accounts a and b, each with
        // its own password and permission keys.
        for (String user : sysConfig.getProperty("example.accounts", "").split(",")) {
            SimpleAccount account = new SimpleAccount(user, sysConfig.getProperty("example." + user + ".password"), getName());
            for (String permission : sysConfig.getProperty("example." + user + ".permissions", "").split(",")) {
                account.addStringPermission(permission);
            }
            // add registers the account with this realm, keyed by user name.
            add(account);
        }
    }
}
