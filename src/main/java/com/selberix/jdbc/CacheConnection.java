/*
 * Implements a JDBC Connection over a socket to a server that uses a framed request and reply
 * protocol. Most operations write a two-byte request code and fields into outMessage.wire, send
 * the frame tagged with the next number from messageCount, and read the reply through inMessage.
 * The messageCount object is also the lock that keeps one exchange on the wire at a time, so
 * callers never interleave frames. connect runs a handshake that settles protocolVersion and then
 * a login, and later methods branch on that version. Statements are recycled through per-kind
 * pools, and server-side prepared cursors are tracked in cachedPrepares together with the
 * statement that currently owns each one.
 */
package com.selberix.jdbc;

import com.selberix.jgss.GSSSocket;
import com.selberix.jsse.SSLSocketFactory;
import com.selberix.tbd.Master;
import com.selberix.util.MachineInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Nearly every public operation first checks closed and throws SQLState 08003 when the connection
 * is not open; isClosed, nativeSQL, the holdability methods and the XEP-style calls are exceptions
 * and do no such check.
 */
public class CacheConnection extends CacheWrapper implements Connection {
    /**
     * Upper bound on prePreparseCache; once it holds 50 entries, addPrePreparseCache adds nothing
     * more and no entry is ever evicted.
     */
    private static final int PRE_PREPARSE_CACHE_MAX_SIZE = 50;
	/**
	 * Optional trace sink; null means logging is off, and every use in this class checks for null
	 * first.
	 */
	public	LogFileStream		logFile = null;
    /**
     * Server prepared cursors keyed by server cursor number; init creates it as a
     * ConcurrentHashMap and close sets it to null.
     */
    Map<Integer, CachedPrepare> cachedPrepares = null;

    /**
     * getServerCursorNumber pre-increments this, so the first number handed out is 1;
     * resetConnection sets it back to 0.
     */
    int                  nextServerCursorNumber = 0;

    /**
     * -1 means no recycled number is waiting; getServerCursorNumber consumes a waiting number once
     * and resets this to -1.
     */
    int                  recycledServerCursorNumber = -1;

    /**
     * Created by connect only after the socket streams are in place, and set to null by close, so
     * a closed connection has no reader or writer.
     */
    InStream             inMessage = null;
    OutStream            outMessage = null;

    /**
     * The statement whose fetch may still have replies in flight; checkOutStandingFetches drains
     * them before the wire is reused.
     */
    CacheStatement       activeFetchStatement;
    /**
     * Text the server returns as the first field of the login reply.
     */
    String			     serverVersion;	
    int				     delimitedIds = 0;

    String url = null;
    String user = null;

    /**
     * Numbers outgoing frames and serves as the monitor held around every request and reply pair.
     */
    protected MessageCount messageCount;

    InputStream		     inputStream;
    OutputStream		 outputStream;
    /**
     * Starts at PROTOCOL_VERSION and is replaced by the value the server sends during the
     * handshake; many methods gate features on it.
     */
    int				     protocolVersion;


    /**
     * Sent to the server in the login message, so constructors and the TransactionIsolationLevel
     * property must set it before connect runs.
     */
    int				     isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;  
    /**
     * Bit mask read from the login reply; with newer protocols a level i is accepted only when
     * (mask & i) == i, and with older ones a mask of 1 forbids READ_COMMITTED.
     */
    int				     supportedIsolationLevels;
    ConnectionInfo		 connectionInfo;
    /**
     * Holds the properties given to connect; the data source constructor fills it with user and
     * password after connecting.
     */
    Properties        	 moreConnectionInfo;
    /**
     * Non-null when this connection belongs to a pool; close then hands it back through
     * pooled.release instead of disconnecting.
     */
    CachePooledConnection    pooled = null;
    /**
     * Statement parse results keyed by SQL text, filled by addPrePreparseCache.
     */
    Map<String, CachedSQL> prePreparseCache;
    /**
     * Stays "-1" until the login reply supplies the server job id; cancelStatement parses it with
     * Integer.parseInt.
     */
    private String				cacheJobNumber = "-1";
    private Socket              socket = null;
    private String    	     password = null;
    /**
     * Starts true and becomes false only after the handshake and login both succeed, or in the
     * constructors that wrap streams that are already open.
     */
    private boolean				closed = true;
    private boolean				autoCommit = true;
    private boolean				isReadOnly = false;
    /**
     * Each of the three pools holds at most MAX_STATEMENT_POOL_SIZE statements and is guarded by
     * synchronizing on the list itself.
     */
    private List<CacheStatement>    statementPool;	
    private List<CacheStatement>    preparedStatementPool;
    private List<CacheStatement>    callableStatementPool;
    /**
     * Head of a chain of warnings built by addWarning; clearWarnings drops the whole chain.
     */
    private SQLWarning              warnings = null;
    /**
     * Picks the socket kind in connect: 0 gives a plain, channel or reflective socket, 1 to 3 a
     * GSSSocket, and 10 an SSL socket; 2 and 3 also lower the send size limits.
     */
    private int			            securityLevel;
    private String			        principalName;
    private String			        sslConfigName;
    private String			        keyRecoveryPassword;
    private RegisteredDatabases     registeredDatabases = null;
    /**
     * Savepoints by name; commit and both rollback paths clear it, because savepoints belong to a
     * single transaction.
     */
    private Map<String, Savepoint> savepoints = new HashMap<String, Savepoint>();
    /**
     * Counter for generated savepoint names; it is never reset, so names are not reused within one
     * connection.
     */
    private int savepointId = 0;    
    /**
     * Seeded by connect with five keys; setClientInfo accepts only keys already present.
     */
    private Properties clientInfo;
    /**
     * Any value other than SQL_DIALECT_DEFAULT makes prepareStatement and prepareCall refuse,
     * leaving only plain statements.
     */
    private int sqlDialect = 0;
    /**
     * Last size sent to the server; the setter skips the round trip when asked for the same value.
     */
    private int streamPrefetchSize = 0;
    /**
     * Local record of the query prefetch size; setQueryPrefetchSize sends a request only when the
     * new size differs from this value.
     */
    private int queryPrefetchSize = 32768;
    /**
     * Built at the end of a successful connect and cleared by close; prepared INSERTs consult it
     * to decide whether to shard.
     */
    private Master         master = null;
	/**
	 * Set only when the runtime class is com.selberix.omnidb.Connection; connect then takes the
	 * socket from this channel.
	 */
	protected  SocketChannel socketChannel;
    /**
     * Allocated at 50,000,000 bytes on that channel path only.
     */
    ByteBuffer				byteBuffer;

	/**
	 * Reusable buffer sized to exactly one message header.
	 */
	final ByteBuffer headerBuffer = ByteBuffer.allocate(CacheMsgHeader.HEADER_SIZE);
    /**
     * Unbounded pool of list builders; getVList takes from it and recycleVList returns to it.
     */
    private final ConcurrentLinkedQueue<CacheListBuilder> vListQueue = new ConcurrentLinkedQueue();


	/**
	 * The highest protocol the client offers in the handshake; the server may answer with a lower
	 * one, and connect refuses anything below 39.
	 */
	static final int PROTOCOL_VERSION = 52;
    /**
     * getCount pre-increments under its own lock, so a fresh counter numbers its first frame 1;
     * resetConnection sets count to -1 so the next frame is numbered 0.
     */
    protected static final class MessageCount
    {
        int count = 0; 
        public final synchronized int getCount() {      
            return ++count;
        }
    }
    /**
     * Snapshot of a parsed statement: type, SQL, parameters and concurrency, without any server
     * cursor.
     */
    static final class CachedSQL 
    {
        int hasReturnValue;
        int	statementType;
        String	sqlText;
        List<CacheStatement.Parameter> parameters;    
        int	resultSetConcurrency;
        CacheListBuilder   additionalParameterInfo;
                
        CachedSQL(CacheStatement stmt)
        {                
            // Parameters are taken through saveParameterInfo while the other fields are copied
            // straight from the statement.
            hasReturnValue = stmt.hasReturnValue;
            statementType = stmt.statementType;
            sqlText = stmt.sqlText;
            resultSetConcurrency = stmt.resultSetConcurrency;
            parameters = stmt.saveParameterInfo();
            additionalParameterInfo = stmt.additionalParameterInfo;
        }
    }
    /**
     * Record of a cursor prepared on the server; while ownedBy is non-null a statement is using
     * the cursor, and updateCache will not evict it.
     */
    static final class CachedPrepare {
        int                serverCursorNumber;
        Statement          ownedBy;
        String             sqlText;
        List<CacheStatement.Parameter> parameters;    
        List<CacheStatement.Column>    columns;	
        int                statementType;
        int                hasReturnValue;
        CacheListBuilder   additionalParameterInfo; 
        boolean            multipleResultSets;

