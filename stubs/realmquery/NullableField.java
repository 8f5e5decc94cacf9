// Stand-in for the query-builder library's nullable field: null filters on one field of a BaseQuery.
package realmquery;

public class NullableField<Q extends BaseQuery<?>> {

    protected final String fieldName;
    protected final Q query;

    public NullableField(String fieldName, Q query) {
        this.fieldName = fieldName;
        this.query = query;
    }

    public Q isNull() {
        query.query.isNull(fieldName);
        return query;
    }

    public Q isNotNull() {
        query.query.isNotNull(fieldName);
        return query;
    }
}
