package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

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

    private final DaoSession daoSession;

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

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

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(3, username);
        }
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(6, email);
        }
        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(7, gender);
        }
        Date birthdate = entity.getBirthdate();
        if (birthdate != null) {
            stmt.bindLong(8, birthdate.getTime());
        }
        Date createAt = entity.getCreateAt();
        if (createAt != null) {
            stmt.bindLong(9, createAt.getTime());
        }
        Date updateAt = entity.getUpdateAt();
        if (updateAt != null) {
            stmt.bindLong(10, updateAt.getTime());
        }
        String fbUid = entity.getFbUid();
        if (fbUid != null) {
            stmt.bindString(11, fbUid);
        }
        String googleUid = entity.getGoogleUid();
        if (googleUid != null) {
            stmt.bindString(12, googleUid);
        }
        String twUid = entity.getTwUid();
        if (twUid != null) {
            stmt.bindString(13, twUid);
        }
        String thirdPartyId = entity.getThirdPartyId();
        if (thirdPartyId != null) {
            stmt.bindString(14, thirdPartyId);
        }
        String thirdPartySource = entity.getThirdPartySource();
        if (thirdPartySource != null) {
            stmt.bindString(15, thirdPartySource);
        }
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(16, state);
        }
        String usernameState = entity.getUsernameState();
        if (usernameState != null) {
            stmt.bindString(17, usernameState);
        }
        String pImageUrl = entity.getPImageUrl();
        if (pImageUrl != null) {
            stmt.bindString(18, pImageUrl);
        }
        Boolean isConfirmed = entity.getIsConfirmed();
        if (isConfirmed != null) {
            stmt.bindLong(19, isConfirmed ? 1L : 0L);
        }
        Boolean twoFactorEnabled = entity.getTwoFactorEnabled();
        if (twoFactorEnabled != null) {
            stmt.bindLong(20, twoFactorEnabled ? 1L : 0L);
        }
        String sourceGameId = entity.getSourceGameId();
        if (sourceGameId != null) {
            stmt.bindString(21, sourceGameId);
        }
        String sourcePublisherId = entity.getSourcePublisherId();
        if (sourcePublisherId != null) {
            stmt.bindString(22, sourcePublisherId);
        }
        Integer kind = entity.getKind();
        if (kind != null) {
            stmt.bindLong(23, kind);
        }
    }

    @Override
    protected void attachEntity(User entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected User readEntity(Cursor cursor, int offset) {
        User entity = new User();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDisplayName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEmail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGender(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBirthdate(cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)));
        entity.setCreateAt(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
        entity.setUpdateAt(cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)));
        entity.setFbUid(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGoogleUid(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setTwUid(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setThirdPartyId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setThirdPartySource(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setState(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setUsernameState(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setPImageUrl(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setIsConfirmed(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setTwoFactorEnabled(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setSourceGameId(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setSourcePublisherId(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setKind(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
    }

    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(User entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
