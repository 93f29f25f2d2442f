/*
 * Answers java.sql.DatabaseMetaData for one CacheConnection. Every catalog lookup funnels into
 * query. query opens a fresh statement and writes the message header and arguments while holding
 * the connection's messageCount lock. Still under that lock it sends the message and reads the
 * reply, then hands back the rows with the statement set to close on completion. The version
 * getters parse the server version string kept on the connection, and isolation support consults
 * its protocol version and a bitmask of levels. Most other answers are fixed constants that do not
 * depend on the server.
 */
package com.selberix.jdbc;

import com.selberix.util.VersionInfo;

import java.sql.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * java.sql.DatabaseMetaData of a connection. Each result-set method sends its arguments with its
 * JDBC_* message and returns the server's rows, read as a query reply; the other methods answer
 * from what the connection learned at connect and from how this driver behaves.
 */
public class CacheDatabaseMetaData extends CacheWrapper implements DatabaseMetaData {

    /**
     * Package-visible and assigned by the constructor; every lookup uses it for statements, for
     * the wire lock and for values gathered at connect.
     */
    CacheConnection connection;

    CacheDatabaseMetaData(CacheConnection connection) {
        this.connection = connection;
    }

    /**
     * Sends a metadata message under a statement's server cursor and returns the rows of the
     * reply, read as a query reply; closing them closes the statement. Arguments go in order:
     * null as null, strings, ints, booleans, and an array as its length and elements.
     */
    private ResultSet query(byte[] type, Object... args) throws SQLException {
        // A new statement per call gives each metadata message its own server cursor number, which
        // goes into the header below.
        CacheStatement st = (CacheStatement) connection.createStatement();
        // The caller only ever sees the result set, so this flag is what lets closing it release
        // the statement and its cursor.
        st.closeOnCompletion = true;
        CacheBufferWrite w = st.output.wire;
        // Holding messageCount from header to reply keeps another thread on this connection from
        // writing its message into the middle of this one or taking this reply; the count sent is
        // read inside the same lock.
        synchronized (connection.messageCount) {
            try {
                w.writeHeader(st.cursorNumber(), type);
                // Arguments go in the order the public method lists them: getBestRowIdentifier
                // sends three strings, then scope as an integer element, then nullable as a
                // boolean element.
                for (Object a : args) {
                    // A null String[] or int[] also lands here, so a null types filter goes as one
                    // null element, not as a zero count.
                    if (a == null)
                        w.setNull();
                    else if (a instanceof String)
                        w.set((String) a);
                    else if (a instanceof Integer)
                        w.set((int) a);
                    else if (a instanceof Boolean)
                        w.set((boolean) a);
                    else if (a instanceof String[]) {
                        w.set(((String[]) a).length);
                        for (String s : (String[]) a)
                            w.set(s);
                    } else {
                        w.set(((int[]) a).length);
                        for (int i : (int[]) a)
                            w.set(i);
                    }
                }
                st.output.send(connection.messageCount.getCount());
                // The reply is read while the lock is still held, so it is the reply to the
                // message just sent.
                return st.readQueryReply();
            } catch (SQLException ex) {
                // Closing on a failed send or read frees the statement the caller will never
                // receive; the exception then propagates unchanged.
                st.close();
                throw ex;
            }
        }
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_GET_ATTRIBUTES, catalog, schemaPattern, typeNamePattern, attributeNamePattern);
    }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return query(CacheConnection.JDBC_BESTROWID, catalog, schema, table, scope, nullable);
    }
    public ResultSet getCatalogs() throws SQLException {
        // No arguments: the message is the header alone.
        return query(CacheConnection.JDBC_CATALOGS);
    }
    public ResultSet getClientInfoProperties() throws SQLException {
        return query(CacheConnection.JDBC_CLIENT_INFO_PROPERTIES);
    }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_COLUMNPRIV, catalog, schema, table, columnNamePattern);
    }
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return query(CacheConnection.JDBC_CROSSREFERENCE, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return query(CacheConnection.JDBC_EXPORTEDKEYS, catalog, schema, table);
    }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_GET_FUNCTION_COLUMNS, catalog, schemaPattern, functionNamePattern, columnNamePattern);
    }
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_GET_FUNCTIONS, catalog, schemaPattern, functionNamePattern);
    }
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return query(CacheConnection.JDBC_IMPORTEDKEYS, catalog, schema, table);
    }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return query(CacheConnection.JDBC_INDEXINFO, catalog, schema, table, unique, approximate);
    }
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return query(CacheConnection.JDBC_PRIMARYKEYS, catalog, schema, table);
    }
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_PROCEDURECOL, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    }
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_PROCEDURES, catalog, schemaPattern, procedureNamePattern);
    }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_PSEUDO_COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }
    /**
     * Sends the same JDBC_SCHEMAS message as the filtered form, with both arguments as null
     * elements.
     */
    public ResultSet getSchemas() throws SQLException {
        return getSchemas(null, null);
    }
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return query(CacheConnection.JDBC_SCHEMAS, catalog, schemaPattern);
    }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_SUPER_TABLES, catalog, schemaPattern, tableNamePattern);
    }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_SUPER_TYPES, catalog, schemaPattern, typeNamePattern);
    }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return query(CacheConnection.JDBC_TABLEPRIV, catalog, schemaPattern, tableNamePattern);
    }
    public ResultSet getTableTypes() throws SQLException {
        return query(CacheConnection.JDBC_TABLETYPES);
    }
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return query(CacheConnection.JDBC_TABLES, catalog, schemaPattern, tableNamePattern, types);
    }
    public ResultSet getTypeInfo() throws SQLException {
        return query(CacheConnection.JDBC_TYPEINFO);
    }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return query(CacheConnection.JDBC_UDTS, catalog, schemaPattern, typeNamePattern, types);
    }
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return query(CacheConnection.JDBC_VERSIONCOL, catalog, schema, table);
    }

    /** The server's version string: its product name is the text before the first word that starts with a digit. */
    public String getDatabaseProductName() { return connection.serverVersion.split("\\s+(?=\\d)", 2)[0].trim(); }
    /**
     * The whole version string, where getDatabaseProductName keeps only the part before the first
     * number.
     */
    public String getDatabaseProductVersion() { return connection.serverVersion; }
    /**
     * Major and minor come from the first digits.digits pair in the version string: for "Server
     * 12.3.4 (Build 5)" they are 12 and 3; a string with no such pair gives 0 for both.
     */
    public int getDatabaseMajorVersion() { return serverVersion(1); }
    public int getDatabaseMinorVersion() { return serverVersion(2); }
    private int serverVersion(int part) {
        // The pattern is compiled on each call, and only the first match counts, so a later pair
        // in the string has no effect.
        Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(connection.serverVersion);
        return m.find() ? Integer.parseInt(m.group(part)) : 0;
    }
    public String getDriverName() { return "Cache JDBC"; }
    /**
     * Driver version numbers come from VersionInfo, the same source CacheDriver uses for
     * getMajorVersion and getMinorVersion.
     */
    public String getDriverVersion() { return VersionInfo.getClientVersion(); }
    public int getDriverMajorVersion() { return VersionInfo.getMajorVersion(); }
    public int getDriverMinorVersion() { return VersionInfo.getMinorVersion(); }
    public int getJDBCMajorVersion() { return VersionInfo.getJDBCMajorVersion(); }
    public int getJDBCMinorVersion() { return VersionInfo.getJDBCMinorVersion(); }
    public String getURL() { return connection.url; }
    public String getUserName() { return connection.user; }
    public Connection getConnection() { return connection; }
    /**
     * Delegates to the connection, so it reflects the current read-only setting and can throw
     * whatever that call throws.
     */
    public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    /**
     * With delimited identifiers on (delimitedIds nonzero), a double quote is returned; otherwise
     * the single space is the JDBC way of saying identifier quoting is unsupported.
     */
    public String getIdentifierQuoteString() { return connection.delimitedIds != 0 ? "\"" : " "; }

    public boolean supportsTransactions() { return true; }
    /**
     * A constant read uncommitted, the same as the CacheDataSource default; it does not read the
     * connection's current level.
     */
    public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_READ_UNCOMMITTED; }
    public boolean supportsTransactionIsolationLevel(int level) {
        // Protocols above 51 report supported levels as a bitmask of the Connection constants
        // (READ_UNCOMMITTED 1, READ_COMMITTED 2, REPEATABLE_READ 4, SERIALIZABLE 8). With a mask
        // of 3, levels 1 and 2 give true and 8 gives false. TRANSACTION_NONE is 0, and any mask
        // ANDed with 0 equals 0, so it is ruled out first.
        if (connection.protocolVersion > 51)
            return level != Connection.TRANSACTION_NONE && (connection.supportedIsolationLevels & level) == level;
        // Older protocols allow read uncommitted in every case and read committed unless the mask
        // is exactly 1; no other level is allowed, so a mask of 1 leaves only read uncommitted.
        return level == Connection.TRANSACTION_READ_UNCOMMITTED
                || level == Connection.TRANSACTION_READ_COMMITTED && connection.supportedIsolationLevels != 1;
    }
    public boolean supportsSavepoints() { return true; }
    public boolean supportsBatchUpdates() { return true; }
    public boolean supportsGetGeneratedKeys() { return true; }
    public boolean generatedKeyAlwaysReturned() { return false; }
    /**
     * Scroll-sensitive result sets are reported as unsupported; the other two types are supported.
     */
    public boolean supportsResultSetType(int type) {
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }
    public boolean supportsResultSetConcurrency(int type, int concurrency) {
        // Read-only and updatable concurrency both pass for either supported type, so the answer
        // depends only on the type.
        return supportsResultSetType(type) && (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
    }
    /**
     * Holdability is fixed: HOLD_CURSORS_OVER_COMMIT is the only value reported or accepted.
     */
    public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    /**
     * Cursors survive a commit but not a rollback, while statements survive both.
     */
    public boolean supportsOpenCursorsAcrossCommit() { return true; }
    public boolean supportsOpenCursorsAcrossRollback() { return false; }
    public boolean supportsOpenStatementsAcrossCommit() { return true; }
    public boolean supportsOpenStatementsAcrossRollback() { return true; }
    public boolean supportsStatementPooling() { return true; }
    public boolean supportsMultipleResultSets() { return true; }
    public boolean supportsMultipleOpenResults() { return false; }
    public boolean supportsMultipleTransactions() { return true; }
    public boolean supportsStoredProcedures() { return true; }
    public boolean supportsStoredFunctionsUsingCallSyntax() { return true; }
    public boolean supportsNamedParameters() { return false; }
    public boolean autoCommitFailureClosesAllResultSets() { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() { return true; }
    public boolean supportsDataManipulationTransactionsOnly() { return false; }
    public boolean dataDefinitionCausesTransactionCommit() { return false; }
    public boolean dataDefinitionIgnoredInTransactions() { return false; }
    /**
     * sqlStateXOpen is a constant inherited from the DatabaseMetaData interface.
     */
    public int getSQLStateType() { return sqlStateXOpen; }
    public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public boolean locatorsUpdateCopy() { return false; }
    public boolean usesLocalFiles() { return false; }
    public boolean usesLocalFilePerTable() { return false; }
    public boolean allProceduresAreCallable() { return false; }
    public boolean allTablesAreSelectable() { return false; }

    /**
     * For every result-set type, changes made through the result set or by others are neither
     * visible in it nor detected by it.
     */
    public boolean ownUpdatesAreVisible(int type) { return false; }
    public boolean ownDeletesAreVisible(int type) { return false; }
    public boolean ownInsertsAreVisible(int type) { return false; }
    public boolean othersUpdatesAreVisible(int type) { return false; }
    public boolean othersDeletesAreVisible(int type) { return false; }
    public boolean othersInsertsAreVisible(int type) { return false; }
    public boolean updatesAreDetected(int type) { return false; }
    public boolean deletesAreDetected(int type) { return false; }
    public boolean insertsAreDetected(int type) { return false; }

    /**
     * Catalogs are not used: the term and separator are empty, and every supportsCatalogsIn method
     * answers false.
     */
    public String getCatalogTerm() { return ""; }
    public String getCatalogSeparator() { return ""; }
    public boolean isCatalogAtStart() { return false; }
    public boolean supportsCatalogsInDataManipulation() { return false; }
    public boolean supportsCatalogsInIndexDefinitions() { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
    public boolean supportsCatalogsInProcedureCalls() { return false; }
    public boolean supportsCatalogsInTableDefinitions() { return false; }
    public String getSchemaTerm() { return "schema"; }
    public String getProcedureTerm() { return "procedure"; }
    /**
     * Schemas, unlike catalogs, are reported usable in all five statement kinds.
     */
    public boolean supportsSchemasInDataManipulation() { return true; }
    public boolean supportsSchemasInIndexDefinitions() { return true; }
    public boolean supportsSchemasInPrivilegeDefinitions() { return true; }
    public boolean supportsSchemasInProcedureCalls() { return true; }
    public boolean supportsSchemasInTableDefinitions() { return true; }
    /**
     * Escapes wildcards in pattern arguments: to match the underscore in MY_TABLE literally, pass
     * MY\_TABLE.
     */
    public String getSearchStringEscape() { return "\\"; }
    /**
     * Empty answers mean no extra name characters, keywords or function names are reported.
     */
    public String getExtraNameCharacters() { return ""; }
    public String getSQLKeywords() { return ""; }
    public String getNumericFunctions() { return ""; }
    public String getStringFunctions() { return ""; }
    public String getSystemFunctions() { return ""; }
    public String getTimeDateFunctions() { return ""; }
    public boolean supportsConvert() { return false; }
    public boolean supportsConvert(int fromType, int toType) { return false; }

    public boolean storesLowerCaseIdentifiers() { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    public boolean storesMixedCaseIdentifiers() { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() { return false; }
    /**
     * Unquoted identifiers are reported as folded to upper case, while quoted ones are
     * case-sensitive and kept as written.
     */
    public boolean storesUpperCaseIdentifiers() { return true; }
    public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    public boolean supportsMixedCaseIdentifiers() { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
    public boolean nullsAreSortedHigh() { return false; }
    /**
     * Nulls sort low: first in ascending order and last in descending order, which is why both the
     * start and end answers are false.
     */
    public boolean nullsAreSortedLow() { return true; }
    public boolean nullsAreSortedAtStart() { return false; }
    public boolean nullsAreSortedAtEnd() { return false; }
    /**
     * Combining a null with a non-null value, as in concatenation, is reported to give null.
     */
    public boolean nullPlusNonNullIsNull() { return true; }

    public boolean supportsMinimumSQLGrammar() { return true; }
    public boolean supportsCoreSQLGrammar() { return true; }
    public boolean supportsExtendedSQLGrammar() { return false; }
    /**
     * Entry-level SQL-92 only; intermediate and full levels are reported as unsupported.
     */
    public boolean supportsANSI92EntryLevelSQL() { return true; }
    public boolean supportsANSI92IntermediateSQL() { return false; }
    public boolean supportsANSI92FullSQL() { return false; }
    public boolean supportsIntegrityEnhancementFacility() { return true; }
    public boolean supportsAlterTableWithAddColumn() { return true; }
    public boolean supportsAlterTableWithDropColumn() { return true; }
    public boolean supportsColumnAliasing() { return true; }
    public boolean supportsTableCorrelationNames() { return true; }
    public boolean supportsDifferentTableCorrelationNames() { return false; }
    public boolean supportsExpressionsInOrderBy() { return true; }
    public boolean supportsOrderByUnrelated() { return true; }
    public boolean supportsGroupBy() { return true; }
    public boolean supportsGroupByUnrelated() { return true; }
    public boolean supportsGroupByBeyondSelect() { return true; }
    public boolean supportsLikeEscapeClause() { return true; }
    public boolean supportsNonNullableColumns() { return true; }
    public boolean supportsOuterJoins() { return true; }
    /**
     * Outer joins are limited: full outer joins are reported unsupported, while left and right
     * ones count through supportsLimitedOuterJoins.
     */
    public boolean supportsFullOuterJoins() { return false; }
    public boolean supportsLimitedOuterJoins() { return true; }
    public boolean supportsSubqueriesInComparisons() { return true; }
    public boolean supportsSubqueriesInExists() { return true; }
    public boolean supportsSubqueriesInIns() { return true; }
    public boolean supportsSubqueriesInQuantifieds() { return true; }
    public boolean supportsCorrelatedSubqueries() { return true; }
    public boolean supportsUnion() { return true; }
    public boolean supportsUnionAll() { return true; }
    /**
     * SELECT FOR UPDATE and positioned DELETE and UPDATE are all reported unsupported.
     */
    public boolean supportsSelectForUpdate() { return false; }
    public boolean supportsPositionedDelete() { return false; }
    public boolean supportsPositionedUpdate() { return false; }

    // 0: no limit, or none this driver knows of
    public int getMaxBinaryLiteralLength() { return 0; }
    public int getMaxCatalogNameLength() { return 0; }
    public int getMaxCharLiteralLength() { return 0; }
    public int getMaxColumnNameLength() { return 0; }
    public int getMaxColumnsInGroupBy() { return 0; }
    public int getMaxColumnsInIndex() { return 0; }
    public int getMaxColumnsInOrderBy() { return 0; }
    public int getMaxColumnsInSelect() { return 0; }
    public int getMaxColumnsInTable() { return 0; }
    public int getMaxConnections() { return 0; }
    public int getMaxCursorNameLength() { return 0; }
    public int getMaxIndexLength() { return 0; }
    public int getMaxProcedureNameLength() { return 0; }
    public int getMaxRowSize() { return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() { return true; }
    public int getMaxSchemaNameLength() { return 0; }
    public int getMaxStatementLength() { return 0; }
    public int getMaxStatements() { return 0; }
    public int getMaxTableNameLength() { return 0; }
    public int getMaxTablesInSelect() { return 0; }
    public int getMaxUserNameLength() { return 0; }
}
