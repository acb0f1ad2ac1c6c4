package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class FriendDao extends AbstractDao<Friend, Long> {

    public static final String TABLENAME = "FRIEND";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ListKey = new Property(1, String.class, "listKey", false, "LIST_KEY");
        public final static Property RaveId = new Property(2, String.class, "raveId", false, "RAVE_ID");
        public final static Property Username = new Property(3, String.class, "username", false, "USERNAME");
        public final static Property DisplayName = new Property(4, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Realname = new Property(5, String.class, "realname", false, "REALNAME");
        public final static Property PImageUrl = new Property(6, String.class, "pImageUrl", false, "P_IMAGE_URL");
        public final static Property Sources = new Property(7, String.class, "sources", false, "SOURCES");
    }

    public FriendDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'FRIEND' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'LIST_KEY' TEXT,"
                + "'RAVE_ID' TEXT,"
                + "'USERNAME' TEXT,"
                + "'DISPLAY_NAME' TEXT,"
                + "'REALNAME' TEXT,"
                + "'P_IMAGE_URL' TEXT,"
                + "'SOURCES' TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FRIEND'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Friend entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String listKey = entity.getListKey();
        if (listKey != null) {
            stmt.bindString(2, listKey);
        }
        String raveId = entity.getRaveId();
        if (raveId != null) {
            stmt.bindString(3, raveId);
        }
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(4, username);
        }
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(5, displayName);
        }
        String realname = entity.getRealname();
        if (realname != null) {
            stmt.bindString(6, realname);
        }
        String pImageUrl = entity.getPImageUrl();
        if (pImageUrl != null) {
            stmt.bindString(7, pImageUrl);
        }
        String sources = entity.getSources();
        if (sources != null) {
            stmt.bindString(8, sources);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Friend readEntity(Cursor cursor, int offset) {
        Friend entity = new Friend();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Friend entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setListKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRaveId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUsername(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDisplayName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRealname(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPImageUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSources(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(Friend entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Friend entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
