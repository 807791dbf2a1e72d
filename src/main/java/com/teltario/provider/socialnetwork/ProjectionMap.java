package com.teltario.provider.socialnetwork;

import java.util.HashMap;

/**
 * A column-name map for SQLiteQueryBuilder.setProjectionMap: each column the caller may ask for,
 * mapped to the expression that yields it.
 */
public class ProjectionMap extends HashMap<String, String> {

    public static class Builder {

        private final ProjectionMap mMap = new ProjectionMap();

        /** Maps the column to itself. */
        public Builder add(String column) {
            return add(column, column);
        }

        /** Maps the column to an expression; the result is "expression AS column". */
        public Builder add(String alias, String expression) {
            if (alias.equals(expression)) {
                mMap.put(alias, expression);
            } else {
                mMap.put(alias, expression + " AS " + alias);
            }
            return this;
        }

        public ProjectionMap build() {
            ProjectionMap map = new ProjectionMap();
            map.putAll(mMap);
            return map;
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
