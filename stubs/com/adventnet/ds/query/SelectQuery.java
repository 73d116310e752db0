/* Stand-in for the framework's select query. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Table getBaseTable();

    List<Column> getSelectColumns();

    List<Join> getJoins();

    Criteria getCriteria();
}
