/*
 * Maps User objects to the 23-column USER table for greenDAO's AbstractDao, with a Long key in
 * _id. Writes go through bindValues and reads through readEntity, both by column position. Each
 * entity passed to attachEntity gets this DAO's DaoSession, which is what lets a User lazily load
 * its UserApplication rows and call delete, update and refresh on itself. Date and Boolean fields
 * are kept in INTEGER columns and converted by the DaoColumns helpers on the way in and out.
 */
package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readBoolean;
import static co.midalor.sdk.internal.dao.DaoColumns.readDate;
import static co.midalor.sdk.internal.dao.DaoColumns.readInteger;
import static co.midalor.sdk.internal.dao.DaoColumns.readLong;
import static co.midalor.sdk.internal.dao.DaoColumns.readString;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Ordinal i matches cursor offset + i and bind index i + 1. For example, Birthdate has ordinal
     * 7, is read at offset + 7 and is bound at index 8. Adding a column means updating this list,
     * createTable, bindValues and readEntity together, each at the same position.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Username = new Property(2, String.class, "username", false, "USERNAME");
        public final static Property DisplayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Email = new Property(5, String.class, "email", false, "EMAIL");
        public final static Property Gender = new Property(6, String.class, "gender", false, "GENDER");
        public final static Property Birthdate = new Property(7, Date.class, "birthdate", false, "BIRTHDATE");
        public final static Property CreateAt = new Property(8, Date.class, "createAt", false, "CREATE_AT");
        public final static Property UpdateAt = new Property(9, Date.class, "updateAt", false, "UPDATE_AT");
        public final static Property FbUid = new Property(10, String.class, "fbUid", false, "FB_UID");
        public final static Property GoogleUid = new Property(11, String.class, "googleUid", false, "GOOGLE_UID");
        public final static Property TwUid = new Property(12, String.class, "twUid", false, "TW_UID");
        public final static Property ThirdPartyId = new Property(13, String.class, "thirdPartyId", false, "THIRD_PARTY_ID");
        public final static Property ThirdPartySource = new Property(14, String.class, "thirdPartySource", false, "THIRD_PARTY_SOURCE");
        public final static Property State = new Property(15, String.class, "state", false, "STATE");
        public final static Property UsernameState = new Property(16, String.class, "usernameState", false, "USERNAME_STATE");
        public final static Property PImageUrl = new Property(17, String.class, "pImageUrl", false, "P_IMAGE_URL");
        public final static Property IsConfirmed = new Property(18, Boolean.class, "isConfirmed", false, "IS_CONFIRMED");
        public final static Property TwoFactorEnabled = new Property(19, Boolean.class, "twoFactorEnabled", false, "TWO_FACTOR_ENABLED");
        public final static Property SourceGameId = new Property(20, String.class, "sourceGameId", false, "SOURCE_GAME_ID");
        public final static Property SourcePublisherId = new Property(21, String.class, "sourcePublisherId", false, "SOURCE_PUBLISHER_ID");
        public final static Property Kind = new Property(22, Integer.class, "kind", false, "KIND");
    }

    /**
     * The session handed to each attached User, so that User can reach other DAOs such as
     * UserApplicationDao.
     */
    private final DaoSession daoSession;

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * BIRTHDATE, CREATE_AT, UPDATE_AT, IS_CONFIRMED and TWO_FACTOR_ENABLED are INTEGER columns, so
     * Date and Boolean values are stored as numbers. With ifNotExists false, the statement fails
     * when USER already exists.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'USER' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'UUID' TEXT,"
                + "'USERNAME' TEXT,"
                + "'DISPLAY_NAME' TEXT,"
                + "'NAME' TEXT,"
                + "'EMAIL' TEXT,"
                + "'GENDER' TEXT,"
                + "'BIRTHDATE' INTEGER,"
                + "'CREATE_AT' INTEGER,"
                + "'UPDATE_AT' INTEGER,"
                + "'FB_UID' TEXT,"
                + "'GOOGLE_UID' TEXT,"
                + "'TW_UID' TEXT,"
                + "'THIRD_PARTY_ID' TEXT,"
                + "'THIRD_PARTY_SOURCE' TEXT,"
                + "'STATE' TEXT,"
                + "'USERNAME_STATE' TEXT,"
                + "'P_IMAGE_URL' TEXT,"
                + "'IS_CONFIRMED' INTEGER,"
                + "'TWO_FACTOR_ENABLED' INTEGER,"
                + "'SOURCE_GAME_ID' TEXT,"
                + "'SOURCE_PUBLISHER_ID' TEXT,"
                + "'KIND' INTEGER);");
    }

    /**
     * With ifExists false, dropping a missing table fails. USER_APPLICATION rows are left in
     * place.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Clears the previous entity's values on this reused statement, then binds all 23 columns
        // at ordinal + 1. For example, KIND has ordinal 22 and goes to index 23.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getUuid());
        bind(stmt, 3, entity.getUsername());
        bind(stmt, 4, entity.getDisplayName());
        bind(stmt, 5, entity.getName());
        bind(stmt, 6, entity.getEmail());
        bind(stmt, 7, entity.getGender());
        // The three Date fields go into INTEGER columns through the Date overload of bind.
        bind(stmt, 8, entity.getBirthdate());
        bind(stmt, 9, entity.getCreateAt());
        bind(stmt, 10, entity.getUpdateAt());
        bind(stmt, 11, entity.getFbUid());
        bind(stmt, 12, entity.getGoogleUid());
        bind(stmt, 13, entity.getTwUid());
        bind(stmt, 14, entity.getThirdPartyId());
        bind(stmt, 15, entity.getThirdPartySource());
        bind(stmt, 16, entity.getState());
        bind(stmt, 17, entity.getUsernameState());
        bind(stmt, 18, entity.getPImageUrl());
        // The two Boolean fields go into INTEGER columns through the Boolean overload of bind.
        bind(stmt, 19, entity.getIsConfirmed());
        bind(stmt, 20, entity.getTwoFactorEnabled());
        bind(stmt, 21, entity.getSourceGameId());
        bind(stmt, 22, entity.getSourcePublisherId());
        bind(stmt, 23, entity.getKind());
    }

    @Override
    protected void attachEntity(User entity) {
        // Keeps the base behaviour first, then gives the entity the session, so its delete,
        // update, refresh and getUserApplications stop throwing the detached DaoException.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    @Override
    protected User readEntity(Cursor cursor, int offset) {
        User entity = new User();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, User entity, int offset) {
        // Positions follow the Properties ordinals from offset, the first column of this entity in
        // the row. With offset 0, UUID is column 1 and KIND is column 22.
        entity.setId(readLong(cursor, offset));
        entity.setUuid(readString(cursor, offset + 1));
        entity.setUsername(readString(cursor, offset + 2));
        entity.setDisplayName(readString(cursor, offset + 3));
        entity.setName(readString(cursor, offset + 4));
        entity.setEmail(readString(cursor, offset + 5));
        entity.setGender(readString(cursor, offset + 6));
        // Columns offset + 7 to offset + 9 are the INTEGER date columns, which readDate turns back
        // into Date values.
        entity.setBirthdate(readDate(cursor, offset + 7));
        entity.setCreateAt(readDate(cursor, offset + 8));
        entity.setUpdateAt(readDate(cursor, offset + 9));
        entity.setFbUid(readString(cursor, offset + 10));
        entity.setGoogleUid(readString(cursor, offset + 11));
        entity.setTwUid(readString(cursor, offset + 12));
        entity.setThirdPartyId(readString(cursor, offset + 13));
        entity.setThirdPartySource(readString(cursor, offset + 14));
        entity.setState(readString(cursor, offset + 15));
        entity.setUsernameState(readString(cursor, offset + 16));
        entity.setPImageUrl(readString(cursor, offset + 17));
        // IS_CONFIRMED and TWO_FACTOR_ENABLED come back as Boolean values from their INTEGER
        // columns.
        entity.setIsConfirmed(readBoolean(cursor, offset + 18));
        entity.setTwoFactorEnabled(readBoolean(cursor, offset + 19));
        entity.setSourceGameId(readString(cursor, offset + 20));
        entity.setSourcePublisherId(readString(cursor, offset + 21));
        entity.setKind(readInteger(cursor, offset + 22));
    }

    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so an inserted user holds the id that
        // its UserApplication rows store in USER_ID.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(User entity) {
        // A null entity yields a null key rather than an exception.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
