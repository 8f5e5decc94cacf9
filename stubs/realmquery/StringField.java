// Stand-in for the query-builder library's string field: string filters on one field of a BaseQuery.
package realmquery;

import io.realm.Case;

public class StringField<Q extends BaseQuery<?>> extends NullableField<Q> {

    public StringField(String fieldName, Q query) {
        super(fieldName, query);
    }

    public Q equalTo(String value) {
        query.query.equalTo(fieldName, value);
        return query;
    }

    public Q contains(String value, Case casing) {
        query.query.contains(fieldName, value, casing);
        return query;
    }
}
