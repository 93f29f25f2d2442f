package com.selberix.tbd;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/** An Intersystems Cache' facility to arrange client-connected sharded data distribution to multiple servers.
  *
  * This master is associated with a single Cache' database instance and creates
  * {@link com.selberix.tbd.Sharder Sharder}s which let a client identify the target data server
  * for a table record by using the client-side methods presented by the {@link Sharder}.
  *
  */
public final
class Master
{
    private final CacheConnection m_conn;
    private final Address m_addr;

    public Master(final CacheConnection c, final String h, final int p, final String n, final String user, final String password)
    {
        this.m_conn = c;
        this.m_addr = new Address(h, p, n, user, password);
    }

    /** Makes a data sharder from the provided query.
      *
      * @param query as server-side SQL.
      *
      * @param model as a server-side class name.
      *
      */
    public Sharder getSharder(final String query, final String model) throws SQLException
    {
        assert !m_conn.isClosed();

        final CacheListReader v = broker(query, model);
        final String m_query = v.getString();

        // The reply is read in this order: query, field count, then an index and a name for each
        // field, then the shard count, then host, port, namespace and lower bound for each shard.
        final int[] m_fields = new int[v.getInt()];
        for (int i = 0; i < m_fields.length; ++i) {
            m_fields[i] = v.getInt();
            v.getString(); // field name
        }

        final int n = v.getInt();
        // binarySearch below needs these bounds in ascending order.
        final int[] m_bounds = new int[n + 1]; // hash buckets
        final List<Address> m_shards = new ArrayList<>(n);
        for (int i = 0; i < n; ++i) {
            // Java evaluates the arguments left to right, so host, port and namespace are read in
            // reply order. A port that is not numeric throws NumberFormatException.
            m_shards.add(new Address(v.getString(), Integer.parseInt(v.getString()), v.getString(), m_addr.user, m_addr.password));
            m_bounds[i] = v.getInt();
        }
        // The sentinel keeps the array sorted and lets hashes above the last real bound map to
        // shard n-1.
        m_bounds[n] = maxhash;

        abstract class AbstractSharder implements Sharder
        {
            AbstractSharder() { Utl.log("%s", toString()); }

            @Override // Sharder
            public String getQuery()
            {
                return m_query;
            }

            @Override // Sharder
            public String getModel()
            {
                return model;
            }

            @Override // Sharder
            public List<Address> getShards()
            {
                return m_shards;
            }

            @Override // AutoCloseable
            public void close()
            {
            }

            @Override // Object
            public String toString()
            {
                final StringBuilder b = new StringBuilder(1024);
                dump(b);
                return b.toString();
            }

            // dump and toString()-s

            void dump(final StringBuilder b, final String k, final Object v)
            {
                b.append("\n " + k + " : " + v);
            }

            void dump(final StringBuilder b, final String k, final int[] v)
            {
                dump(b, k, Arrays.toString(v));
            }

            void dump(final StringBuilder sb) // subclass-overridable
            {
                dump(sb, "query ", m_query);
                dump(sb, "model ", model);
                dump(sb, "shards", m_shards);
            }
        }

        // When there are no key fields, records are spread in turn; otherwise they are placed by a
        // hash of their key fields.
        if (m_fields.length == 0) {
            class RoundRobinSharder extends AbstractSharder
            {
                int m_last = m_shards.size();
                int m_next = 0;

                @Override // Sharder
                public int getShard(final Record record)
                {
                    // Cycles 0..size-1, regardless of the record.
                    if (m_next == m_last)
                        m_next = 0;

                    return m_next++;
                }

                @Override
                void dump(final StringBuilder sb)
                {
                    dump(sb, "method", "round-robbin");
                    super.dump(sb);
                }
            }

            return new RoundRobinSharder();
        }
        else {
            class KeyHashSharder extends AbstractSharder
            {
                @Override // Sharder
                public int getShard(final Record record)
                {
                    // compute hash bucket

                    final CRC32 crc32 = new CRC32();
                    for (final int field : m_fields) {
                        // Field indexes come from the server. An index beyond the record's width
                        // throws ArrayIndexOutOfBoundsException.
                        Object k = record.fields[field];
                        String fld = k == null ? "" : k.toString();
                        // The leading "x" makes trim() strip only trailing whitespace, and the
                        // line below turns it into a space: "ab " becomes " AB", and null becomes
                        // " ".
                        fld = ("x" + fld.toUpperCase()).trim();
                        fld = " " + fld.substring(1, fld.length());
                        // getBytes() uses the platform default charset, so hashes of non-ASCII
                        // keys depend on it.
                        crc32.update(fld.getBytes());
                    }
                    // getValue() is unsigned 32-bit, so h is always in 0..2047.
                    final int h = (int) (crc32.getValue() % maxhash);

                    // select data pipe by hash bucket

                    final int i = Arrays.binarySearch(m_bounds, h);
                    // Example: bounds [0,1024,2048] and h=1500 give i=-3, so shard 1; h=1024 gives
                    // 1. A hash below m_bounds[0] would yield -1, so the first bound must be 0.
                    return i < 0 ? -i - 2 : i; // no exact bound: the bucket below the insertion point
                }

                @Override
                void dump(final StringBuilder sb)
                {
                    dump(sb, "method", "key-hash");
                    super.dump(sb);
                    dump(sb, "fields", m_fields);
                    dump(sb, "bounds", m_bounds);
                }
            }

            return new KeyHashSharder();
        }
    }


    // broker() invokes the server-side counterpart of the {@link Sharder} to
    // return relevant shard location and query data for the provided client query.

    private CacheListReader broker(final String query, final String model) throws SQLException
    {
        assert !m_conn.isClosed();

        try {
            final CacheListReader r = m_conn.callListClassMethod("%BigData.ShardingManager", "%BrokerShardOp", model, query);
            final Object o = r.getObject();
            // The first reply element must be Long 1; otherwise the next string is taken as the
            // error text.
            if (!(o instanceof Long) || ((Long)o) != 1)
                throw new SQLException(r.getString());

            return r;
        }
        catch (final RuntimeException e) { } // isn't sharding-enabled

        // The fallback reply uses the same layout getSharder reads: query, 0 fields, 1 shard at
        // this address, and bound 0.
        final CacheListBuilder b = new CacheListBuilder(m_conn.getServerLocale());
        b.set(query);
        b.set(0); // no fields
        b.set(1); // one shard which is this server
        b.set(m_addr.host);
        b.set(m_addr.port);
        b.set(m_addr.namespace);
        b.set(0); // n/a
        return new CacheListReader(b);
    }

    @Override // Object
    public String toString()
    {
        return m_addr.toString();
    }

    //

    /** Hash bucket limit.
      *
      */
    private static final int maxhash = 2048;
}