        /**
         * The new record always starts owned by stmt.
         */
        CachedPrepare(CacheStatement stmt, boolean setOwner) {
            sqlText = stmt.sqlText;
            serverCursorNumber = stmt.serverCursorNumber;
            ownedBy = stmt;
            if (stmt.columns != null)
                columns = new ArrayList(stmt.columns);
            parameters = stmt.saveParameterInfo();
            statementType = stmt.statementType;
            hasReturnValue = stmt.hasReturnValue;
            additionalParameterInfo = stmt.additionalParameterInfo;
            multipleResultSets = stmt.multipleResultSets;
        }
        /**
         * True when the SQL text and the parameter info string both agree; it changes nothing,
         * unlike match.
         */
        public boolean matches(CacheStatement stmt) {
            return stmt.sqlText.equals(sqlText) && CacheStatement.compareParInfoString(additionalParameterInfo,
					stmt.additionalParameterInfo);
        }
        /**
         * Makes the same comparison as matches, but first releases ownership when stmt is the
         * owner, even if the comparison then fails.
         */
        public boolean match(CacheStatement stmt) {
            if (ownedBy != null && ownedBy == stmt) {
                ownedBy = null;
            }
            return stmt.sqlText.equals(sqlText) && CacheStatement.compareParInfoString(additionalParameterInfo,
					stmt.additionalParameterInfo);
        }
	}
    /**
     * Constructor used by a DriverManager-style call: it reads security settings from props, takes
     * user and password with explicit arguments winning over props, opens the log, then calls
     * connect.
     */
    CacheConnection(String url, java.lang.String host, int port, java.lang.String path,
            java.lang.String logfile, java.lang.String exec, boolean nodelay,
            java.util.Properties props, String uid, 
            String pwd) throws SQLException
    {
        init();
        this.url = url;

        // Property keys contain spaces and are looked up exactly as written; a non-numeric level
        // makes Integer.parseInt throw NumberFormatException.
        String sec = props.getProperty("connection security level");                       
        if (sec != null) {
            securityLevel = Integer.parseInt(sec);
            // Levels 1 to 3 need a service principal name, so a missing one fails here, before any
            // socket is opened.
            if (securityLevel > 0 && securityLevel < 4) {
               principalName = props.getProperty("service principal name");                
               if (principalName == null) 
                    throw new SQLException("No Service Principal Name: Connection Security Level is: " + securityLevel);
            } else if (securityLevel == 10) {
               sslConfigName       = props.getProperty("SSL configuration name");                
               keyRecoveryPassword = props.getProperty("key recovery password");
            }
        }
        
    
        // For example uid "a" with a props user of "b" gives "a"; a null uid falls back to the
        // property, which may also be null until connect replaces it with "".
        if (uid != null)
            user = uid;
        else
            user = props.getProperty("user");
        if (pwd != null)
            password = pwd;
        else
            password = props.getProperty("password");
        // A log file that cannot be opened only turns logging off; the connection attempt still
        // goes ahead.
        if (logfile != null) 
        {
            try
            {
                logFile = new LogFileStream(logfile);
            }
            catch (IOException ex)
            {
                logFile = null;
            }
        }
        if (!closed) {
            return;                //already connected, just return
        }
        // Reset right before connect, though connect may then override it from the
        // TransactionIsolationLevel property.
        isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        // DriverManager.getLoginTimeout gives seconds; connect turns it into milliseconds for the
        // handshake read timeout.
        connect(host, port, path, exec, DriverManager.getLoginTimeout(), nodelay, props);
    }
    /**
     * Builds an unconnected object: the pools and caches exist but closed stays true, and there is
     * no socket or streams.
     */
    protected CacheConnection()
    {   
        init();
        isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;        
    }
    /**
     * Data source constructor: security and logging come from the data source, and connect gets
     * null properties, so no property can override the isolation level or dialect.
     */
    protected CacheConnection(CacheDataSource datasource, String user,
            String password, CachePooledConnection pooled)
        throws SQLException
    {
        init();

        securityLevel = datasource.getConnectionSecurityLevel();                       
        if (securityLevel > 0 && securityLevel < 4) {
            principalName = datasource.getServicePrincipalName();                
            if (principalName == null) 
                 throw new SQLException("No Service Principal Name: Connection Security Level is: " + securityLevel);

        } else if (securityLevel == 10) {
              sslConfigName       = datasource.getSSLConfigurationName();                
              keyRecoveryPassword = datasource.getKeyRecoveryPassword();
        }

        url = datasource.getURL();
        this.user = user;
        this.password = password;
        this.pooled = pooled;
        // The data source's PrintWriter is wrapped as the log; failing to wrap it only disables
        // logging.
        PrintWriter pw = datasource.getLogWriter();
        if (pw != null) 
        {
            try
            {
                logFile = new LogFileStream(pw);
            }
            catch (IOException ex)
            {
                logFile = null;
            }
        }
        // Must be set before connect because the login message carries the isolation level.
        isolationLevel = datasource.getDefaultTransactionIsolation();
        connect(datasource.getServerName(), datasource.getPortNumber(), datasource.getDatabaseName(), 
                datasource.getEventClass(), datasource.getLoginTimeout(), datasource.getNodelay(), null);
        // kept as a DriverManager connection keeps its properties, for the shard connections
        moreConnectionInfo = new Properties();
        // connect has already replaced a null user or password with "", so Properties.setProperty,
        // which rejects null values, is given non-null strings.
        moreConnectionInfo.setProperty("user", this.user);
        moreConnectionInfo.setProperty("password", this.password);
    }
    /**
     * Wraps streams and a socket that are already open; the Object arguments are cast, so passing
     * other types throws ClassCastException, and no handshake or login is sent.
     */
    public CacheConnection(Object inMessage, Object outMessage, Object socket, String path, int port, int version, Object logfile)
        throws java.lang.Exception
    {   
        init();
        // Caps the protocol at the caller's version: 45 gives 45, while 60 leaves PROTOCOL_VERSION
        // in place.
        if (protocolVersion > version)
            protocolVersion = version;
        closed = false;        
        isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;        
        this.socket = (Socket)socket;
		/*
		 * Java URLs with IPv6 IPs need the IP inside brackets.
		 */
        InetAddress inetAddress = this.socket.getLocalAddress();
        String ip = inetAddress.getHostAddress();
        if (inetAddress instanceof Inet6Address)
        	url = "jdbc:Cache://[" + ip + "]:" + port + "/" + path;
    	else
    		url = "jdbc:Cache://" + ip + ":" + port + "/" + path;
        
        logFile = (LogFileStream)logfile;
        // Fixed credentials are stored only in the fields; this constructor sends nothing to the
        // server.
        user = "_SYSTEM";
        password = "SYS";
        inputStream = ((InStream)inMessage).inputStream;
        outputStream = ((OutStream)outMessage).outputStream;
        this.inMessage = (InStream)inMessage;
        this.outMessage = (OutStream)outMessage;
    }
    /**
     * Minimal connection for getNamespaces: init is not called, so the pools, caches and
     * clientInfo stay null, and only the messaging fields are usable.
     */
    private CacheConnection(InStream inMessage, OutStream outMessage, LogFileStream logfile, String userid, String pwd)
        throws Exception
    {
        messageCount = new MessageCount();
        protocolVersion = PROTOCOL_VERSION;
        connectionInfo = new ConnectionInfo();
        closed = false;        
        logFile = logfile;
        user = userid;
        password = pwd;
        inputStream = inMessage.inputStream;
        outputStream = outMessage.outputStream;
        this.inMessage = inMessage;
        this.outMessage = outMessage;
        // Links the reader back to this connection.
        this.inMessage.connection = this;
    }
    /**
     * Statements with execParams are never cached. put replaces an entry with the same SQL, but
     * once the map holds 50 entries even a replacement is skipped.
     */
    void addPrePreparseCache(String sqlstatement, CacheStatement st)
    {
        if (prePreparseCache.size() < PRE_PREPARSE_CACHE_MAX_SIZE && st.execParams == null)
            prePreparseCache.put(sqlstatement, new CachedSQL(st));
    }
    /**
     * Shared setup for the constructors; the private stream constructor skips it, which is why
     * that object lacks pools and caches.
     */
    private void init()
    {
        protocolVersion = PROTOCOL_VERSION;
        securityLevel       = 0;
        principalName       = null;
        sslConfigName       = null;
        keyRecoveryPassword = null;
        statementPool = new ArrayList();
        preparedStatementPool = new ArrayList();
        callableStatementPool = new ArrayList();
        cachedPrepares = new ConcurrentHashMap();
        messageCount = new MessageCount();
        prePreparseCache = new ConcurrentHashMap();
        clientInfo = new Properties();
    }
    public Statement        createStatement()
            throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }
    public PreparedStatement        prepareStatement(String s)
            throws SQLException
    {
        return prepareStatement(s, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }
    public CallableStatement        prepareCall(String s)
            throws SQLException
    {
        return prepareCall(s, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }
    /**
     * Passes resultSetConcurrency 2 through unchanged and then forces the statement type to
     * UPDATE; the cast needs the result to be a CachePreparedStatement.
     */
    public PreparedStatement        prepareStatement(String sql, long offset)
            throws SQLException
    {
        CachePreparedStatement stmt = (CachePreparedStatement)prepareStatement(sql, 2, offset);
        stmt.statementType = CacheStatement.UPDATE;
        return stmt;
    }
    /**
     * Unlike prepareStatement(String,int,int), this path skips the dialect check, the
     * scroll-sensitive warning and the sharding decision; a pooled statement is reset as read-only
     * forward-only before prepare applies the given concurrency.
     */
    public PreparedStatement        prepareStatement(String sql, int resultSetConcurrency, long offset)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open.", "08003");
        CachePreparedStatement s = (CachePreparedStatement)getStatement(preparedStatementPool, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        if (s == null)
            return new CachePreparedStatement(this, ResultSet.TYPE_FORWARD_ONLY, sql, resultSetConcurrency, offset);
        s.prepare(sql, resultSetConcurrency, offset);
        return s;
    }
    /**
     * Same pattern for callable statements: reuse from callableStatementPool when possible,
     * otherwise construct with the offset.
     */
    public CallableStatement        prepareCall(String sql, int resultSetConcurrency, long offset)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        CacheCallableStatement s = (CacheCallableStatement)getStatement(callableStatementPool, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        if (s == null)
            return new CacheCallableStatement(this, sql, resultSetConcurrency, offset);
        s.prepare(sql, resultSetConcurrency, offset);
        return s;
    }
    /**
     * SQL is returned unchanged; no translation happens on the client.
     */
    public String           nativeSQL(String s)
            throws SQLException
    {
         return s;
    }
    /**
     * The local flag changes before the request is written, and no reply is read, so the server's
     * answer is not checked here.
     */
    public synchronized void        setAutoCommit(boolean flag)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        autoCommit = flag;
        synchronized (messageCount) {
            if (autoCommit)
                outMessage.wire.writeHeader(AUTOCOMMIT_ON);
            else
                outMessage.wire.writeHeader(AUTOCOMMIT_OFF);
            outMessage.send(messageCount.getCount());
        }
    }
    public synchronized boolean         getAutoCommit()
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        return autoCommit;
    }
    /**
     * Waits for the server's reply inside the lock, so a failed commit throws before savepoints
     * are cleared.
     */
    public void         commit()
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        synchronized (messageCount) {
            outMessage.wire.writeHeader(COMMIT);
            outMessage.send(messageCount.getCount());
            inMessage.readMessage(0,0,0);
        }
        savepoints.clear(); // a transaction's savepoints end with it
    }
    public void         rollback()
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        synchronized (messageCount) {
            outMessage.wire.writeHeader(ROLLBACK);
            outMessage.send(messageCount.getCount());
            inMessage.readMessage(0,0,0);
        }
        savepoints.clear(); // a transaction's savepoints end with it
    }
    /**
     * Order matters: a pooled connection is only released, registered databases get a chance to
     * react, and only then is DISCONNECT sent and the socket closed.
     */
    public synchronized void            close()
            throws SQLException
    {
        if (closed)
            return;
         if (pooled != null) {
            closePooledConnection(); 
            return;
         }
         if (registeredDatabases != null) {
             registeredDatabases.onClose();
             // onClose may itself close this connection, so closed is checked again to avoid a
             // second DISCONNECT.
             if (closed) return;
         }
        // Setting closed before sending means any later close call returns at once, even when
        // sending DISCONNECT throws.
        closed = true;
        cachedPrepares = null;
        synchronized (messageCount) {
            outMessage.wire.writeHeader(DISCONNECT);
            // No reply is awaited; the socket is closed right after the frame is sent.
            outMessage.send(messageCount.getCount());
        }
		// Errors from closing the socket are ignored, so the remaining fields are still cleared.
		try {
			socket.close();
		} catch (Exception ignored) {
		}
		socket = null;
        if (logFile != null)
        {
            logFile.close();
            logFile = null;
        }
        outMessage = null;
        inMessage = null; 
        clientInfo = null;
        moreConnectionInfo = null;
        master = null;
    }
    /**
     * Not synchronized and never throws; it just reports the flag.
     */
    public boolean          isClosed()
            throws SQLException
    {
        return closed;
    }
    public synchronized DatabaseMetaData    getMetaData()
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        // Each call builds a new metadata object bound to this connection.
        return new CacheDatabaseMetaData(this);
    }
    public synchronized void        setReadOnly(boolean flag)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        isReadOnly = flag;
    }
    public synchronized boolean         isReadOnly()
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        return isReadOnly;
    }
    /**
     * The catalog argument is ignored after the open check.
     */
    public void         setCatalog(String s)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
    }
    public String           getCatalog()
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        // Catalogs are not reported, so the result is always null on an open connection.
        return null;  
            
    }
    /**
     * Two protocol paths: newer servers validate against the mask and echo the level, while older
     * ones accept only READ_UNCOMMITTED or READ_COMMITTED and send no reply.
     */
    public synchronized void        setTransactionIsolation(int i)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");

        // With mask 3, i = 2 passes (3 & 2 = 2) but i = 8 fails (3 & 8 = 0). The server must then
        // echo the same level, or the call throws and isolationLevel is left unchanged.
        if (protocolVersion > 51) {
            if ((supportedIsolationLevels & i) != i)
                throw new SQLException("Unsupported isolation level " + i, "S1000", 460);
            synchronized (messageCount) {
                outMessage.wire.writeHeader(ISOLATION_LEVEL);
                outMessage.wire.set(i);
                outMessage.send(messageCount.getCount());
                inMessage.readMessage(0, 0, 0);
                if (i != inMessage.wire.getInt())
                    throw new SQLException("Server Rejected isolation level: " + i, "S1000", 460);
            }
            isolationLevel = i;
        } else {
            // A request for the current level returns without contacting the server.
            if (isolationLevel == i)
                return;
            // NONE, REPEATABLE_READ and SERIALIZABLE are rejected, and so is READ_COMMITTED when
            // the mask is 1.
            if (Connection.TRANSACTION_NONE == i || Connection.TRANSACTION_REPEATABLE_READ == i || Connection.TRANSACTION_SERIALIZABLE == i || supportedIsolationLevels == 1 && Connection.TRANSACTION_READ_COMMITTED == i)
                throw new SQLException("Unsupported isolation level " + i, "S1000", 460);
            synchronized (messageCount) {
                if (i == Connection.TRANSACTION_READ_UNCOMMITTED) {
                    outMessage.wire.writeHeader(READ_UNCOMMITTED);
                    isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
                } else {
                    outMessage.wire.writeHeader(READ_COMMITTED);
                    isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
                }
                outMessage.send(messageCount.getCount());
            }
        }
    }
    /**
     * Newer protocols ask the server each time, sending 0 in the level field, while older ones
     * return the locally tracked level.
     */
    public synchronized int         getTransactionIsolation()
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");

        if (protocolVersion > 51) {
            synchronized (messageCount) {
                outMessage.wire.writeHeader(ISOLATION_LEVEL);
                outMessage.wire.set(0);
                outMessage.send(messageCount.getCount());
                inMessage.readMessage(0, 0, 0);
                return inMessage.wire.getInt();
            }      
        } else {
             return isolationLevel;
        }
    }
    public SQLWarning       getWarnings()
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        // Returns the head of the chain; later warnings hang off it through getNextWarning.
        return warnings;
    }
    public void         clearWarnings()
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        warnings = null;
    }   
    /**
     * Two-byte codes passed to writeHeader to name each request kind sent to the server.
     */
    static final byte HANDSHAKE[] = {72, 83};
    static final byte CONNECT[] = {67,78};
    static final byte DISCONNECT[] = {68,67};
    static final byte PREPARE[] = {80,80};
    static final byte DIRECT_UPDATE[] = {68,85};
    static final byte DIRECT_QUERY[] = {68,81};
    static final byte DIRECT_STORED_PROCEDURE[] = {68,83};
    static final byte PREPARE_DIALECT[] = {80,68};
    static final byte DIRECT_EXECUTE_DIALECT[] = {68,68};
    static final byte PREPARED_UPDATE_EXECUTE[] = {80, 85};
    static final byte PREPARED_QUERY_EXECUTE[] = {80,81};
    static final byte FETCH_DATA[] = {70,68};
    static final byte CLOSE_CURSOR[] = {67,67};
    static final byte PREPARE_STORED_PROCEDURE[] = {83, 80};
    static final byte STORED_PROCEDURE_UPDATE_EXECUTE[] = {83, 85};
    static final byte STORED_PROCEDURE_QUERY_EXECUTE[] = {83, 81};
    static final byte STORED_PROCEDURE_FETCH_DATA[] = {83, 70};
    static final byte EXECUTE_MULTIPLE_RESULT_SETS[] = {77, 83};
    static final byte MULTIPLE_RESULT_SETS_FETCH_DATA[] = {77, 68};
    static final byte GET_MORE_RESULTS[] = {77, 82} ;
    static final byte GET_STREAM_SIZE[] = {83, 83} ;
    static final byte OPEN_STREAM[] = {79, 83} ;
    static final byte READ_STREAM[] = {74, 83} ;
    static final byte STORE_BINARY_STREAM[] = {83, 66} ;
    static final byte STORE_CHARACTER_STREAM[] = {83, 77} ;
    static final byte STREAM_GET_BYTES[] = {71, 66}; 
    static final byte STREAM_SET_BYTES[] = {83, 90}; 
    static final byte STREAM_TRUNCATE[] = {83, 88}; 
    static final byte STREAM_GET_POSITION[] = {71, 80}; 
    static final byte CLOSE_STREAM[] = {67, 83}; 
    static final byte STREAM_RELEASE_READ_LOCK[] = {83, 82}; 
    static final byte STREAM_SET_PREFETCH_SIZE[] = {83, 78}; 
    static final byte GET_CACHE_RESULT_SET_OBJECT[] = {70, 82};
    static final byte GET_STRUCT_OBJECT[] = {70, 83};
    static final byte COMMIT[] = {84,67};
    static final byte ROLLBACK[] = {84,82};
    static final byte READ_COMMITTED[] = {82,67};
    static final byte READ_UNCOMMITTED[] = {82,85};  
    static final byte ISOLATION_LEVEL[] = {73, 76};
    static final byte AUTOCOMMIT_OFF[] = {65,70};
    static final byte AUTOCOMMIT_ON[] = {65,78};  
    static final byte TOGGLE_SYNCHRONOUS_COMMIT[] = {84, 83};
    static final byte GET_AUTO_GENERATED_KEYS[] = {71, 71};
    static final byte IN_TRANSACTION[] = {73, 84};
    static final byte JDBC_BESTROWID[] = {66,82};
    static final byte JDBC_CATALOGS[] = {67, 65};
    static final byte JDBC_COLUMNPRIV[] = {67,80};
    static final byte JDBC_COLUMNS[] = {67,79};
    static final byte JDBC_CROSSREFERENCE[] = {67,82};
    static final byte JDBC_EXPORTEDKEYS[] = {69, 75};
    static final byte JDBC_IMPORTEDKEYS[] = {73, 75};
    static final byte JDBC_INDEXINFO[] = {73,73};
    static final byte JDBC_PRIMARYKEYS[] = {80, 75};
    static final byte JDBC_PROCEDURECOL[] = {80, 67};
    static final byte JDBC_PROCEDURES[] = {80,82};
    static final byte JDBC_SCHEMAS[] = {83,67};
    static final byte JDBC_TABLEPRIV[] = {84, 80};
    static final byte JDBC_TABLES[] = {84,65};  
    static final byte JDBC_TABLETYPES[] = {84,84};  
    static final byte JDBC_TYPEINFO[] = {84,73};
    static final byte JDBC_VERSIONCOL[] = {86, 67};   
    static final byte JDBC_UDTS[] = {85, 84};
    static final byte JDBC_SUPER_TYPES[] = {83, 89};
    static final byte JDBC_SUPER_TABLES[] = {83, 76};
    static final byte JDBC_GET_ATTRIBUTES[] = {65, 84};
    static final byte JDBC_GET_FUNCTION_COLUMNS[] = {70, 67};
    static final byte JDBC_GET_FUNCTIONS[] = {70, 78};    
    static final byte JDBC_CLIENT_INFO_PROPERTIES[] = {67, 70};
    static final byte SET_CLIENT_INFO_PROPERTIES[] = {67, 71};
    static final byte JDBC_PSEUDO_COLUMNS[] = {67, 72};
    static final byte GET_SCHEMA[] = {71, 83};
    static final byte EXECUTE_STATIC_CURSOR[] = {69, 88};
    static final byte DIRECT_STATIC_CURSOR[] = {68, 88};
    static final byte FETCH_STATIC_CURSOR[] = {70, 88};
    static final byte UPDATE_CACHE[] = {85,67};
    static final byte RESET_CONNECTION[] = {82,78};
    static final byte GET_SERVER_ERROR[] = {79,69};
    static final byte EXECUTE_STATEMENT_BATCH[] = {69,66};
    static final byte CLOSE_STATEMENT[] = {67,85};
    static final byte SET_QUERY_PREFETCH_SIZE[] = {80,66}; 
    static final byte EXTERNAL_INTERUPT[] = {69,73};
    static final byte QUICK_LOAD[] = {81,76};
    static final byte QUICK_CHILD_TABLE_LOAD[] = {81,90};
    static final byte QUICK_CHILD_TABLE_CREATE[] = {81,88};
    static final byte QUICK_CHILD_TABLE_REMOVE[] = {81,75};
    static final byte QUICK_STORE[] = {81,83};
    static final byte QUICK_CREATE[] = {81,67};
    static final byte QUICK_REMOVE[] = {81,82};
    static final byte QUICK_FIND_ROWID_BY_PK[] = {81,49};
    static final byte QUICK_FIND_ROWID_BY_CONSTRAINT[] = {81,50};
    static final byte QUICK_FIND_PK_BY_CONSTRAINT[] = {81,51};
    static final byte QUICK_REMOVE_BY_PK[] = {81,52};
    static final byte QUICK_CREATE_BY_PK[] = {81,53};
    static final byte QUICK_STORE_BY_PK[] = {81,54};
    static final byte QUICK_LOAD_BY_PK[] = {81,55};
    static final byte QUICK_GET_CHILDREN_PKS[] = {81,66};
    static final byte QUICK_FIND_PK_BY_ROWID[] = {81,69};
    static final byte QUICK_BULK_LOAD[] = {81,77};
    static final byte QUICK_BULK_CREATE[] = {81,78};
    static final byte QUICK_BULK_STORE[] = {81,79};
    static final byte QUICK_BULK_SAVE_BY_PK[] = {81,87};
    static final byte QUICK_QUERY[] = {81,81};
    static final byte QUICK_JPA_FLUSH[] = {81,70};
	static final byte QUICK_CHILD_TABLE_REMOVE_BY_PK[] = {81, 56};
	static final byte QUICK_CHILD_TABLE_CREATE_BY_PK[] = {81, 57};
	static final byte QUICK_CHILD_TABLE_LOAD_BY_PK[] = {81, 65};
	static final byte QUICK_GET_CHILDREN_PKS_BY_PK[] = {81, 68};
    static final byte GET_CACHE_INFO[] = {67,73};

    static final byte PING[] = {80,71};
    static final byte PING_TWO[] = {80,50};
    static final byte COMPARE_TIMESTAMP[] = {67, 86};
    static final byte SEND_TWO_FACTOR_TOKEN[] = {50,70};
    static final byte IS_TWO_FACTOR_ENABLED[] = {50,69};
    static final byte XEP_STORE[] = {88,83};
    static final byte XEP_FUNCTION[] = {88,70};
    static final byte XEP_GET_OBJECT[] = {88,79};
    static final byte XEP_EXISTS[] = {88,69};
    static final byte XEP_METHOD[] = {88,77};

    /**
     * When cachedPrepares reaches 500 entries, addCachedPrepare first has updateCache evict up to
     * 100 unowned cursors.
     */
    static final int MAX_CACHE_SIZE = 500;
    static final int ITEMS_TO_REMOVE = 100;
    /**
     * Per-pool limit; poolStatement drops a statement's streams instead of pooling it once the
     * pool holds 40.
     */
    static final int MAX_STATEMENT_POOL_SIZE = 40;
    
     
    /**
     * Error codes a caller tells readMessage and processError to tolerate; a tolerated code is
     * returned instead of thrown.
     */
    static final int ALLOW_ERROR_0 = 0;
    static final int ALLOW_ERROR_100 = 100;
    static final int ALLOW_ERROR_403 = 403;
    static final int ALLOW_ERROR_404 = 404;
    static final int ALLOW_ERROR_417 = 417;
    /**
     * processError treats this value as accepting both 100 and 404.
     */
    static final int ALLOW_ERRORS_100_AND_404 = 504;


    /**
     * Chosen from the "dialect" property in connect ("sybase" or "mssql"); any other text keeps
     * the default.
     */
    static final int SQL_DIALECT_DEFAULT = 0;
    static final int SQL_DIALECT_MSSQL = 1;
    static final int SQL_DIALECT_SYBASE = 2;


    
    /**
     * A level beyond the JDBC constants; connect downgrades any level above 3 to READ_COMMITTED
     * when the negotiated protocol is below 52.
     */
    public static final int TRANSACTION_READ_VERIFIED = 32;

    
    
    /**
     * Writes the bytes in reverse order, mixing each with its position: source[i] is XORed with
     * 0xa7, the remaining count is added modulo 256, and the result is rotated left 5 bits. For
     * the two bytes {0xa7, 0xa7}, the first becomes 1 and then 0x20 at out[1], and the second
     * becomes 0 at out[0].
     */
    private byte[] encode(int length, byte source[])
    {
        byte out[] = new byte[length];
        int i = 0;
        while (length > 0)
        {
            length--;
            int mixed = source[i] ^ 0xa7;
            // The byte is sign-extended to int, so masking with 0xff keeps the value between 0 and
            // 255 before the addition.
            mixed = mixed & 0xff;
            mixed = mixed + length;
            mixed = mixed & 0xff;
            // The cast to byte keeps the low 8 bits, so the shift pair acts as an 8-bit left
            // rotate by 5.
            out[length] = (byte)(mixed << 5 | mixed >> 3);
            i++;
        }

        return out;
    }
    /**
     * Same transform per char, applied to the low byte only, while the high byte is kept; an empty
     * source leaves i at 0 and returns null, but connect calls this only on non-empty text.
     */
    private String encodew(String source)
    {
        int length = source.length();
        char in[] = source.toCharArray();
        char out[] = new char[length];
        int i = 0;
        while (length > 0)
        {
            length--;
            int original = in[i];
            int mixed = in[i] ^ 0xa7;
            mixed = mixed & 0xff;
            mixed = mixed + length;
            mixed = mixed & 0xff;
            out[length] = (char)(original & 0xff00 | (mixed << 5 | mixed >> 3) & 0xff); 
            i++;
        }
        
        if (i == 0)
            return null; 
        else
            return new String(out);
    }
    /**
     * Optional socket options from the connection properties. Boolean.valueOf treats any text
     * other than "true" (ignoring case) as false, and a bad number becomes SQLException 08S01 with
     * code 461.
     */
    private void configureSocket(Properties props)
        throws   SQLException
    {
        if (props == null)
            return;
        try {
           String option = props.getProperty("TCP_NODELAY");
           if (option != null)
               socket.setTcpNoDelay(Boolean.valueOf(option));
           option = props.getProperty("SO_SNDBUF");
           if (option != null)
               socket.setSendBufferSize(Integer.parseInt(option));
           option = props.getProperty("SO_RCVBUF"); 
           if (option != null)
               socket.setReceiveBufferSize(Integer.parseInt(option));
        } catch (Exception ex) {
            throw new SQLException("Bad socket option: " + ex.getMessage(), "08S01", 461);
        }
    }    
    // Reflectively construct an LCBJNI socket, or throw if the class does not exist (i.e. is not available in the classpath).
    private Socket constructNewLCBJNISocket(String host, Integer port, String namespace, String user, String password, String exeName) throws SQLException{
		// The class is looked up by name at run time, so the driver loads without it and fails
		// only when this path is used.
		try {
			Class<?> lcbjniSocket = Class.forName("com.selberix.internal.lcbjni.LCBJNISocket");
			Method m = lcbjniSocket.getMethod("getLCBJNISocket", new Class[] { String.class, 
                    Integer.class,String.class, String.class, String.class, String.class });
			// The static factory is invoked with a null receiver; port is boxed as Integer to
			// match the declared parameter types.
			return (Socket)m.invoke(null, host, port, namespace, user, password, exeName );
		}
		catch (ClassNotFoundException x){
			throw new SQLException("No LCBJNI Socket Factory class is available in your classpath");
		}
		catch (NoSuchMethodException x){
			throw new SQLException(x.getMessage());
		}
		catch (IllegalAccessException x){
			throw new SQLException(x.getMessage());
		}
		catch (InvocationTargetException x){
			throw new SQLException(x.getMessage());
		}
    }

    /**
     * Opens the socket for the security level, exchanges HANDSHAKE to settle the protocol and
     * encoding, then sends CONNECT with credentials and client details and reads the session
     * settings. Any failure closes the socket and is rethrown as 08S01.
     */
    private synchronized void connect(String host, int port, String path, java.lang.String exec,
            int timeoutSec, boolean nodelay, Properties props)
            throws SQLException
    {

		// A null user or password becomes "", so later length checks, Master and
		// moreConnectionInfo see non-null strings.
		if (user == null)
            user = "";

        if (password == null)
            password = "";


        // The props object is kept as moreConnectionInfo; unrecognised TransactionIsolationLevel
        // text leaves isolationLevel as the caller set it.
        if (props != null) {
            moreConnectionInfo = props; 
            String option = props.getProperty("TransactionIsolationLevel");
            if (option != null) {
                if (option.equals("TRANSACTION_READ_COMMITTED")) {
                    isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
                } else if (option.equals("TRANSACTION_READ_UNCOMMITTED")) {
                    isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
                } else if (option.equals("TRANSACTION_READ_VERIFIED")) {
                    isolationLevel = TRANSACTION_READ_VERIFIED;
                }
            }
            option = props.getProperty("dialect");
            if (option != null) {
                if (option.equals("sybase"))
                    sqlDialect = SQL_DIALECT_SYBASE;
                else if (option.equals("mssql"))
                    sqlDialect = SQL_DIALECT_MSSQL;
            }            
        }
        try
        {

			if (securityLevel == 0) {
				// Only the exact host text "SPCHOST" selects the reflectively loaded socket.
				if (host.equals("SPCHOST")) {
					// Instantiate LCBJNI socket reflectively to avoid throwing ClassNotFound if it is not available.
					socket = constructNewLCBJNISocket(host, port, path, user, password, MachineInfo.getExeName());
				}
                else
                     {  
                     // com.selberix.omnidb.Connection talks over an nio channel
                     if (getClass().getName().equals("com.selberix.omnidb.Connection")) 
                     {  
                        // The channel path skips the timeout, buffer and keep-alive settings
                        // applied on the plain-socket path.
                        byteBuffer = ByteBuffer.allocate(50000000);
                        socketChannel = SocketChannel.open(new InetSocketAddress(host, port));
                        socket = socketChannel.socket();
                     }
                     else 
                     {
    				     socket = new Socket();
                         // Seconds become milliseconds, so a login timeout of 15 gives 15000; 0
                         // means reads never time out. It bounds the handshake and is reset after
                         // login.
                         socket.setSoTimeout(timeoutSec * 1000);
                         socket.setTcpNoDelay(nodelay);
                         socket.setSendBufferSize(32768);
                         socket.setReceiveBufferSize(32768);
                         socket.setKeepAlive(true);
                         // Applied after the 32768 defaults so the properties can override them,
                         // and before connect so the buffer sizes take effect.
                         configureSocket(props);
                         SocketAddress sa = new InetSocketAddress(host, port);

                         socket.connect(sa);
                      }
                 }
            }
            else if (securityLevel > 0 && securityLevel < 4)
               socket = new GSSSocket(host, port, principalName, securityLevel, user, password);
            else if (securityLevel == 10) {
               SSLSocketFactory factory = new SSLSocketFactory(sslConfigName, keyRecoveryPassword);
               socket = factory.createSocket(host, port);                 
            }            
            // The raw streams must be set before OutStream and InStream are built from this
            // connection.
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            outMessage = new OutStream(this);
            inMessage = new InStream(this);
            synchronized (messageCount) {
                outMessage.wire.writeHeader(HANDSHAKE);
                // Offers the client version; the reply carries the version the server will
                // actually use.
                outMessage.wire.set2ByteInt(protocolVersion); // send the client protocol version
                outMessage.send(messageCount.getCount());
                // An allowed 417 reply means the server refused, and its text becomes the
                // exception message.
                if (inMessage.readMessage(0, 0, ALLOW_ERROR_417) == ALLOW_ERROR_417)
                    throw new SQLException(inMessage.wire.getString(), "08S01", 461);
                protocolVersion = inMessage.wire.getRaw2ByteInt(); // protocol version returned by the server
                // The server's choice replaces the offer; anything below 39 ends the attempt.
                if (protocolVersion < 39) 
                    throw new SQLException("Protocol mismatch; only protocols >= 39 supported", "08S01", 461);
                // The second 2-byte field equals 1 for a Unicode server, which decides whether
                // credentials go through encodew or encode.
                boolean isUnicodeServer = inMessage.wire.getRaw2ByteInt() == 1;
                String serverLocale = inMessage.wire.readServerEncoding();
                connectionInfo = new ConnectionInfo(protocolVersion, serverLocale, isUnicodeServer);
                // The locale is set on both streams before CONNECT is built, so every string in
                // the login uses the server's encoding.
                inMessage.setLocale(this);
                outMessage.wire.setConnectionInfo(connectionInfo); 
                outMessage.wire.writeHeader(CONNECT);
                outMessage.wire.set(path);
                // On a non-Unicode server the user is first turned into bytes in the server
                // locale; an empty user is sent as a null field.
                if (user != null && user.length() != 0)
                    if (isUnicodeServer) {
                        outMessage.wire.set(encodew(user));
                    } else {
                        byte[] bytes = user.getBytes(serverLocale);
                        outMessage.wire.set(encode(bytes.length, bytes));
                    }
                else
                    outMessage.wire.setNull();
                if (password != null && password.length() != 0)
                    if (isUnicodeServer) {
                        outMessage.wire.set(encodew(password));
                    } else {
                        byte[] bytes = password.getBytes(serverLocale);
                        outMessage.wire.set(encode(bytes.length, bytes));
                    }
                else
                    outMessage.wire.setNull();

                // The same values sent in the login become the initial clientInfo entries, which
                // setClientInfo later compares against.
                String userName = MachineInfo.getUserName();
                String machineName = MachineInfo.getMachineName();
                String applicationName = MachineInfo.getExeName();
                String hostAddress = this.socket.getLocalAddress().getHostAddress();

                clientInfo.put("ApplicationName", applicationName);
                clientInfo.put("ClientHostname", hostAddress);
                clientInfo.put("ClientUser", userName);
                clientInfo.put("MachineName", machineName);
                clientInfo.put("UserInfo", "");

				outMessage.wire.set(userName);
				outMessage.wire.set(machineName);
				outMessage.wire.set(applicationName);
                outMessage.wire.set(MachineInfo.getOSInfo());
                
                outMessage.wire.set(hostAddress); 
                outMessage.wire.set(exec);
                // Autocommit is sent as 1 for on and 2 for off.
                if (autoCommit)
                    outMessage.wire.set(1);
                else
                    outMessage.wire.set(2);
                // For example TRANSACTION_READ_VERIFIED (32) on protocol 50 is sent as
                // READ_COMMITTED (2), and isolationLevel is updated to match.
                if (protocolVersion < 52 && isolationLevel > 3) 
                    isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
                outMessage.wire.set(isolationLevel);
                outMessage.send(messageCount.getCount());
                if (inMessage.readMessage(0, 0, ALLOW_ERROR_417) == ALLOW_ERROR_417)
                    throw new SQLException(inMessage.wire.getString(), "08S01", 461);
                // Login reply fields must be read in this order; the int after delimitedIds is
                // read and discarded.
                serverVersion = inMessage.wire.getString();
                delimitedIds = inMessage.wire.getInt();
                inMessage.wire.getInt();
                supportedIsolationLevels = inMessage.wire.getInt();
                cacheJobNumber = inMessage.wire.getString();
                if (logFile != null)
                    logFile.setJobID(cacheJobNumber);
                // sqlEmptyString is present in the reply only when the protocol is above 41.
                if (protocolVersion > 41) 
                    connectionInfo.sqlEmptyString = inMessage.wire.getInt();
            }
            // The read timeout is cleared only after login, so normal queries are not limited by
            // the login timeout.
            closed = false;
            socket.setSoTimeout(0);
            // Master receives the same host, port, path and credentials used for this login.
            master = new Master(this, host, port, path, user, password); // Master connection class   
        }
        catch (Exception ex)
        {
            // socket may still be null here; the resulting exception is swallowed by the inner
            // catch.
            try{
               socket.close();
            } catch (Exception e) { }
            if (logFile != null)
                logFile.close();
            // SQLExceptions raised during the handshake are also wrapped, so callers always see
            // 08S01 with code 461 and the cause attached.
            throw new SQLException("[Cache JDBC] Communication link failure: " + ex.getMessage(),
										   "08S01", 461, ex);
       }
    }  
    public boolean isServerUnicode()
    {
        return connectionInfo.isUnicodeServer;
    }
    public String getServerLocale()
    {
        return connectionInfo.serverLocale;
    }
    public ConnectionInfo getConnectionInfo(){
           // Returns a clone, so callers cannot alter this connection's settings through the
           // result; setConnectionInfo, by contrast, stores the given object directly.
           return (ConnectionInfo) connectionInfo.clone();
    }
    public void setConnectionInfo(ConnectionInfo conInfo){
        connectionInfo = conInfo;
    }
    /**
     * Non-poolable statements and those with execParams are skipped. The scan uses match, which
     * also releases ownership held by this statement, and an existing match stops the add. A full
     * map triggers eviction before the new entry is keyed by the cursor number.
     */
    void addCachedPrepare(CacheStatement cacheStatement, boolean setOwner) throws SQLException {
        if (!cacheStatement.poolable || cacheStatement.execParams != null)
            return;
        for (Integer key : cachedPrepares.keySet()) {
            CachedPrepare element = cachedPrepares.get(key);
            if (element.match(cacheStatement))
                return;
        }
        if (cachedPrepares.size() >= MAX_CACHE_SIZE)
            updateCache();

        cachedPrepares.put(cacheStatement.serverCursorNumber, new CachedPrepare(cacheStatement, setOwner));                
    }
    /**
     * Unlike addCachedPrepare it ignores execParams, compares with matches so ownership is
     * untouched, and never evicts, so the map can grow past MAX_CACHE_SIZE.
     */
    void addCachedPrepareNoUpdate(CacheStatement cacheStatement, boolean setOwner) throws SQLException {
        if (!cacheStatement.poolable)
            return;
		for (Integer key : cachedPrepares.keySet()) {
            CachedPrepare element = cachedPrepares.get(key);
            if (element.matches(cacheStatement))
                return;
        }
        cachedPrepares.put(cacheStatement.serverCursorNumber, 
				new CachedPrepare(cacheStatement, setOwner));
    }
    /**
     * Evicts up to ITEMS_TO_REMOVE unowned entries and tells the server their cursor numbers in
     * one UPDATE_CACHE frame with no reply read. If every entry is owned, nothing is removed or
     * sent.
     */
    void updateCache()
            throws SQLException
    {
        Iterator iter = cachedPrepares.keySet().iterator();
        if (!iter.hasNext())
            return;
        int cursorNumbers[] = new int[ITEMS_TO_REMOVE];
        int count = 0;
        while (iter.hasNext()) {
            Integer key = (Integer)iter.next();
            CachedPrepare element = cachedPrepares.get(key);
            if (element.ownedBy != null)
                continue;
            // Stopping at count == ITEMS_TO_REMOVE keeps the index inside the fixed array; with
            // 420 unowned entries only the first 100 met are evicted.
            cursorNumbers[count++] = element.serverCursorNumber;
            // Removing through the key-set iterator deletes the entry from the map.
            iter.remove();
            if (count == ITEMS_TO_REMOVE)
                break;
        }
        if (count == 0)
            return;	
        synchronized (messageCount) {
            outMessage.wire.writeHeader(UPDATE_CACHE);
            outMessage.wire.set(count);
            for (int i = 0; i < count; i++)
                outMessage.wire.set(cursorNumbers[i]);
            outMessage.send(messageCount.getCount());
        }
    }
    /**
     * Uses a second connection opened with the same url and credentials, so the interrupt does not
     * wait on this connection's messageCount lock; that extra connection is always closed in
     * finally.
     */
    void cancelStatement(CacheStatement cacheStatement)
            throws SQLException	
    {
        CacheConnection newConn = (CacheConnection)DriverManager.getConnection(url, user, password);
        try {
            synchronized(newConn.messageCount) {
                newConn.outMessage.wire.writeHeader(0, EXTERNAL_INTERUPT);
                // The job number comes from the statement's own connection; the default "-1" is
                // parsed like any other value.
                newConn.outMessage.wire.set(Integer.parseInt(cacheStatement.connection.cacheJobNumber));
                newConn.outMessage.wire.set(cacheStatement.serverCursorNumber);
                newConn.outMessage.send(newConn.messageCount.getCount());
                int err = newConn.inMessage.readMessage(0, 0, 0);
                if (err != 0)
                    throw new SQLException("Cache Cancel failure", "HY018");
            }
        }
        catch (SQLException ex)
        {
            throw new SQLException("Cache Cancel failure: " + ex.getMessage(), "HY018");
        }
        finally
        {
            newConn.close();
        }
    }
    /**
     * Drains the replies of a still-running fetch only when reads are outstanding, the result set
     * reference is set and the fetch has not finished, so the wire is clear for the next request.
     */
    void checkOutStandingFetches()
            throws SQLException
    {
        if (activeFetchStatement != null && activeFetchStatement.outstandingReads > 0 && 
				activeFetchStatement.weakResultSetReference != null &&
				!activeFetchStatement.fetchDone)
            activeFetchStatement.weakResultSetReference.get().readOOBFetch();
    }
    /**
     * With sendclose false the map is emptied locally and the server is told nothing. With true,
     * protocols above 50 send a zero count meaning every cursor, and older ones list each cursor
     * number; no reply is read either way.
     */
    void clearCache(boolean sendclose)
            throws SQLException
    {
        int size = cachedPrepares.size();
        if (size == 0)
            return;	
        Iterator<Integer> iter = cachedPrepares.keySet().iterator();
        if (sendclose) {
            synchronized (messageCount) {
                outMessage.wire.writeHeader(UPDATE_CACHE);
                if (protocolVersion > 50) { //close all, indicate by send a zero count
                    cachedPrepares.clear(); //clear all together
                    outMessage.wire.set(0); //send zero count
                    outMessage.send(messageCount.getCount());
                } else {
                    outMessage.wire.set(size);
                    while (iter.hasNext()) {
                        Integer key = iter.next();
                        CachedPrepare element = cachedPrepares.get(key);
                        outMessage.wire.set(element.serverCursorNumber);
                        iter.remove();
                    }
                    outMessage.send(messageCount.getCount());
                }
            }
        } else {
            while (iter.hasNext()) {
                iter.next();
                iter.remove();
            }
        }
    
    }
	// Throws an SQLException for the error code; the message is fetched from the server unless the connection is closed.
	void getServerError(int errorCode)
            throws SQLException
    {
        // The SQLState is computed first so that every branch reports the same state for the code.
        String SQLState = getSQLState(errorCode);
        // A closed connection cannot ask the server, so fixed texts are used; unknown codes fall
        // back to "General error".
        if (closed) {
			switch (errorCode) {
				case 98:
					throw new SQLException("License Violation", SQLState, errorCode);
				case 99:
					throw new SQLException("Privilege Violation", SQLState, errorCode);
				case 112:
					throw new SQLException("Access violation", SQLState, errorCode);
				case 400:
					throw new SQLException("Fatal error occurred", SQLState, errorCode);
				case 401:
					throw new SQLException("Fatal Connection error", SQLState, errorCode);
				case 402:
					throw new SQLException("Invalid Username/Password", SQLState, errorCode);
				case 405:
					throw new SQLException("Unable to read from communication device", SQLState, errorCode);
				case 406:
					throw new SQLException("Unable to Write to Server", SQLState, errorCode);
				case 407:
					throw new SQLException("Unable to Write to Server Master", SQLState, errorCode);
				case 408:
					throw new SQLException("Unable to start server", SQLState, errorCode);
				case 409:
					throw new SQLException("Invalid server function", SQLState, errorCode);
				case 410:
					throw new SQLException("Invalid Directory", SQLState, errorCode);
				case 450:
					throw new SQLException("Unable to send client message", SQLState, errorCode);
				case 451:
					throw new SQLException("Unable to receive server message", SQLState, errorCode);
				case 452:
					throw new SQLException("Message sequencing error", SQLState, errorCode);
				case 453:
					throw new SQLException("Error in User Initialization Code", SQLState, errorCode);
				case 460:
					throw new SQLException("General error", SQLState, errorCode);
				case 461:
					throw new SQLException("Communication link failure", SQLState, errorCode);
				case 462:
					throw new SQLException("Memory allocation failure", SQLState, errorCode);
				case 464:
					throw new SQLException("Function sequence error", SQLState, errorCode);
				case 469:
					throw new SQLException("Driver not capable", SQLState, errorCode);
				default:
					throw new SQLException("General error", SQLState, errorCode);
			}
        }
		else {
			// On an open connection the server supplies the text; every branch throws, including
			// when the lookup itself fails.
			synchronized (messageCount) {
				outMessage.wire.writeHeader(GET_SERVER_ERROR);
				outMessage.wire.set(errorCode);
				outMessage.send(messageCount.getCount());
				int err = inMessage.readMessage(0, 0, 0);
				if (err != 0)
					throw new SQLException("General error", SQLState, errorCode);
				throw new SQLException(inMessage.wire.getString(), SQLState, errorCode);
			}
		}
    }
	// Maps an error code to a standard SQLState.
	private static String getSQLState(int errorCode)
    {
        String SQLState;
        // For example 104 gives "23000", 31 gives "S0022", and a code not listed, such as 9999,
        // gives "S1000".
        switch (errorCode)
        {		
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 41:
            case 42:
            case 51:
            case 53:
            case 56:
            case 58:
            case 59:
            case 60:
            case 61:
                SQLState = "37000";
                break;
            case 30:
            case 33:
            case 39:
                SQLState = "S0002";
                break;
            case 31:
                SQLState = "S0022";
                break;
            case 62:
                SQLState = "21S01";
                break;
            case 103:
                SQLState = "34000";
                break;
            case 104:
            case 108:
                SQLState = "23000";
                break;
            case 402:
                SQLState = "28000";
                break;
            case 413:
            case 452:
            case 461:
                SQLState = "08S01";
                break;
            case 450:
                SQLState = "S1T00";
                break;
            case 462:
                SQLState = "S1001";
                break;
            case 463:
                SQLState = "S1002";
                break;
            case 464:
                SQLState = "S1010";
                break;
            case 465:
                SQLState = "S1090";
                break;
            case 466:
                SQLState = "S1093";
                break;
            case 467:
                SQLState = "S1097";
                break;
            case 468:
                SQLState = "S1106";
                break;
            case 469:
                SQLState = "S1C00";
                break;
            case 470:
                SQLState = "01S02";
                break;
            case 471:
                SQLState = "3C000";
                break;
            case 1004:
                SQLState = "01004";
                break;
            case 1031:
                SQLState = "42000";
                break;
            case 7001:
                SQLState = "07001";
                break;
            case 7006:
                SQLState = "07006";
                break;
            case 22003:
                SQLState = "22003";
                break;
            case 22005:
                SQLState = "22005";
                break;
            case 22008:
                SQLState = "22008";
                break;
            case 24000:
                SQLState = "24000";
                break;
            default:
                SQLState = "S1000";
            break;
        }			
        return SQLState;
    }
    public String getCacheJobID() throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        // Holds "-1" until a successful login replaces it.
        return cacheJobNumber;
    }
    /**
     * No open check; the value changes what cancelStatement sends as the job number.
     */
    public void setCacheJobID(String jobID) throws SQLException {
        cacheJobNumber = jobID;
    } 
    /**
     * Sends a caller-chosen header with raw data and returns the raw reply buffer. A non-zero
     * reply code throws with state "00000" and that code, and any other exception is printed and
     * wrapped.
     */
    public byte[] sendCustomMessage(byte[] messageName, byte[] data)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        synchronized (messageCount) {
            try
            {
                outMessage.wire.writeHeader(messageName);
                outMessage.wire.setRawBytes(data);
                outMessage.send(messageCount.getCount());
                int error = inMessage.readMessage(0, 0, 0);
                if (error != 0)
                    throw new SQLException("Error fetching raw byte array.", "00000", error);
                return inMessage.wire.getTCPBuffer();
            }
            catch (SQLException ex)
            {
                throw ex;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new SQLException("sendCustomeMessage: " + ex.getMessage());
            }
        }
    }    
    public RegisteredDatabases registerDatabase()
    {
        // Created lazily and shared; close calls its onClose hook.
        if (registeredDatabases == null)
           registeredDatabases = new RegisteredDatabases();
        return registeredDatabases;
    }
    /**
     * True only when an entry exists for the cursor and stmt is the very same object that owns it.
     */
    boolean		isOwner(int serverCursorNumber, Statement stmt) throws SQLException {
        if (closed)
            throw new SQLException("Connection not open.", "08003");
        CachedPrepare cacheprepare = cachedPrepares.get(serverCursorNumber);
        return !(cacheprepare == null) && stmt == cacheprepare.ownedBy;
    }	
	/**
	 * Returns true only when cachedPrepares has no entry for the number; ownership is not
	 * examined.
	 */
	boolean		noOwner(int serverCursorNumber) throws SQLException {
		if (closed)
            throw new SQLException("Connection not open.", "08003");
		CachedPrepare cacheprepare = cachedPrepares.get(serverCursorNumber);
		return  cacheprepare == null;
	}
    void markAsNotBeingExecuted(int serverCursorNumber, Statement stmt)
            throws SQLException
    {
    }
    /**
     * The first statement to claim an unowned cursor keeps it; a claim on an owned cursor is
     * ignored.
     */
    void markAsBeingExecuted(int serverCursorNumber, Statement stmt)
            throws SQLException
    {   
        if (closed)
            throw new SQLException("Connection not open", "08003");
        CachedPrepare cacheprepare = cachedPrepares.get(serverCursorNumber); 
		if (cacheprepare != null && null == cacheprepare.ownedBy)
			cacheprepare.ownedBy = stmt;
    }
    /**
     * Only the current owner can release a cursor; a call from any other statement changes
     * nothing.
     */
    void markAsBeingClosed(int serverCursorNumber, Statement stmt)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        CachedPrepare cacheprepare = cachedPrepares.get(serverCursorNumber);
        if (cacheprepare != null && stmt == cacheprepare.ownedBy)
            cacheprepare.ownedBy = null;
    }		
    void poolStatement(CacheStatement stmt)
    {
        List<CacheStatement> pool;
        // CachePreparedShardedStatement is tested before CachePreparedStatement because it is
        // returned where a CachePreparedStatement is expected, and sharded statements are never
        // pooled.
        if (stmt instanceof CacheCallableStatement)
            pool = callableStatementPool;
        else if (stmt instanceof CachePreparedShardedStatement) {
            return;
        } else if (stmt instanceof CachePreparedStatement)
            pool = preparedStatementPool;
        else
            pool = statementPool;
        synchronized (pool) {
            // When the pool is full the statement is not kept, and its input and output references
            // are cleared instead.
            if (pool.size() >= MAX_STATEMENT_POOL_SIZE) 
            {
                stmt.input = null;
                stmt.output = null;
            } else
                pool.add(stmt);
        }
    }
    /**
     * Returns this connection to its pool; the socket stays open and closed stays false.
     */
    private synchronized void closePooledConnection()
            throws SQLException
    {
        pooled.release();
    }
    /**
     * Restores session defaults for reuse. With remote true the server is sent a reset and the
     * pooled connection is released; local state is reset either way.
     */
    synchronized void resetConnection(boolean remote)
    		throws SQLException
    {
    	synchronized (messageCount) {
	        if (remote) {
	            outMessage.wire.writeHeader(RESET_CONNECTION);        
	            outMessage.wire.set(1);
	            outMessage.wire.set(0);
	            outMessage.send(messageCount.getCount());
	            pooled.release();
	        } 
	        // Setting count to -1 makes the next getCount return 0, so frame numbering restarts.
	        messageCount.count = -1;
	        nextServerCursorNumber = 0;
	        isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	        autoCommit = true;
	        // Cached prepares are forgotten locally without sending their cursor numbers to the
	        // server.
	        cachedPrepares.clear();
    	}
    }
    public QuickStatement createQuickStatement() throws SQLException{
           return new QuickStatement(this);
    }
    /**
     * Takes the first pooled statement and resets its type, concurrency, closed flag, outstanding
     * reads and cursor number; an empty pool returns null so callers build a new statement.
     */
    private Statement getStatement(List<CacheStatement> pool, int resultSetType, int resultSetConcurrency) 
    {
        synchronized (pool) {
            if (pool.isEmpty())
                return null;
            CacheStatement stmt = pool.get(0);
            stmt.resultSetType = resultSetType;
            stmt.closed = false;
            stmt.resultSetConcurrency = resultSetConcurrency;
            stmt.outstandingReads = 0;
            stmt.serverCursorNumber = 0;        
            pool.remove(stmt); 
            return stmt;
        }
    }
    /**
     * Returns the code when the caller allowed it, or any code when allowError is -1, and
     * otherwise turns it into an exception through getServerError. For example 100 with 504
     * returns 100, while 404 with 100 throws.
     */
    int processError(int errorCode, int allowError)
            throws SQLException
    {
        if (errorCode == ALLOW_ERROR_100 && (allowError == ALLOW_ERROR_100 || allowError == ALLOW_ERRORS_100_AND_404))
            return ALLOW_ERROR_100;
        if (errorCode == ALLOW_ERROR_403 && allowError == ALLOW_ERROR_403)
            return ALLOW_ERROR_403;
		if (errorCode == ALLOW_ERROR_417 && allowError == ALLOW_ERROR_417)
            return ALLOW_ERROR_417;
        if (errorCode == ALLOW_ERROR_404 && (allowError == ALLOW_ERROR_404 || allowError == ALLOW_ERRORS_100_AND_404))
            return ALLOW_ERROR_404;
        
        if (allowError == -1)
            return errorCode;
        getServerError(errorCode);
        return errorCode;
    }
    /**
     * The first warning becomes the head; later ones are attached through setNextWarning, which
     * appends at the end of the chain, under a lock on the head.
     */
    private void addWarning(SQLWarning warning)
    {
        if (warnings == null)
            warnings = warning;
        else
        synchronized (warnings)
        {
            warnings.setNextWarning(warning);
        }
    }
    public Object getOutMessage()
    {
        return outMessage;
    }
    public Object getInMessage()
    {
        return inMessage;
    }
    /**
     * The answer comes back as the reply code: readMessage with -1 returns it without throwing, 0
     * means not in a transaction, and anything else means in one.
     */
    public boolean inTransaction() throws SQLException {
        if (protocolVersion < 41)
            throw new SQLException("Not supported for protocol < 41", "IM001");
        if (closed)
            throw new SQLException("Connection not open", "08003");
        synchronized (messageCount) {
            outMessage.wire.writeHeader(IN_TRANSACTION);
            outMessage.send(messageCount.getCount());
            int error = inMessage.readMessage(0,0,-1);
            return error != 0;
        }    
    }
    private PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, String autoGeneratedKeyColumn) throws SQLException
    {   
        if (closed)
            throw new SQLException("Connection not open", "08003");
        return getOrCreatePossiblyShardedCachePreparedStatement(resultSetType, resultSetConcurrency, sql, autoGeneratedKeyColumn);
    }
    public int getProtocolVersion()
    {
        return protocolVersion;
    }    
    /**
     * Sends the object reference on a new forward-only statement's own streams under the
     * connection lock. An allowed 100 means no rows, so fetchDone is set, and column info is read
     * before the result set is built.
     */
    public synchronized java.sql.ResultSet getCacheResultSet(String oref) throws SQLException {
        CacheStatement statement = new CacheStatement(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);        
        synchronized (messageCount) {
            statement.output.wire.writeHeader(0, GET_CACHE_RESULT_SET_OBJECT);
            statement.output.wire.set(oref);
            statement.output.wire.set(0);
            statement.output.send(messageCount.getCount());
            int error = statement.input.readMessage(0,0, ALLOW_ERROR_100);
            if (error == ALLOW_ERROR_100)
                statement.fetchDone = true;
            statement.columnInfo(statement.input.wire);
        }
        return new CacheResultSet(statement, oref);        
    }
    /**
     * Times count round trips and returns seconds, so 250 ms gives 0.25; a count of 0 sends
     * nothing.
     */
    public float ping(int count) throws SQLException {
        long time = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            synchronized (messageCount) {
                outMessage.wire.writeHeader(PING);
                outMessage.send(messageCount.getCount());
                inMessage.readMessage(0, 0, 0);
            }
        }
        return (float)(System.currentTimeMillis() - time)/1000;
    } 
    /**
     * Throughput test: type 0 sends items copies of a size-character string, and any other type
     * sends the size and one string. With test 3 the echoed item count is read, along with the
     * strings when type is 0.
     */
    public float ping(int test, int size, int items, int type, int count, boolean nodelay, int reserved) throws SQLException {
        try {
            // The nodelay setting stays on the socket after the test, and failures to set it are
            // ignored.
            socket.setTcpNoDelay(nodelay);
        } catch(Exception ignored) {}  
        String msg = "";
        for (int i = 0; i < size; i++) {
            msg += "x";
        }
        long time = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            synchronized (messageCount) {
                outMessage.wire.writeHeader(PING_TWO);
                outMessage.wire.set(test);
                outMessage.wire.set(reserved);
                outMessage.wire.set(type);
                if (type == 0) {
                        outMessage.wire.set(items);
                        for (int j = 0; j < items; j++) {
                            outMessage.wire.set(msg);
                        }
                } else {
                    outMessage.wire.set(size);
                    outMessage.wire.set(msg);
                }    
                outMessage.send(messageCount.getCount());
                inMessage.readMessage(0, 0, 0);
                if (test == 3) {
                        int rcvItems = inMessage.wire.getInt();
                        if (type == 0) {
                            for (int j = 0; j < rcvItems; j++) {
                                inMessage.wire.getString();
                            }
                        }
                }    
            }
        }
        return (float)(System.currentTimeMillis() - time)/1000;
    } 
    /**
     * Opens a plain socket with no handshake or login; the socket and any log file are closed in
     * finally even when the request fails.
     */
    public static String[] getNamespaces(String host, int port, String user, String pwd, String log) 
        throws java.lang.Exception {
        LogFileStream logFile = null;
        Socket socket = new Socket(host, port);
        if (log != null && !log.equals(""))
            logFile = new LogFileStream(log);
        OutStream outMessage = new OutStream(socket.getOutputStream(), logFile);
        InStream inMessage = new InStream(socket.getInputStream(), logFile);  
        try {
            return getNamespaces(inMessage, outMessage, user, pwd);
        } finally {
            socket.close();
            if (logFile != null)
                logFile.close();
        }
    }

    public static String[] getNamespaces(InStream inMessage, OutStream outMessage, String user, String pwd) 
        throws java.lang.Exception {
        // The private constructor skips init, so only the stream and credential fields are usable
        // here.
        CacheConnection conn = new CacheConnection(inMessage, outMessage, null, user, pwd);
        synchronized (conn.messageCount) {
         
            // A default ConnectionInfo is attached because no handshake has set a server locale.
            conn.outMessage.wire.setConnectionInfo(conn.connectionInfo);
            conn.outMessage.wire.writeHeader(0, GET_CACHE_INFO);
            // Unlike connect, the user and password are written as plain strings without encode or
            // encodew.
            conn.outMessage.wire.set(conn.user);
            conn.outMessage.wire.set(conn.password);
            // The frame is numbered 0 directly instead of through messageCount.
            conn.outMessage.send(0);
            conn.inMessage.readMessage(0, 0, ALLOW_ERROR_100);
        }    
        // The reply holds a count followed by that many namespace strings, read after the lock is
        // released.
        int n = conn.inMessage.wire.getInt();
        String[] res = new String[n];
        for (int i = 0; i < n; i++)
            res[i] = conn.inMessage.wire.getString();
        return res;
        
    }
    /**
     * Writes a count, then for each present key a fixed numeric tag followed by the value. For
     * {ApplicationName, MachineName} the count is 1 and only tag 13 with its value follows.
     */
    private void sendSetClientInfo(Properties prop) throws SQLException{
        synchronized (messageCount) {
            outMessage.wire.writeHeader(SET_CLIENT_INFO_PROPERTIES);
            // MachineName stays on this side, so it is not counted
            outMessage.wire.set(prop.size() - (prop.containsKey("MachineName") ? 1 : 0));
            if (prop.containsKey("ApplicationName")) {
                outMessage.wire.set(13);
                outMessage.wire.set(prop.getProperty("ApplicationName"));
            }    
            if (prop.containsKey("ClientHostname")) {
                outMessage.wire.set(12);
                outMessage.wire.set(prop.getProperty("ClientHostname"));
            }
            if (prop.containsKey("ClientUser")) {
                outMessage.wire.set(11);
                outMessage.wire.set(prop.getProperty("ClientUser"));
            }    
            if (prop.containsKey("UserInfo")) {
                outMessage.wire.set(20);
                outMessage.wire.set(prop.getProperty("UserInfo"));
            }    
            outMessage.send(messageCount.getCount());
            inMessage.readMessage(0, 0, 0);
        }
    }

    public void setSQLDialect(int dialect){
       this.sqlDialect = dialect;
    
    }
    public int getSQLDialect(){
       return sqlDialect;
    
    }

    /**
     * A null value counts as "". Only values that differ from clientInfo are stored locally and
     * queued in propSend; each key must already exist in clientInfo.
     */
    private void modifyClientInfo(String ConstantofClientInfoAttribute, Properties prop, Properties propSend){
        if (prop.containsKey(ConstantofClientInfoAttribute)) {
            String value = prop.getProperty(ConstantofClientInfoAttribute);
            if (value == null)
                 value = "";
            if (!clientInfo.getProperty(ConstantofClientInfoAttribute).equals(value)) {
                clientInfo.put(ConstantofClientInfoAttribute, value);
                propSend.put(ConstantofClientInfoAttribute, value);
            }
        }
    }

    /**
     * Security levels 2 and 3 limit a send to 50,000 bytes; every other level allows 10,000,000.
     */
    int getMaxSendBuffSize() {
        if (securityLevel == 2 || securityLevel == 3)
            return 50000;
        else
            return 10000000;
    }

    /**
     * Same split: 50,000 bytes for levels 2 and 3, and 100,000 otherwise.
     */
    int getSendStreamImmeadiateSize() {
       if (securityLevel == 2 || securityLevel == 3)
           return 50000;
       else
           return 100000;
    }
    /**
     * With next at 4 this returns 5. On protocol 44 or later a waiting recycled number, such as 7,
     * is returned once in preference.
     */
    synchronized int getServerCursorNumber() {
        if (protocolVersion >= 44 && recycledServerCursorNumber != -1) {
            int number = recycledServerCursorNumber;
            recycledServerCursorNumber = -1;
            return number;
        } 
        return ++nextServerCursorNumber;
     }
    /*
         * This method checks with the server to determine if two-factor authentication is enabled
         */
    public boolean isTwoFactorEnabled() throws Exception {
        // Servers older than protocol 48 are reported as not having two-factor enabled, without a
        // request.
        if (protocolVersion < 48)
            return false;
        synchronized (messageCount) {
            outMessage.wire.writeHeader(IS_TWO_FACTOR_ENABLED);
            outMessage.send(messageCount.getCount());
            inMessage.readMessage(0, 0, 0);
            return inMessage.wire.getBoolean();
        }
    }    

    /**
     * Sends the name of the second factor authentication token to the
     * server. The token name is not checked here.
     */
    public void sendTwoFactorToken(String token) throws Exception {
        // Older protocols fail with a plain Exception rather than SQLException.
        if (protocolVersion < 48)
            throw new Exception("Unsupported for protocol versions < 48");
        synchronized (messageCount) {
            outMessage.wire.writeHeader(SEND_TWO_FACTOR_TOKEN);
            outMessage.wire.set(token);
            outMessage.send(messageCount.getCount());
            inMessage.readMessage(0, 0, 0);
        }
    }

    public Statement        createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        // Scroll-sensitive results are not supported, so the type is lowered with a warning added
        // to this connection.
        if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
            addWarning(new SQLWarning("createStatement called with TYPE_SCROLL_SENSITIVE which is not supported: TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
            resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
        }
        CacheStatement s = (CacheStatement)getStatement(statementPool, resultSetType, resultSetConcurrency);
        if (s == null)
            return new CacheStatement(this, resultSetType, resultSetConcurrency, null);
        return s;
    }
    /**
     * Rejects non-default dialects, downgrades scroll-sensitive with a warning, then reuses or
     * builds a statement that may turn into a sharded one.
     */
    public PreparedStatement        prepareStatement(String s, int resultSetType, int resultSetConcurrency)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        if (sqlDialect != SQL_DIALECT_DEFAULT)
            throw new SQLException("Non-Cache dialects only supported via Statement interface.");
        if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
            addWarning(new SQLWarning("prepareStatement called with TYPE_SCROLL_SENSITIVE which is not supported: TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
            resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
        }
        return getOrCreatePossiblyShardedCachePreparedStatement(resultSetType, resultSetConcurrency, s, null);
    }
    public CallableStatement        prepareCall(String s, int resultSetType, int resultSetConcurrency)
            throws SQLException
    {
        if (closed)
            throw new SQLException("Connection not open", "08003");
        if (sqlDialect != SQL_DIALECT_DEFAULT)
            throw new SQLException("Non-Cache dialects only supported via Statement interface.");
        // Callable statements are forced to forward-only and read-only, and each change records a
        // warning.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
                addWarning(new SQLWarning("prepareCall called with unsupported result set type: TYPE_FORWARD_ONLY used instead", "IM001"));
                resultSetType = ResultSet.TYPE_FORWARD_ONLY;
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
                addWarning(new SQLWarning("prepareCall called with CONCUR_UPDATABLE which is not supported: CONCUR_READ_ONLY used instead", "IM001"));
                resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
        }
        CacheCallableStatement s2 = (CacheCallableStatement)getStatement(callableStatementPool, resultSetType, resultSetConcurrency);
        if (s2 == null)
            return new CacheCallableStatement(this, s);
        else {
            s2.prepare(s);
            return s2;
        }
    }
    public Map<String, Class<?>>        getTypeMap()
            throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }
    public void        setTypeMap(Map m)
            throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }
    /**
     * Always reports HOLD_CURSORS_OVER_COMMIT; setHoldability rejects CLOSE_CURSORS_AT_COMMIT and
     * accepts other values without storing them.
     */
    public int        getHoldability()
            throws SQLException
    {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }
    public void        setHoldability(int holdability)
            throws SQLException
    {
        if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
            throw new SQLException("Unsupported holdability.", "IM001");
    }
    public Statement        createStatement(int resultSetType, int resultSetConcurrency, int holdbility)
            throws SQLException
    {
        if (holdbility == ResultSet.CLOSE_CURSORS_AT_COMMIT)
            throw new SQLException("Unsupported holdability.", "IM001");
        return createStatement(resultSetType, resultSetConcurrency);
    }
    public PreparedStatement        prepareStatement(String s, int resultSetType, int resultSetConcurrency, int holdibility)
            throws SQLException
    {
        if (holdibility == ResultSet.CLOSE_CURSORS_AT_COMMIT)
            throw new SQLException("Unsupported holdability.", "IM001");
        return prepareStatement(s, resultSetType, resultSetConcurrency);
    }
    public CallableStatement        prepareCall(String s, int resultSetType, int resultSetConcurrency, int holdibility)
            throws SQLException
    {
        if (holdibility == ResultSet.CLOSE_CURSORS_AT_COMMIT)
           throw new SQLException("Unsupported holdability.", "IM001");
        return prepareCall(s, resultSetType, resultSetConcurrency);
    }
    /**
     * RETURN_GENERATED_KEYS is passed on as the key-column text "-1"; any other flag passes null.
     */
    public PreparedStatement        prepareStatement(String s, int autoGeneratedKeys)
            throws SQLException
    {
        if (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS)
             return prepareStatement(s, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, "-1");
        else
             return prepareStatement(s, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
    }
    /**
     * Exactly one index is accepted, so an empty array also throws; {3} becomes the key-column
     * text "3".
     */
    public PreparedStatement        prepareStatement(String sql, int columnIndexes[])
            throws SQLException
    {
        if (columnIndexes.length != 1)
            throw new SQLException("Only a single auto-generated key allowed.", "IM001");
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 
                                Integer.toString(columnIndexes[0]));        
    }
    public PreparedStatement        prepareStatement(String sql, String columnNames[])
            throws SQLException
    {
        if (columnNames.length != 1)
            throw new SQLException("Only a single auto-generated key allowed.", "IM001");
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 
                columnNames[0]);
    }
    public void        releaseSavepoint(Savepoint savepoint)
            throws SQLException
    {
        // The match is by identity, and returning right after the removal ends the loop before the
        // changed map can break the iteration.
        for (String name: savepoints.keySet()) {
           if (savepoint == savepoints.get(name)) {
               savepoints.remove(name);
               ((CacheSavepoint)savepoint).release();
               return;
           }
        }
        throw new SQLException("Savepoint does not exist/already released.");
    }
    /**
     * Generated names run SAV1PT, SAV2PT and so on, with id equal to the counter. The counter
     * rises before the duplicate check, so a failed call still uses a number up.
     */
    public Savepoint        setSavepoint()
            throws SQLException
    {
        if (autoCommit)
            throw new SQLException("Cannot set savepoint when autocommit is on.");
        if (savepoints == null) 
             savepoints = new HashMap();
        savepointId++;
        String name = "SAV" + savepointId + "PT";
        if (savepoints.containsKey(name))
            throw new SQLException("Savepoint " + name + " already exists.");
        Savepoint savepoint = new CacheSavepoint(this, name, savepointId);
        savepoints.put(name, savepoint);
        return savepoint;
    }
    /**
     * Named savepoints carry id -1, which sets them apart from generated ones.
     */
    public Savepoint        setSavepoint(String name)
            throws SQLException
    {
        if (autoCommit)
            throw new SQLException("Cannot set savepoint when autocommit is on.");
        if (savepoints == null) 
            savepoints = new HashMap();
        if (savepoints.containsKey(name))
            throw new SQLException("Savepoint " +  name + " already exists.");
        Savepoint savepoint = new CacheSavepoint(this, name, -1);    
        savepoints.put(name, savepoint);
        return savepoint;
    }

    /**
     * Membership uses containsValue, and the savepoint stays registered after the rollback.
     */
    public void        rollback(Savepoint savepoint)
            throws SQLException
    {
        if (autoCommit)
            throw new SQLException("Cannot rollback to savepoint when autocommit is on.");
        if (!savepoints.containsValue(savepoint))
            throw new SQLException("Savepoint does not exist.");
        ((CacheSavepoint)savepoint).rollback();
    }
    /**
     * timeout is in seconds, so 5 gives 5000 ms and 0 means no limit. Any failure returns false;
     * the previous timeout is restored only after the reply arrives.
     */
    public boolean isValid(int timeout) throws SQLException {
        if (timeout < 0)
            throw new SQLException("Timeout cannot be negative.");
        if (closed)
            return false;
        try {
            int networkTimeout = socket.getSoTimeout();
            socket.setSoTimeout(timeout * 1000);
            synchronized (messageCount) {
                outMessage.wire.writeHeader(PING);
                outMessage.send(messageCount.getCount());
                inMessage.readMessage(0,0,0);
                socket.setSoTimeout(networkTimeout);
                return true;
            }
        }
        catch(Exception ex) {
            return false;
        }
    }
    public String getClientInfo(String name) throws SQLException{
        if (closed)
            throw new SQLException("Connection not open.", "08003");
        return (String)clientInfo.get(name);
    }
    public Properties getClientInfo() throws SQLException{
        if (closed)
             throw new SQLException("Connection not open.", "08003");
        // Returns the live Properties object, so changes made through it bypass setClientInfo and
        // are never sent to the server.
        return clientInfo;
    }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException{
          throw new SQLFeatureNotSupportedException();
    }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException{
         throw new SQLFeatureNotSupportedException();
    }
    public Clob createClob() throws SQLException{
         throw new SQLFeatureNotSupportedException();
    }
    public Blob createBlob() throws SQLException{
         throw new SQLFeatureNotSupportedException();
    }
    /**
     * Only the five keys seeded at connect are accepted and others are ignored without error. The
     * local value changes only after the server accepts. For MachineName the sent count is 0, so
     * only the local copy changes.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
         if (closed)
             throw new SQLClientInfoException();
         if (!clientInfo.containsKey(name))
             return; 
         if (value == null)
             value = "";
         if (clientInfo.getProperty(name).equals(value))
             return;
         Properties prop = new Properties();
         prop.put(name, value);
         try {
            sendSetClientInfo(prop);
         } catch (Exception ex) {  
               throw new SQLClientInfoException();
         }    
         clientInfo.put(name, value);
    }
    /**
     * Local values are updated before sending, and the frame is sent even when nothing changed, in
     * which case its count is 0.
     */
    public void setClientInfo(Properties prop) throws SQLClientInfoException {
         if (closed)
             throw new SQLClientInfoException();
         if (prop.isEmpty())
              return;
         Properties propSend = new Properties();
         this.modifyClientInfo("ApplicationName", prop, propSend);
         this.modifyClientInfo("ClientHostname", prop, propSend);   
         this.modifyClientInfo("ClientUser", prop, propSend);   
         this.modifyClientInfo("MachineName", prop, propSend);
         this.modifyClientInfo("UserInfo", prop, propSend);
         try {
            sendSetClientInfo(propSend);
         } catch (Exception ex) {
               throw new SQLClientInfoException();      
         }    
    }    
    public NClob createNClob() throws SQLException{
         throw new SQLFeatureNotSupportedException();
    }
    public SQLXML createSQLXML() throws SQLException{
         throw new SQLFeatureNotSupportedException();
    }
    /**
     * bArray must already contain a complete header followed by lenth data bytes; the frame is
     * written directly, bypassing OutStream framing and messageCount numbering.
     */
    public final int xepCallError(byte[] bArray, int lenth) throws Exception {
        synchronized (messageCount) {
            // Write bytes to output stream
            outMessage.outputStream.write(bArray, 0, lenth + CacheMsgHeader.HEADER_SIZE);
            // Log the array in the log file
            if (logFile != null)
                logFile.dump(bArray, 0, lenth + CacheMsgHeader.HEADER_SIZE, 1, null);
            // Flush buffer
            outMessage.outputStream.flush();
            return inMessage.readHeaderXEP(false);
        }
    }
    /**
     * Same direct write as xepCallError, but the reply bytes are wrapped in a list reader using
     * the server locale.
     */
    public final CacheListReader xepCallReturn(byte[] bArray, int lenth) throws Exception {
        synchronized (messageCount) {
            // Write bytes to output stream
            outMessage.outputStream.write(bArray, 0, lenth + CacheMsgHeader.HEADER_SIZE);
            // Log the array in the log file
            if (logFile != null)
                logFile.dump(bArray, 0, lenth + CacheMsgHeader.HEADER_SIZE, 1, null);
            // Flush buffer
            outMessage.outputStream.flush();
            byte[] dbval = inMessage.readBytesXEP();
            return new CacheListReader(dbval, dbval.length, connectionInfo.serverLocale);
        }
    }
    /**
     * Same direct write; the reply is returned as a list of byte arrays.
     */
    public final List<byte[]> xepCallReturnListByteArrays(byte[] bArray, int lenth) throws Exception {
        synchronized (messageCount) {
            // Write bytes to output stream
            outMessage.outputStream.write(bArray, 0, lenth + CacheMsgHeader.HEADER_SIZE);
            // Log the array in the log file
            if (logFile != null)
                logFile.dump(bArray, 0, lenth + CacheMsgHeader.HEADER_SIZE, 1, null);
            // Flush buffer
            outMessage.outputStream.flush();
            // Read not-null byte arrays
            return inMessage.readListofByteArraysXEP2();
        }
    }
    /**
     * Header and data are separate arrays written back to back, each with its exact length, and no
     * header size is added.
     */
    public final byte[] xepSendBytes(byte[] header, int hlength, byte[] bArray, int lenth) throws Exception {
        synchronized (messageCount) {
            // Write bytes to output stream
            // Write header
            outMessage.outputStream.write(header, 0, hlength);
            // Write data
            outMessage.outputStream.write(bArray, 0, lenth);
            // Log the arrays in the log file
            if (logFile != null)
                logFile.dump(bArray, 0, lenth, 1, header);
            // Flush buffer
            outMessage.outputStream.flush();
            // Read back result
            return inMessage.readBytesXEP();
        }
    }
    /**
     * Sends only; nothing is read back inside this call.
     */
    public final void xepCall(byte[] bArray, int lenth) throws Exception {
        synchronized (messageCount) {
            // Write bytes to output stream
            outMessage.outputStream.write(bArray, 0, lenth + CacheMsgHeader.HEADER_SIZE);
            // Log the array in the log file
            if (logFile != null)
                logFile.dump(bArray, 0, lenth + CacheMsgHeader.HEADER_SIZE, 1, null);
            // Flush buffer
            outMessage.outputStream.flush();
        }    
    }

    public final String getHostAddress(){
       // Reports this side's local socket address.
       return socket.getLocalAddress().getHostAddress();
    }
	public void abort(java.util.concurrent.Executor executor)
			throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}
    public String getSchema() throws SQLException {
        if (closed)
            throw new SQLException("Connection not open.", "08003");
        synchronized (messageCount) {
          // Asks the server each time; setSchema never changes the value it reports.
          outMessage.wire.writeHeader(GET_SCHEMA);
          outMessage.send(messageCount.getCount());
          inMessage.readMessage(0, 0, 0);
          return inMessage.wire.getString();
        }
     }      
     public void setSchema(String schema) throws SQLException {
          //do nothing;
     }
	/**
	 * The executor is ignored; milliseconds go straight to SO_TIMEOUT, where 0 means no limit.
	 */
	public void setNetworkTimeout(Executor executor,
       		int milliseconds) throws SQLException {
           	if (closed)
            	throw new SQLException("Connection not open.", "08003");
			try {
				socket.setSoTimeout(milliseconds);
			}catch (SocketException ex) {
				throw new SQLException("Communication link failure: " + ex.getMessage(),
										   "08S01", 461);
			}
	}
	public int getNetworkTimeout() throws SQLException {
            if (closed)
                throw new SQLException("Connection not open.", "08003");
			try {
			   return socket.getSoTimeout();
			}catch (SocketException ex) {
               throw new SQLException("Communication link failure: " + ex.getMessage(),
										   "08S01", 461);
			}
	}
    /**
     * The size is recorded only after the server replies; asking for the current size, such as 0
     * at first, sends nothing.
     */
    public void setStreamPrefetchSize(int size) throws SQLException {
        if (closed)
            throw new SQLException("Connection not open.", "08003");
        if (size < 0)
            throw new SQLException("Prefetch size cannot be negative.");
        if (size != streamPrefetchSize) {
            synchronized (messageCount) {
                outMessage.wire.writeHeader(STREAM_SET_PREFETCH_SIZE);
                outMessage.wire.set(size);
                outMessage.send(messageCount.getCount());
                inMessage.readMessage(0,0,0);
            }
            streamPrefetchSize = size;
        }
    }    
    public int getStreamPrefetchSize() {
        return streamPrefetchSize;
    }
    /**
     * Same pattern; the local value starts at 32768, so asking for 32768 sends nothing.
     */
    public void setQueryPrefetchSize(int size) throws SQLException {
        if (closed)
            throw new SQLException("Connection not open.", "08003");
        if (size < 0)
            throw new SQLException("Query prefetch size cannot be negative.");
        if (size != queryPrefetchSize) {
            synchronized (messageCount) {
                outMessage.wire.writeHeader(SET_QUERY_PREFETCH_SIZE);
                outMessage.wire.set(size);
                outMessage.send(messageCount.getCount());
                inMessage.readMessage(0,0,0);
            }
            queryPrefetchSize = size;
        }
    }    
    public int getQueryPrefetchSize() {
        return queryPrefetchSize;
    }
    /**
     * The mode value in the header selects the call kind: callProcedure uses 0, callFunction 1,
     * callClassMethod 3, the function byte and list calls 4, and the class method byte and list
     * calls 5. Failures become RuntimeException carrying only the message.
     */
    private byte[] xepInvoke(int mode, String className, String methodName, Object... parameters) {
        synchronized (messageCount) {
            try {
                outMessage.wire.writeHeader(mode, XEP_METHOD);
                outMessage.wire.set(className);
                outMessage.wire.set(methodName);
                xepWriteParameters(parameters);
                outMessage.send(messageCount.getCount());
                return inMessage.readBytesXEP();
            }
            catch (Exception e) {
                throw new RuntimeException (e.getMessage());
            }
        }
    }
    /**
     * Uses mode 6 and reads no reply.
     */
    public void callNoResponseClassMethod(String className, String methodName, Object... parameters) {
        synchronized (messageCount) {
            try {
                outMessage.wire.writeHeader(6, XEP_METHOD);
                outMessage.wire.set(className);
                outMessage.wire.set(methodName);
                xepWriteParameters(parameters);
                outMessage.send(messageCount.getCount());
            }    
            catch (Exception e) {
                throw new RuntimeException (e.getMessage());
            }
        }
    } 
    
    /**
     * Like xepInvoke, but the reply is read and discarded, so the wire is left clear for the next
     * request.
     */
    private void xepInvokeVoid(int mode, String className, String methodName, Object... parameters) {
        synchronized (messageCount) {
            try {
                outMessage.wire.writeHeader(mode, XEP_METHOD);
                outMessage.wire.set(className);
                outMessage.wire.set(methodName);
                xepWriteParameters(parameters);
                outMessage.send(messageCount.getCount());
                inMessage.readBytesXEP();
            }
            catch (Exception e) {
                throw new RuntimeException (e.getMessage());
            }
        }
    }
    
    
    public final Object callFunction(String className, String methodName, Object... parameters ) throws RuntimeException {
        // The reply bytes are decoded as a single list value.
        return asObject(xepInvoke(1, className, methodName, parameters));
    }
    public CacheListReader callListClassMethod(String className, String methodName, Object... parameters ) {
        // The reply bytes are wrapped as a list read with the server locale.
        byte[] dbval = xepInvoke(5, className, methodName, parameters);  
        return new CacheListReader(dbval, dbval.length, connectionInfo.serverLocale);
    }
    public final void callProcedure(String className, String methodName, Object... parameters ) {
        xepInvoke(0, className, methodName, parameters);
    }
    
    
    public Object callClassMethod(String className, String methodName, Object... parameters ) {
        return asObject(xepInvoke(3, className, methodName, parameters));
    }

    public void callVoidClassMethod(String className, String methodName, Object... parameters ) {
        xepInvokeVoid(2, className, methodName, parameters);
    }
    
    public byte[] callBytesClassMethod(String className, String methodName, Object... parameters ) {
        return xepInvoke(5, className, methodName, parameters);
    }
    public byte[] callBytesFunction(String className, String methodName, Object... parameters ) {
        return xepInvoke(4, className, methodName, parameters);
    }
    public CacheListReader callListFunction(String className, String methodName, Object... parameters ) {
        byte[] dbval = xepInvoke(4, className, methodName, parameters);
        return new CacheListReader(dbval, dbval.length, connectionInfo.serverLocale);
    }

 
    /**
     * A decoding failure is printed and yields null, so a null return can mean either a null value
     * or a decoding error.
     */
    private Object asObject(byte[] input) {
          CacheListReader cacheListReader = new CacheListReader(input, input.length, connectionInfo.serverLocale);
          Object obj = null;
          try {
              obj =  cacheListReader.getObject();
          } catch(SQLException ex) {
                   ex.printStackTrace();
          }
          return obj;
    }
    /**
     * A null array is sent as count 0. Null and empty strings are both sent as null fields. An
     * unsupported type throws after earlier parameters have already been written to the buffer.
     */
    private void xepWriteParameters(Object parameters[]) throws SQLException {
        if (parameters == null) {
            outMessage.wire.set(0);
            return;
        }
        outMessage.wire.set(parameters.length);
        for (int i=0; i<parameters.length; i++) {
            Object par = parameters[i];
            if (par == null)
                outMessage.wire.setNull();
            else if (par instanceof String) {
                String str = (String)par;
                if (str.equals(""))
                    outMessage.wire.setNull();   // empty string is sent as null
                else
                    outMessage.wire.set(str);   
            }
            else if (par instanceof Integer) outMessage.wire.set(((Integer)par).intValue());
            else if (par instanceof Long)    outMessage.wire.set(((Long)par).longValue());
            else if (par instanceof Double)  outMessage.wire.set(((Double)par).doubleValue());
            else if (par instanceof byte[])  outMessage.wire.set((byte[])par);
            else {
                    throw new RuntimeException ("Parameter type " + par.getClass().getName() + " is not supported in XEP");
            }
        }
    }
    /**
     * Reuses a recycled builder when one is queued, otherwise builds a large one for the server
     * locale, and then loads buf into it.
     */
    public final CacheListBuilder getVList(byte[] buf){
    	CacheListBuilder tVL = vListQueue.poll();
        if (tVL == null)
        {
          tVL = new CacheListBuilder(CacheListBuilder.LARGE_INITIAL_SIZE, connectionInfo.serverLocale);
          tVL.m_isUnicodeServer = connectionInfo.isUnicodeServer;
        }

        tVL.setList(buf);
        return tVL;
	}        
	public final CacheListBuilder getVList() {
        CacheListBuilder tVL = vListQueue.poll();
        if (tVL == null)
        {
          tVL = new CacheListBuilder(CacheListBuilder.LARGE_INITIAL_SIZE, connectionInfo.serverLocale);
          tVL.m_isUnicodeServer = connectionInfo.isUnicodeServer;
        }
        return tVL;
	}	
	/**
	 * Clears the builder and queues it for reuse; the caller must not touch it afterward.
	 */
	public final void recycleVList(CacheListBuilder idList) {
        idList.clearList();
        vListQueue.add(idList);
	}
    public synchronized void xepConnect(String host, int port, String namespace, String user, String pwd){
        xepConnect(host, port, namespace, user, pwd, null);
    }    
    /**
     * Login timeout 0 leaves reads unbounded, nodelay is on, exec is null and there are no
     * properties, so isolation and dialect keep their current values. Failures are rethrown
     * unchecked.
     */
    public synchronized void xepConnect(String host, int port, String namespace, String user, String pwd, String log){
        this.user = user;
        this.password = pwd;
        if (log != null)
            try
            {
                logFile = new LogFileStream(log);
            }
            catch (IOException ex)
            {
                logFile = null;
            }
        try {  
            connect(host, port, namespace, null, 0, true, null);
        } catch(SQLException ex) {
                 throw new RuntimeException(ex.getMessage());
        }
    }   
    /**
     * Reuses a pooled statement or builds one. An INSERT whose sharder reports more than one shard
     * replaces the plain statement, which is closed, with a sharded statement.
     */
    private CachePreparedStatement getOrCreatePossiblyShardedCachePreparedStatement(int resultSetType, int resultSetConcurrency, String sql, String autoGeneratedKeyColumn) throws SQLException {
        CachePreparedStatement s = (CachePreparedStatement)getStatement(preparedStatementPool, resultSetType, resultSetConcurrency);
        if (s == null) {
            s = new CachePreparedStatement(this, resultSetType, resultSetConcurrency, sql, autoGeneratedKeyColumn);            
        } else {
            s.autoGeneratedKeyColumn = autoGeneratedKeyColumn;
            s.prepare(sql);
        }
        if (master != null && s.statementType == CacheStatement.INSERT && master.getSharder(sql, "SQ").getShards().size() > 1) {
            s.close();
            return new CachePreparedShardedStatement(master, this, resultSetType, resultSetConcurrency, sql, autoGeneratedKeyColumn);
        }
        return s;        
    }

    public Master getMaster() {
        // Null until a connect succeeds and again after close.
        return master;
    }
}
