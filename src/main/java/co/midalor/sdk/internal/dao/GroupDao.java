/*
 * Maps Group objects to the RAVE_GROUP table for greenDAO's AbstractDao. The base class calls
 * bindValues on inserts and updates, readKey and readEntity when loading, and updateKeyAfterInsert
 * once SQLite returns a row id. The table name differs from the entity name, so raw queries must
 * use TABLENAME rather than the class name. The twelve columns mix text with five flags stored as
 * INTEGER, all addressed by position, so Properties, createTable, bindValues and readEntity share
 * one order.
 */
package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readBoolean;
import static co.midalor.sdk.internal.dao.DaoColumns.readLong;
import static co.midalor.sdk.internal.dao.DaoColumns.readString;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GroupDao extends AbstractDao<Group, Long> {

    public static final String TABLENAME = "RAVE_GROUP";

    /**
     * Ordinals 0 to 11 serve as read positions from the cursor offset and, plus one, as bind
     * indices; IsAdmin, ordinal 7, binds at index 8 and is read at offset + 7.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property DisplayName = new Property(2, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property IsPrivate = new Property(3, Boolean.class, "isPrivate", false, "IS_PRIVATE");
        public final static Property IsVisible = new Property(4, Boolean.class, "isVisible", false, "IS_VISIBLE");
        public final static Property AccountHandle = new Property(5, String.class, "accountHandle", false, "ACCOUNT_HANDLE");
        public final static Property AppId = new Property(6, String.class, "appId", false, "APP_ID");
        public final static Property IsAdmin = new Property(7, Boolean.class, "isAdmin", false, "IS_ADMIN");
        public final static Property GroupId = new Property(8, String.class, "groupId", false, "GROUP_ID");
        public final static Property Scope = new Property(9, String.class, "scope", false, "SCOPE");
        public final static Property IsClosed = new Property(10, Boolean.class, "isClosed", false, "IS_CLOSED");
        public final static Property IsUserMember = new Property(11, Boolean.class, "isUserMember", false, "IS_USER_MEMBER");
    }

    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * The five IS_ flag columns are INTEGER because SQLite has no boolean storage class; their
     * Boolean values go through bind and come back through readBoolean.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'RAVE_GROUP' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'KEY' TEXT,"
                + "'DISPLAY_NAME' TEXT,"
                + "'IS_PRIVATE' INTEGER,"
                + "'IS_VISIBLE' INTEGER,"
                + "'ACCOUNT_HANDLE' TEXT,"
                + "'APP_ID' TEXT,"
                + "'IS_ADMIN' INTEGER,"
                + "'GROUP_ID' TEXT,"
                + "'SCOPE' TEXT,"
                + "'IS_CLOSED' INTEGER,"
                + "'IS_USER_MEMBER' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RAVE_GROUP'");
    }

    /**
     * Clears the reused statement so no value from the previous group stays bound, then binds all
     * twelve fields at indices 1 to 12.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Group entity) {
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getKey());
        bind(stmt, 3, entity.getDisplayName());
        bind(stmt, 4, entity.getIsPrivate());
        bind(stmt, 5, entity.getIsVisible());
        bind(stmt, 6, entity.getAccountHandle());
        bind(stmt, 7, entity.getAppId());
        bind(stmt, 8, entity.getIsAdmin());
        bind(stmt, 9, entity.getGroupId());
        bind(stmt, 10, entity.getScope());
        bind(stmt, 11, entity.getIsClosed());
        bind(stmt, 12, entity.getIsUserMember());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    /**
     * Creates a new Group and fills it through the three-argument overload, so there is a single
     * column mapping.
     */
    @Override
    protected Group readEntity(Cursor cursor, int offset) {
        Group entity = new Group();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /**
     * Reads columns offset through offset + 11; with offset 0, GROUP_ID comes from column 8 and
     * SCOPE from column 9.
     */
    @Override
    protected void readEntity(Cursor cursor, Group entity, int offset) {
        entity.setId(readLong(cursor, offset));
        entity.setKey(readString(cursor, offset + 1));
        entity.setDisplayName(readString(cursor, offset + 2));
        entity.setIsPrivate(readBoolean(cursor, offset + 3));
        entity.setIsVisible(readBoolean(cursor, offset + 4));
        entity.setAccountHandle(readString(cursor, offset + 5));
        entity.setAppId(readString(cursor, offset + 6));
        entity.setIsAdmin(readBoolean(cursor, offset + 7));
        entity.setGroupId(readString(cursor, offset + 8));
        entity.setScope(readString(cursor, offset + 9));
        entity.setIsClosed(readBoolean(cursor, offset + 10));
        entity.setIsUserMember(readBoolean(cursor, offset + 11));
    }

    /**
     * The row id SQLite assigned, for example 15, becomes the entity's id and is returned as its
     * key.
     */
    @Override
    protected Long updateKeyAfterInsert(Group entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns null for a null entity, and also for a group whose id was never set.
     */
    @Override
    protected Long getKey(Group entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
