/*
 * Maps GroupInvite entities to the GROUP_INVITE table through greenDAO. The seven shared columns
 * and the statement and cursor handling come from GroupUserDao; this class adds one SENT_AT
 * column. The base bindValues and readEntity handle the shared columns first and then call the
 * bindOwnValues and readOwnValues hooks here. SENT_AT must therefore stay the eighth column in the
 * CREATE text, in Properties, in the bind index and in the cursor offset.
 */
package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readDate;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class GroupInviteDao extends GroupUserDao<GroupInvite> {

    public static final String TABLENAME = "GROUP_INVITE";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Uuid = new Property(2, String.class, "uuid", false, "UUID");
        public final static Property Username = new Property(3, String.class, "username", false, "USERNAME");
        public final static Property DisplayName = new Property(4, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property ProfileImageUrl = new Property(6, String.class, "profileImageUrl", false, "PROFILE_IMAGE_URL");
        /**
         * Ordinal 7 is 0-based; it lines up with statement index 8 and cursor offset + 7 below.
         */
        public final static Property SentAt = new Property(7, Date.class, "sentAt", false, "SENT_AT");
    }

    public GroupInviteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The extra column text starts with a comma because createTableSql appends it directly
        // after PROFILE_IMAGE_URL; the Date is kept in an INTEGER column.
        db.execSQL(createTableSql(TABLENAME, ifNotExists, ",'SENT_AT' INTEGER"));
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GROUP_INVITE'");
    }

    @Override
    protected GroupInvite newEntity() {
        return new GroupInvite();
    }

    @Override
    protected void bindOwnValues(SQLiteStatement stmt, GroupInvite entity) {
        // Index 8 because statement parameters are 1-based and bindValues in the base class has
        // already used 1 to 7.
        bind(stmt, 8, entity.getSentAt());
    }

    @Override
    protected void readOwnValues(Cursor cursor, GroupInvite entity, int offset) {
        // offset is where this row's columns begin in the cursor, so the eighth column is at
        // offset + 7; with offset 0 that is cursor column 7.
        entity.setSentAt(readDate(cursor, offset + 7));
    }
}
