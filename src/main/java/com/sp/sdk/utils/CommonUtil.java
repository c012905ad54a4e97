/*
 * Keeps a lazily opened greenDAO session over a private SQLite database and offers account helpers
 * on top of it. init stores the application context and drops any open session, and getDaoSession
 * reopens whenever no session exists or DB_NAME has changed since the last open. Saving marks an
 * account as not deleted and stamps the current time, so the newest Time means the last login,
 * while deleting only sets the flag. Call init before any query, because opening needs the stored
 * context.
 */
package com.sp.sdk.utils;

import android.content.Context;
import android.net.Uri;

import com.sp.sdk.entity.Account;
import com.sp.sdk.entity.AccountDao;
import com.sp.sdk.entity.DaoSession;

import org.greenrobot.greendao.database.StandardDatabase;

import java.util.List;

/**
 * 通用工具: 本地保存的登录账号(SQLite, greenDAO), 域名, 应用名
 */
public class CommonUtil {
    /**
     * Public and mutable; a new name makes the next getDaoSession open that file.
     */
    public static String DB_NAME = "sp_sdk.db";
    private static Context sContext;
    private static DaoSession sDaoSession;
    private static String sOpenedDbName;

    public static void init(Context context) {
        // Keeps the application context so the static field does not hold an Activity.
        sContext = context.getApplicationContext();
        if (sDaoSession != null) {
            // Closes the old database so the next getDaoSession opens a fresh session.
            sDaoSession.getDatabase().close();
        }
        sDaoSession = null;
    }

    public static DaoSession getDaoSession() {
        // Compares against the name last opened, e.g. changing DB_NAME from sp_sdk.db to another
        // name forces a new session on the next call.
        if (sDaoSession == null || !DB_NAME.equals(sOpenedDbName)) {
            // Creates the file if it is absent, and DaoSession then creates the ACCOUNT table if
            // needed.
            sDaoSession = new DaoSession(new StandardDatabase(sContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null)));
            sOpenedDbName = DB_NAME;
        }
        return sDaoSession;
    }

    public static String getHost(String url) {
        // Returns null for a string without a host part, such as a relative path.
        return Uri.parse(url).getHost();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static Account getLoginAccount(String username) {
        // Includes soft-deleted rows; USERNAME is UNIQUE, so there is at most one match, and
        // unique() returns null when there is none.
        return getDaoSession().getAccountDao().queryBuilder()
                .where(AccountDao.Properties.Username.eq(username)).unique();
    }

    public static Account getLastLoginAccount() {
        // Includes soft-deleted rows; returns null when the table is empty.
        return getDaoSession().getAccountDao().queryBuilder()
                .orderDesc(AccountDao.Properties.Time).limit(1).unique();
    }

    public static List<Account> getGameAllAccount(int gameId) {
        // Every account of one game, deleted or not, in no set order.
        return getDaoSession().getAccountDao().queryBuilder()
                .where(AccountDao.Properties.GameId.eq(gameId)).list();
    }

    public static List<Account> getNotDeleteAccounts() {
        // Only rows whose DELETED is 0, newest first.
        return getDaoSession().getAccountDao().queryBuilder()
                .where(AccountDao.Properties.Deleted.eq(false)).orderDesc(AccountDao.Properties.Time).list();
    }

    /**
     * 标记为已删除
     */
    public static void deleteLoginAccount(String username) {
        Account account = getLoginAccount(username);
        // An unknown username is ignored.
        if (account != null) {
            account.setDeleted(true);
            getDaoSession().getAccountDao().update(account);
        }
    }

    public static void saveLoginAccount(Context context, String username, String password, int gameId) {
        // Reuses the stored row for this username, so insertOrReplace updates it instead of adding
        // another.
        Account account = getOrNewAccount(username, password);
        account.setGameId(gameId);
        saveLoginAccount(account);
    }

    public static void saveLoginAccount(Context context, String username, String password, String mark) {
        saveLoginAccount(getOrNewAccount(username, password), mark);
    }

    public static void saveLoginAccount(Account account, String mark) {
        account.setMark(mark);
        saveLoginAccount(account);
    }

    /**
     * 保存(新增或更新)账号, 并记为最近登录
     */
    public static void saveLoginAccount(Account account) {
        // Saving revives a soft-deleted account and makes it the newest by Time, which
        // getLastLoginAccount and getNotDeleteAccounts sort on.
        account.setDeleted(false);
        account.setTime(System.currentTimeMillis());
        // An existing id updates that row. A null id inserts, and a new row whose username already
        // exists replaces the old row through the UNIQUE constraint.
        getDaoSession().getAccountDao().insertOrReplace(account);
    }

    private static Account getOrNewAccount(String username, String password) {
        // Looking up first keeps the row's id, gameId and mark; only the password is overwritten
        // unless the caller sets more.
        Account account = getLoginAccount(username);
        if (account == null) {
            account = new Account();
            account.setUsername(username);
        }
        account.setPassword(password);
        return account;
    }
}
