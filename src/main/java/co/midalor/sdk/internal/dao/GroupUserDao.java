/*
 * Holds the greenDAO mapping shared by the group people tables. Each subclass provides a table
 * name, the extra column SQL and an entity factory, and may override two hooks for its own
 * columns. On write, bindValues clears the statement, binds parameters 1 to 7 and then calls
 * bindOwnValues. On read, readEntity fills offsets 0 to 6 and then calls readOwnValues with the
 * same base offset, so subclass columns start at parameter 8 and at offset + 7.
 */
package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readLong;
import static co.midalor.sdk.internal.dao.DaoColumns.readString;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The shared columns of the group tables of people (columns 1-7 of GroupUser). Each table's DAO
 * keeps its own Properties, which greenDAO reads from it, and binds and reads its own columns.
 */
public abstract class GroupUserDao<T extends GroupUser> extends AbstractDao<T, Long> {

    GroupUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Builds the CREATE TABLE text. ownColumns is pasted raw after the last shared column, so it
     * must be empty or begin with a comma. Example: ",'ROLE' TEXT" ends the list with
     * 'PROFILE_IMAGE_URL' TEXT,'ROLE' TEXT);
     */
    static String createTableSql(String table, boolean ifNotExists, String ownColumns) {
        return "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'" + table + "' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'KEY' TEXT,"
                + "'UUID' TEXT,"
                + "'USERNAME' TEXT,"
                + "'DISPLAY_NAME' TEXT,"
                + "'NAME' TEXT,"
                + "'PROFILE_IMAGE_URL' TEXT" + ownColumns + ");";
    }

    /**
     * Lets the generic readEntity create the concrete subclass, which the type parameter alone
     * cannot do.
     */
    protected abstract T newEntity();

    /**
     * Default does nothing, for tables that have no columns beyond the shared seven.
     */
    protected void bindOwnValues(SQLiteStatement stmt, T entity) {
    }

    protected void readOwnValues(Cursor cursor, T entity, int offset) {
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, T entity) {
        // Clearing first means a reused statement keeps no value bound for an earlier entity.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getKey());
        bind(stmt, 3, entity.getUuid());
        bind(stmt, 4, entity.getUsername());
        bind(stmt, 5, entity.getDisplayName());
        bind(stmt, 6, entity.getName());
        bind(stmt, 7, entity.getProfileImageUrl());
        bindOwnValues(stmt, entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, so it is read at the base offset itself.
        return readLong(cursor, offset);
    }

    @Override
    protected T readEntity(Cursor cursor, int offset) {
        T entity = newEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, T entity, int offset) {
        entity.setId(readLong(cursor, offset));
        entity.setKey(readString(cursor, offset + 1));
        entity.setUuid(readString(cursor, offset + 2));
        entity.setUsername(readString(cursor, offset + 3));
        entity.setDisplayName(readString(cursor, offset + 4));
        entity.setName(readString(cursor, offset + 5));
        entity.setProfileImageUrl(readString(cursor, offset + 6));
        // Runs last so subclass fields are filled after the shared ones, from the same offset.
        readOwnValues(cursor, entity, offset);
    }

    @Override
    protected Long updateKeyAfterInsert(T entity, long rowId) {
        // greenDAO calls this after an insert with the new row id; writing it back lets later
        // updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(T entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true lets greenDAO reload a row into an existing entity through readEntity(cursor,
        // entity, offset).
        return true;
    }
}
