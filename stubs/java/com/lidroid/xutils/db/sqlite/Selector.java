// Stand-in for lidroid xUtils 2 (not served by any registry): a query on one entity's table.
package com.lidroid.xutils.db.sqlite;

public class Selector {
    final Class<?> entityType;
    WhereBuilder where;
    String orderBy;
    int limit = -1;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(WhereBuilder where) {
        this.where = where;
        return this;
    }

    public Selector or(String column, String op, Object value) {
        where = where == null ? WhereBuilder.b(column, op, value) : where.or(column, op, value);
        return this;
    }

    public Selector orderBy(String column, boolean desc) {
        orderBy = '"' + column + '"' + (desc ? " DESC" : " ASC");
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public WhereBuilder getWhere() {
        return where;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getLimit() {
        return limit;
    }
}
