package com.selberix.jdbc;

import com.selberix.jdbc.preparser2.StatementTypes;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the driver asks of an SQL pre-parser.
 */
public abstract class PreparserInterface {
	public abstract void preparse() throws SQLException;
	public abstract int getStatementType();
	public abstract String getOptionName();
	public abstract String getOptionValue();
	public abstract int getParametersCount();
	public abstract String getPreparsedSQL();
	public abstract List getParameters();
	public abstract CacheListBuilder getParamInfo();
	public abstract ArrayList<ExecParameter> getExecParams();
	public abstract StatementTypes.Parameter getParameter(int i);
}
