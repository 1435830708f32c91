// Stand-in for the persistence framework's query API: a select over joined tables.
package com.adventnet.ds.query;

public interface SelectQuery {
    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    void addSelectColumn(Column column);
}
