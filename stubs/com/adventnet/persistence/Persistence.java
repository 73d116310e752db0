/*
 * Stand-in for the framework's persistence: one in-memory store of rows per table that evaluates
 * the queries, joins in order and then the criterion.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Persistence {

    private final Map<String, List<Row>> tables = new HashMap<>();

    public void add(Row row) {
        tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
    }

    public void clear() {
        tables.clear();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        List<Map<String, Row>> combinations = start(query.getBaseTable().getTableName());
        for (Join join : query.getJoins()) {
            combinations = join(combinations, join.getBaseTableName(), join.getReferencedTableName(),
                    (base, r) -> equalColumns(base, join.getBaseColumns(), r, join.getReferencedColumns()), join.getJoinType() == Join.LEFT_JOIN);
        }
        Set<String> selected = query.getSelectColumns().stream().map(Column::getTableAlias).collect(Collectors.toSet());
        return result(combinations, query.getCriteria(), selected::contains);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return result(start(tableName), criteria, t -> true);
    }

    /** The criterion applies to the first table; each other table is left joined to it on the columns they share by name. */
    public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        String first = tableNames.get(0);
        List<Map<String, Row>> combinations = start(first);
        for (String tableName : tableNames.subList(1, tableNames.size())) {
            combinations = join(combinations, first, tableName, Persistence::sharesColumns, true);
        }
        return result(combinations, criteria, t -> true);
    }

    private List<Row> rows(String tableName) {
        return tables.getOrDefault(tableName, List.of());
    }

    private List<Map<String, Row>> start(String tableName) {
        List<Map<String, Row>> combinations = new ArrayList<>();
        for (Row row : rows(tableName)) {
            Map<String, Row> combination = new LinkedHashMap<>();
            combination.put(tableName, row);
            combinations.add(combination);
        }
        return combinations;
    }

    private List<Map<String, Row>> join(List<Map<String, Row>> combinations, String baseTable, String referenced,
                                        BiPredicate<Row, Row> matcher, boolean left) {
        List<Map<String, Row>> joined = new ArrayList<>();
        for (Map<String, Row> combination : combinations) {
            Row base = combination.get(baseTable);
            List<Row> matches = base == null ? List.of()
                    : rows(referenced).stream().filter(r -> matcher.test(base, r)).collect(Collectors.toList());
            if (matches.isEmpty() && left) {
                joined.add(combination);
            }
            for (Row match : matches) {
                Map<String, Row> extended = new LinkedHashMap<>(combination);
                extended.put(referenced, match);
                joined.add(extended);
            }
        }
        return joined;
    }

    private static boolean equalColumns(Row base, String[] baseColumns, Row referenced, String[] referencedColumns) {
        for (int i = 0; i < baseColumns.length; i++) {
            Object value = base.get(baseColumns[i]);
            if (value == null || !value.equals(referenced.get(referencedColumns[i]))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sharesColumns(Row base, Row other) {
        List<String> shared = new ArrayList<>(base.getColumns());
        shared.retainAll(other.getColumns());
        return !shared.isEmpty() && shared.stream().allMatch(c -> Objects.equals(base.get(c), other.get(c)));
    }

    private static DataObject result(List<Map<String, Row>> combinations, Criteria criteria, Predicate<String> selected) {
        DataObject dataObject = new DataObject();
        for (Map<String, Row> combination : combinations) {
            if (criteria == null || criteria.matches(combination)) {
                combination.forEach((tableName, row) -> {
                    if (selected.test(tableName)) {
                        dataObject.add(tableName, row);
                    }
                });
            }
        }
        return dataObject;
    }
}
