/*
 * greenDAO session holding one AccountDao; the constructor runs CREATE TABLE IF NOT EXISTS first,
 * so the DAO never meets a missing table.
 */
package com.sp.sdk.entity;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * greenDAO会话, 打开时建表
 */
public class DaoSession extends AbstractDaoSession {
    private final AccountDao accountDao;

    public DaoSession(Database db) {
        super(db);
        AccountDao.createTable(db, true);
        accountDao = new AccountDao(new DaoConfig(db, AccountDao.class), this);
        // Registering lets session-level calls resolve Account entities to this DAO.
        registerDao(Account.class, accountDao);
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }
}
