package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * java.sql.DatabaseMetaData of a connection.
 */
public class CacheDatabaseMetaData extends CacheWrapper implements DatabaseMetaData {

    CacheConnection connection;

    CacheDatabaseMetaData(CacheConnection connection) {
        this.connection = connection;
    }

    public boolean allProceduresAreCallable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean allTablesAreSelectable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean deletesAreDetected(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getAttributes(String p0, String p1, String p2, String p3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getBestRowIdentifier(String p0, String p1, String p2, int p3, boolean p4) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getCatalogSeparator() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getCatalogTerm() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getCatalogs() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getClientInfoProperties() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getColumnPrivileges(String p0, String p1, String p2, String p3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getColumns(String p0, String p1, String p2, String p3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public Connection getConnection() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getCrossReference(String p0, String p1, String p2, String p3, String p4, String p5) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getDatabaseMajorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getDatabaseMinorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getDatabaseProductName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getDatabaseProductVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getDefaultTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getDriverMajorVersion() {
        return com.selberix.util.VersionInfo.getMajorVersion();
    }
    public int getDriverMinorVersion() {
        return com.selberix.util.VersionInfo.getMinorVersion();
    }
    public String getDriverName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getDriverVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getExportedKeys(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getExtraNameCharacters() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getFunctionColumns(String p0, String p1, String p2, String p3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getFunctions(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getIdentifierQuoteString() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getImportedKeys(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getIndexInfo(String p0, String p1, String p2, boolean p3, boolean p4) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getJDBCMajorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getJDBCMinorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxBinaryLiteralLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxCatalogNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxCharLiteralLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxColumnNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxColumnsInGroupBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxColumnsInIndex() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxColumnsInOrderBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxColumnsInSelect() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxColumnsInTable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxConnections() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxCursorNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxIndexLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxProcedureNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxRowSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxSchemaNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxStatementLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxStatements() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxTableNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxTablesInSelect() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getMaxUserNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getNumericFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getPrimaryKeys(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getProcedureColumns(String p0, String p1, String p2, String p3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getProcedureTerm() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getProcedures(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getPseudoColumns(String p0, String p1, String p2, String p3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getSQLKeywords() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public int getSQLStateType() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getSchemaTerm() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getSchemas() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getSchemas(String p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getSearchStringEscape() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getStringFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getSuperTables(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getSuperTypes(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getSystemFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getTablePrivileges(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getTableTypes() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getTables(String p0, String p1, String p2, String[] p3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getTimeDateFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getTypeInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getUDTs(String p0, String p1, String p2, int[] p3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getURL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public String getUserName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public ResultSet getVersionColumns(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean insertsAreDetected(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean isCatalogAtStart() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean isReadOnly() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean locatorsUpdateCopy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean nullPlusNonNullIsNull() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean nullsAreSortedAtEnd() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean nullsAreSortedAtStart() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean nullsAreSortedHigh() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean nullsAreSortedLow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean othersDeletesAreVisible(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean othersInsertsAreVisible(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean othersUpdatesAreVisible(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean ownDeletesAreVisible(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean ownInsertsAreVisible(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean ownUpdatesAreVisible(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsANSI92FullSQL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsBatchUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsColumnAliasing() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsConvert() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsConvert(int p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsCoreSQLGrammar() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsFullOuterJoins() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsGetGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsGroupByUnrelated() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsGroupBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsLikeEscapeClause() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsLimitedOuterJoins() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsMultipleOpenResults() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsMultipleResultSets() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsMultipleTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsNamedParameters() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsNonNullableColumns() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsOrderByUnrelated() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsOuterJoins() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsPositionedDelete() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsPositionedUpdate() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsResultSetConcurrency(int p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsResultSetHoldability(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsResultSetType(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSavepoints() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSelectForUpdate() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsStatementPooling() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsStoredProcedures() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSubqueriesInExists() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSubqueriesInIns() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsTableCorrelationNames() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsTransactionIsolationLevel(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsUnionAll() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean supportsUnion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean updatesAreDetected(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean usesLocalFilePerTable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    public boolean usesLocalFiles() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
