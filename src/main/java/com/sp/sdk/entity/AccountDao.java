/*
 * greenDAO data-access object that maps Account to the ACCOUNT SQLite table. bindValues writes an
 * entity into a statement by 1-based parameter index, and readEntity reads it back from a cursor
 * by 0-based offset. The Properties ordinals, both of those orders and the CREATE TABLE column
 * order must all stay in step. DaoSession creates the table and registers this DAO, and CommonUtil
 * issues its queries through it.
 */
package com.sp.sdk.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * 账号表"ACCOUNT"的DAO
 */
public class AccountDao extends AbstractDao<Account, Long> {

    public static final String TABLENAME = "ACCOUNT";

    /**
     * Column metadata for query builders; the first argument is the 0-based ordinal that matches
     * readEntity's offsets.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property GameId = new Property(3, int.class, "gameId", false, "GAME_ID");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property Mark = new Property(5, String.class, "mark", false, "MARK");
        public final static Property Deleted = new Property(6, boolean.class, "deleted", false, "DELETED");
        public final static Property Time = new Property(7, long.class, "time", false, "TIME");
    }

    public AccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * DaoSession calls this on every open with ifNotExists true, so an existing table is kept as
     * it is. USERNAME is UNIQUE, so a plain insert of a duplicate username fails, while INSERT OR
     * REPLACE removes the older row.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"ACCOUNT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"USERNAME\" TEXT UNIQUE ,\"PASSWORD\" TEXT," +
                "\"GAME_ID\" INTEGER NOT NULL ,\"TYPE\" TEXT,\"MARK\" TEXT,\"DELETED\" INTEGER NOT NULL ,\"TIME\" INTEGER NOT NULL );");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Account entity) {
        // Resets every parameter to NULL so nothing carries over from an earlier entity, because
        // the null fields below are skipped rather than bound.
        stmt.clearBindings();
        // A null id leaves parameter 1 NULL, so SQLite assigns the AUTOINCREMENT key.
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        bindString(stmt, 2, entity.getUsername());
        bindString(stmt, 3, entity.getPassword());
        stmt.bindLong(4, entity.getGameId());
        bindString(stmt, 5, entity.getType());
        bindString(stmt, 6, entity.getMark());
        // Stored as 1 or 0 because DELETED is an INTEGER NOT NULL column.
        stmt.bindLong(7, entity.getDeleted() ? 1L : 0L);
        stmt.bindLong(8, entity.getTime());
    }

    /**
     * Skips null so the parameter stays NULL after clearBindings; Android's bindString throws on a
     * null value.
     */
    private static void bindString(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Account entity) {
        // Wraps the Android statement so both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The column at offset holds _id; NULL maps to a null key.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Account readEntity(Cursor cursor, int offset) {
        Account entity = new Account();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Account entity, int offset) {
        entity.setId(readKey(cursor, offset));
        entity.setUsername(cursor.getString(offset + 1));
        entity.setPassword(cursor.getString(offset + 2));
        entity.setGameId(cursor.getInt(offset + 3));
        entity.setType(cursor.getString(offset + 4));
        entity.setMark(cursor.getString(offset + 5));
        // Any non-zero stored value reads as true, e.g. 1 gives true and 0 gives false.
        entity.setDeleted(cursor.getShort(offset + 6) != 0);
        entity.setTime(cursor.getLong(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(Account entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Account entity) {
        // Accepts null: a null entity gives a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Account entity) {
        // Precondition: entity must not be null.
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Allows update() on existing rows, which CommonUtil.deleteLoginAccount uses.
        return true;
    }
}
