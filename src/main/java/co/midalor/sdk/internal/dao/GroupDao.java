package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GroupDao extends AbstractDao<Group, Long> {

    public static final String TABLENAME = "RAVE_GROUP";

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

    @Override
    protected void bindValues(SQLiteStatement stmt, Group entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
        Boolean isPrivate = entity.getIsPrivate();
        if (isPrivate != null) {
            stmt.bindLong(4, isPrivate ? 1L : 0L);
        }
        Boolean isVisible = entity.getIsVisible();
        if (isVisible != null) {
            stmt.bindLong(5, isVisible ? 1L : 0L);
        }
        String accountHandle = entity.getAccountHandle();
        if (accountHandle != null) {
            stmt.bindString(6, accountHandle);
        }
        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(7, appId);
        }
        Boolean isAdmin = entity.getIsAdmin();
        if (isAdmin != null) {
            stmt.bindLong(8, isAdmin ? 1L : 0L);
        }
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(9, groupId);
        }
        String scope = entity.getScope();
        if (scope != null) {
            stmt.bindString(10, scope);
        }
        Boolean isClosed = entity.getIsClosed();
        if (isClosed != null) {
            stmt.bindLong(11, isClosed ? 1L : 0L);
        }
        Boolean isUserMember = entity.getIsUserMember();
        if (isUserMember != null) {
            stmt.bindLong(12, isUserMember ? 1L : 0L);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Group readEntity(Cursor cursor, int offset) {
        Group entity = new Group();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Group entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplayName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsPrivate(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setIsVisible(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setAccountHandle(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAppId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIsAdmin(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setGroupId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setScope(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIsClosed(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIsUserMember(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(Group entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Group entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
