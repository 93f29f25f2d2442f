/*
 * Sends rows of a prepared insert to several shards. Each setter writes into one shared Record,
 * the sharder picks a shard index for it, and that index selects a pipe from the list built in the
 * constructor in getShards order. executeUpdate inserts at once, while addBatch sinks rows into
 * their pipes and executeBatch flushes all pipes in parallel on the thread pool. close shuts down
 * the pipes, then the pool, the sharder and the base statement.
 */
package com.selberix.jdbc;

import com.selberix.tbd.Address;
import com.selberix.tbd.Master;
import com.selberix.tbd.Pipe;
import com.selberix.tbd.PipeJDBC;
import com.selberix.tbd.Record;
import com.selberix.tbd.Sharder;
import com.selberix.tbd.Utl;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * CachePreparedShardedStatement used for inserts from sharded client,
 * routing each record to the pipe of its shard.
 */

public final
class CachePreparedShardedStatement extends CachePreparedStatement
{
  public CachePreparedShardedStatement(Master pMaster, CacheConnection conn, int resultSetType, int resultSetConcurrency, String sqlQuery, String parameterString)
    throws SQLException
  {
    super(conn, resultSetType, resultSetConcurrency, sqlQuery, parameterString);
    m_record = new Record(parameters.size());
    m_sharder = pMaster.getSharder(sqlQuery, "SQ");
    for(Address addr : m_sharder.getShards())
      m_pipes.add(pipe(addr, sqlQuery, conn.moreConnectionInfo));
    // pool reads m_sharder.getShards, so it must run after m_sharder is assigned.
    m_threads = pool(conn.moreConnectionInfo);
  }

  public synchronized int executeUpdate() throws SQLException
  {
    // Routes the currently bound record to its shard's pipe and returns that pipe's insert count
    // directly; an unset parameter is refused first.
    values(parameters.toArray());
    final int index = m_sharder.getShard(m_record);
    return updateCount = m_pipes.get(index).insert(m_record);
  }

  public synchronized boolean execute() throws SQLException
  {
    executeUpdate();
    return false;
  }

  public synchronized void    addBatch() throws SQLException
  {
    values(parameters.toArray());
    // m_pending counts rows added since the last executeBatch, so the first row gets offset 0 and
    // the third gets offset 2.
    m_record.offset = m_pending;
    final int index = m_sharder.getShard(m_record);
    m_pipes.get(index).sink(m_record);
    ++m_pending;
  }

  public synchronized int[]   executeBatch() throws SQLException
  {
    // With no pending rows an empty array is returned and no pipe is flushed.
    final int[] results = new int[m_pending];
    if(m_pending > 0)
    {
      // The count is reset before flushing, so a failed batch still leaves the statement ready for
      // a new one.
      m_pending = 0;
      // flush every shard pipe in parallel; each writes its counts into results
      final List<Future<?>> fs = new ArrayList<Future<?>>(m_pipes.size());
      for(final Pipe p : m_pipes)
        fs.add(m_threads.submit
          (new Callable<Void>(){public Void call() throws SQLException { p.flush(results); return null; }}));
      // Every future is awaited before anything is thrown, so no flush is still running
      // afterwards. Only the last failure is kept, and its cause is unwrapped from the
      // ExecutionException.
      Exception e = null;
      for(final Future<?> f : fs)
        try { f.get(); } catch(Exception x) { e = x; }
      if(e != null)
        throw new BatchUpdateException(results, e.getCause());
    }
    return results;
  }

  public void close() throws SQLException
  {
    for(final Pipe p : m_pipes)
      p.close();
    m_threads.shutdown();
    m_sharder.close();
    super.close();
  }

  synchronized void setGeneric(int parameterIndex, Object param)
  {
    // JDBC parameter indexes start at 1, and fields start at 0. parameters keeps which are set.
    super.setGeneric(parameterIndex, param);
    m_record.fields[parameterIndex - 1] = param;
  }

  Pipe pipe(Address pAddr, String pQuery, Properties pProps) throws SQLException
  {
    return new PipeJDBC(pAddr, pQuery, pProps);
  }
  ExecutorService pool(Properties pProps)
  {
    // By default there is one thread per shard. For example, with 4 shards and LoaderPoolSize
    // "abc", parsing fails, a warning is logged and 4 threads are used.
    int size = m_sharder.getShards().size();
    final String s = pProps.getProperty("LoaderPoolSize", "" + size);
    try
    {
      size = Utl.clamp(1, Integer.parseInt(s), size);
      Utl.log("loader thread pool size = %d", size);
    }
    catch(NumberFormatException x)
    {
      Utl.log("bad value '%s' for connection property 'LoaderPoolSize'; defaulting to %d", s, size);
    }
    final ThreadFactory factory = new ThreadFactory(){ public Thread newThread(Runnable r)
    {
      final Thread thread = Executors.defaultThreadFactory().newThread(r);
      // Daemon threads don't keep the JVM alive if close is never called.
      thread.setDaemon(true);
      return thread;
    }};
    return Executors.newFixedThreadPool(size, factory);
  }

  int             m_pending;
  final Record    m_record;
  final Sharder   m_sharder;
  final List<Pipe>          m_pipes = new ArrayList<Pipe>(256);
  final ExecutorService     m_threads;
}
