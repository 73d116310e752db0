/* Stand-in for the framework's query join: base table columns equal to referenced table columns. */
package com.adventnet.ds.query;

public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTableName;
    private final String referencedTableName;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTableName, String referencedTableName, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String[] getBaseColumns() {
        return baseColumns;
    }

    public String[] getReferencedColumns() {
        return referencedColumns;
    }

    public int getJoinType() {
        return joinType;
    }
}
