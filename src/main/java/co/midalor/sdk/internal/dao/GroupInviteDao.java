package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readDate;
import static co.midalor.sdk.internal.dao.DaoColumns.readLong;
import static co.midalor.sdk.internal.dao.DaoColumns.readString;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class GroupInviteDao extends AbstractDao<GroupInvite, Long> {

    public static final String TABLENAME = "GROUP_INVITE";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Uuid = new Property(2, String.class, "uuid", false, "UUID");
        public final static Property Username = new Property(3, String.class, "username", false, "USERNAME");
        public final static Property DisplayName = new Property(4, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property ProfileImageUrl = new Property(6, String.class, "profileImageUrl", false, "PROFILE_IMAGE_URL");
        public final static Property SentAt = new Property(7, Date.class, "sentAt", false, "SENT_AT");
    }

    public GroupInviteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'GROUP_INVITE' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'KEY' TEXT,"
                + "'UUID' TEXT,"
                + "'USERNAME' TEXT,"
                + "'DISPLAY_NAME' TEXT,"
                + "'NAME' TEXT,"
                + "'PROFILE_IMAGE_URL' TEXT,"
                + "'SENT_AT' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GROUP_INVITE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GroupInvite entity) {
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getKey());
        bind(stmt, 3, entity.getUuid());
        bind(stmt, 4, entity.getUsername());
        bind(stmt, 5, entity.getDisplayName());
        bind(stmt, 6, entity.getName());
        bind(stmt, 7, entity.getProfileImageUrl());
        bind(stmt, 8, entity.getSentAt());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    @Override
    protected GroupInvite readEntity(Cursor cursor, int offset) {
        GroupInvite entity = new GroupInvite();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GroupInvite entity, int offset) {
        entity.setId(readLong(cursor, offset));
        entity.setKey(readString(cursor, offset + 1));
        entity.setUuid(readString(cursor, offset + 2));
        entity.setUsername(readString(cursor, offset + 3));
        entity.setDisplayName(readString(cursor, offset + 4));
        entity.setName(readString(cursor, offset + 5));
        entity.setProfileImageUrl(readString(cursor, offset + 6));
        entity.setSentAt(readDate(cursor, offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(GroupInvite entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(GroupInvite entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
