/*
 * Base class for relationship managers, with a query builder that subclasses complete by
 * implementing get(). Each builder setter stores one condition and returns the same builder, so
 * calls chain. The builder holds only one field and pattern, so a later where or whereLike
 * replaces the earlier filter rather than adding to it.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.core.RaveRelationship;

/**
 * Base of the managers of cached relationship lists (friends, followers).
 */
public abstract class RaveCoreRelationshipManager extends RaveCoreSupport {

    public RaveCoreRelationshipManager(Context context) {
        super(context);
    }

    /**
     * Collects the query's conditions; get() runs it against the list's table.
     */
    public abstract static class BaseRelationshipQueryBuilder<T> implements RaveRelationship.ListQueryBuilder<T> {
        protected RaveRelationship.WHERE whereField;
        protected String wherePattern;
        protected boolean isWhereLike;
        /**
         * Boxed, so null means never set and stays distinct from offset(0) or limit(0).
         */
        protected Integer offset;
        protected Integer limit;
        protected RaveRelationship.ORDER_BY orderBy;

        /**
         * Exact match: this clears isWhereLike, so calling where after whereLike switches the
         * filter back to equality.
         */
        @Override
        public RaveRelationship.ListQueryBuilder<T> where(RaveRelationship.WHERE field, String pattern) {
            whereField = field;
            wherePattern = pattern;
            isWhereLike = false;
            return this;
        }

        /**
         * Fills the same field and pattern slots as where, with isWhereLike set; whichever of the
         * two runs last decides the filter.
         */
        @Override
        public RaveRelationship.ListQueryBuilder<T> whereLike(RaveRelationship.WHERE field, String pattern) {
            whereField = field;
            wherePattern = pattern;
            isWhereLike = true;
            return this;
        }

        @Override
        public RaveRelationship.ListQueryBuilder<T> offset(int offset) {
            this.offset = offset;
            return this;
        }

        @Override
        public RaveRelationship.ListQueryBuilder<T> limit(int limit) {
            this.limit = limit;
            return this;
        }

        @Override
        public RaveRelationship.ListQueryBuilder<T> orderBy(RaveRelationship.ORDER_BY orderBy) {
            this.orderBy = orderBy;
            return this;
        }
    }
}
