package com.selberix.tbd;

import java.sql.SQLException;

/** A facility for pushing data records into a local or remote Intersystems Cache' database instance.
  *
  */
public
interface Pipe extends AutoCloseable
{
    /** Save the {@code record}.
      *
      * @return the number of affected rows.
      *
      */
    int insert(final Record record) throws SQLException;

    /** Prepare the {@code record} for {@link #flush(int[])}.
      *
      */
    void sink(final Record record) throws SQLException;

    /** Save the previously-{@linkplain #sink(Record) sunk} batch of
      * records to the database instance.
      *
      */
    void flush(final int[] affected) throws SQLException;

    /** Close this instance.
      *
      */
    @Override
    void close() throws SQLException;
}
