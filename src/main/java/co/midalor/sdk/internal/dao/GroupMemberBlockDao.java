/*
 * Maps GroupMemberBlock entities to the GROUP_MEMBER_BLOCK table, which has only the seven columns
 * shared through GroupUserDao. With no extra columns, the class keeps the empty bindOwnValues and
 * readOwnValues hooks of the base class and supplies only the table name, the DDL and the entity
 * factory.
 */
package co.midalor.sdk.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GroupMemberBlockDao extends GroupUserDao<GroupMemberBlock> {

    public static final String TABLENAME = "GROUP_MEMBER_BLOCK";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Uuid = new Property(2, String.class, "uuid", false, "UUID");
        public final static Property Username = new Property(3, String.class, "username", false, "USERNAME");
        public final static Property DisplayName = new Property(4, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property ProfileImageUrl = new Property(6, String.class, "profileImageUrl", false, "PROFILE_IMAGE_URL");
    }

    public GroupMemberBlockDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // An empty extra-column string adds nothing, so the table ends at PROFILE_IMAGE_URL.
        db.execSQL(createTableSql(TABLENAME, ifNotExists, ""));
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping the table removes every stored block row with it.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GROUP_MEMBER_BLOCK'");
    }

    @Override
    protected GroupMemberBlock newEntity() {
        // The base readEntity calls this to create the concrete type before it fills the shared
        // columns.
        return new GroupMemberBlock();
    }
}
