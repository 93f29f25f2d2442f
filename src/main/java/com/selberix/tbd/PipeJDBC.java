package com.selberix.tbd;

import com.selberix.jdbc.CacheDriver;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final
class PipeJDBC implements Pipe
{
    final Address m_shard;
    final Connection m_cconn;
    final PreparedStatement m_preps;

    public PipeJDBC(final Address shard, final String query, final Properties props) throws SQLException
    {
        // try to connect with preset credentials, fail otherwise
        m_shard = shard;
        m_cconn = new CacheDriver().connect(shard.getJDBCString(), props);
        try {
            m_preps = m_cconn.prepareStatement(query);
        } catch (final SQLException e) {
            m_cconn.close();
            throw e;
        }
    }

    @Override // Pipe
    public int insert(final Record record) throws SQLException
    {
        assert !m_preps.isClosed();

        // JDBC parameters are 1-based, and record fields must follow the placeholder order of the
        // query.
        int ordinal = 1;
        for (final Object f : record.fields)
            m_preps.setObject(ordinal++, f);

        return m_preps.executeUpdate();
    }

    @Override // Pipe
    public void sink(final Record record) throws SQLException
    {
        assert !m_preps.isClosed();
        assert record.offset >= 0;

        // Offsets are kept in addBatch order, so merge can pair the j-th update count with
        // m_index[j].
        m_index.add(record.offset);

        int ordinal = 1;
        for (final Object f : record.fields)
            m_preps.setObject(ordinal++, f);

        m_preps.addBatch();
    }

    @Override // Pipe
    public void flush(final int[] results) throws SQLException
    {
        // Each recorded offset must be a valid index into results.
        assert results.length >= m_index.size();
        assert !m_preps.isClosed();

        // commit; map the update counts to the results provided by the client

        try {
            merge(results, m_preps.executeBatch());
        }
        catch (final BatchUpdateException e) {
            // Counts for a failed batch are still merged before rethrowing, so the client sees
            // whatever the driver reported.
            merge(results, e.getUpdateCounts());
            throw e;
        }
        finally {
            // Cleared even on failure, so the next batch's offsets start empty.
            m_index.clear();
        }
    }

    private void merge(final int[] global, final int[] local)
    {
        // a driver may stop at the first failing command and report fewer counts
        assert local.length <= m_index.size();

        int j = 0;
        for (final int i : m_index) {
            if (j == local.length)
                break;
            global[i] = local[j++];
        }
    }

    @Override // Pipe
    public void close() throws SQLException
    {
        // The statement is closed before its connection.
        m_preps.close();
        m_cconn.close();
    }

    @Override // Object
    public String toString()
    {
        return m_shard.toString();
    }

    //

    // offsets within the flush-to client result set for each record which was written by this pipe

    final List<Integer> m_index = new ArrayList<>(1024);
}
