package co.midalor.sdk.core;

import java.util.List;

/** Queries over the cached relationship lists (friends, followers). */
public interface RaveRelationship {
    enum WHERE {
        DISPLAY_NAME,
        REAL_NAME,
        USERNAME
    }

    enum ORDER_BY {
        DISPLAY_NAME,
        DISPLAY_NAME_DESC,
        USERNAME,
        USERNAME_DESC,
        REAL_NAME,
        REAL_NAME_DESC
    }

    interface ListQueryBuilder<T> {
        ListQueryBuilder<T> where(WHERE field, String pattern);

        /** The pattern goes to SQL LIKE as given. */
        ListQueryBuilder<T> whereLike(WHERE field, String pattern);

        ListQueryBuilder<T> offset(int offset);

        ListQueryBuilder<T> limit(int limit);

        ListQueryBuilder<T> orderBy(ORDER_BY orderBy);

        List<T> get();
    }
}
