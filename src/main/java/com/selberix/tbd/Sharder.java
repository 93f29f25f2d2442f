package com.selberix.tbd;

import java.sql.SQLException;
import java.util.List;

/** A facility to distribute client data records to target Intersystems Cache' databases
  * according to a SQL query.
  *
  * A client creates a sharding instance using {@link com.selberix.tbd.Master#getSharder(String, String)} method.
  *
  */
public
interface Sharder extends AutoCloseable
{
    /** The query provided at sharder creation.
      *
      */
    String getQuery();

    /** The model provided at sharder creation.
      *
      */
    String getModel();

    /** The {@link com.selberix.tbd.Address addresses} of servers bound to shards.
      *
      */
    List<Address> getShards();

    /** Resolve a shard target for the {@code record}.
      *
      * @return shard index in the {@link #getShards() shard addresses}.
      *
      */
    int getShard(final Record record);

    // AutoCloseable

    /** Close this instance.
      *
      */
    @Override
    void close() throws SQLException;
}
