/*
 * Wraps PreParser behind the PreparserInterface API. The constructor stores the SQL and builds a
 * PreParser from the two flags. preparse() must run first: it fills m_Parameters and stores the
 * PreParseResult that getStatementType and getPreparsedSQL read. The parameter getters then split
 * the collected list into plain and execute parameters.
 */
package com.selberix.jdbc.preparser;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheParameter;
import com.selberix.jdbc.ExecParameter;
import com.selberix.jdbc.PreparserInterface;
import com.selberix.jdbc.preparser2.StatementTypes;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A preparser 
 */
public class Parser extends PreparserInterface {
    
	private PreParser m_preparser = null;
	private PreParseResult m_sqlResult = null;
    /**
     * PreParse fills this list, and an entry counts as an execute parameter when its
     * m_ExecuteParam is set.
     */
    ArrayList<CacheParameter> m_Parameters = new ArrayList<CacheParameter>();
    
    private String m_sql; 
    public Parser(String sql, boolean delIds, int addRID)
    {
        m_preparser = new PreParser(delIds, addRID);
        m_sql = sql;
    }
    public void preparse() throws SQLException {
    	try{
    		// An SQLException passes through unchanged, while any other exception is wrapped with
    		// its message and kept as the cause.
    		m_sqlResult = m_preparser.PreParse(m_sql, m_Parameters);        
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
        	throw new SQLException(e.getMessage(), e);
        } 
    }
    public int getStatementType() {
        return m_sqlResult.eStmtType;
    }
    public String getOptionName() {        
        try {
            // The exception is caught at once, so this always prints a stack trace and returns
            // null.
            throw new Exception("getOptionName Not Supported");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public String getOptionValue() {
        try {
            throw new Exception("getOptionValue Not Supported");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public int getParametersCount() {
        // Counts only the plain parameters by subtracting the preparser's execute count; for
        // example, 5 entries with 2 execute ones give 3.
        return m_Parameters.size() - m_preparser.m_ExecParamCount;
    }
    public String getPreparsedSQL() {
        return m_sqlResult.sResult;
    }
    public List getParameters() {
    	// With no entries this returns null, but if every entry is an execute parameter it returns
    	// an empty list.
    	if (0 == m_Parameters.size()) {
    		return null;
    	}
        ArrayList<StatementTypes.Parameter> parameters = new ArrayList<StatementTypes.Parameter>();
        for (int i = 0; i < m_Parameters.size(); i++) {
            CacheParameter cp = m_Parameters.get(i);
            if (!cp.m_ExecuteParam) {
                StatementTypes.Parameter p = new StatementTypes.Parameter(cp.GetParamType(), cp.GetValue());
                parameters.add(p);
            }
        }
        return parameters;
    }
    public CacheListBuilder getParamInfo() {
    	return m_preparser.ParamInfoGet().trim();
    }
    public ArrayList<ExecParameter> getExecParams()
    {
    	if (0 == m_Parameters.size()) {
    		return null;
    	}
        ArrayList<ExecParameter> execParameters = new ArrayList<ExecParameter>();
        for (int i = 0; i < m_Parameters.size(); i++) {
            CacheParameter cp = m_Parameters.get(i);
            if (cp.m_ExecuteParam) {
                ExecParameter p = new ExecParameter();
                p.constantType = cp.m_ExecConstantType;
                int iMode = cp.GetMode();
                // INPUT and RETURN_VALUE map to input, and INPUT_OUTPUT and OUTPUT map to output;
                // any other mode leaves ioType as ExecParameter has it.
                if ((CacheParameter.INPUT == iMode) || (CacheParameter.RETURN_VALUE == iMode))
                {
                	p.ioType = ExecParameter.INPUT_PARAMETER;
                }
                else if ((CacheParameter.INPUT_OUTPUT == iMode) || (CacheParameter.OUTPUT == iMode))
                {
                	p.ioType = ExecParameter.OUTPUT_PARAMETER;
                }
                p.mode = iMode;
                p.name = cp.GetName();
                // The raw mode is also kept in p.mode, and the default flag is set only for
                // DEFAULT_PARAMETER.
                if (CacheParameter.DEFAULT_PARAMETER == iMode)
                {
                	p.isDefault = true;
                }
                p.name = cp.GetName();
                p.bound = cp.GetBound();
                execParameters.add(p);
            }
        }
        // Unlike getParameters, an empty result becomes null here as well.
        if (execParameters.size() > 0)
        	return execParameters;
        return null;
    }
    
    public StatementTypes.Parameter getParameter(int i) {
        // This indexes the full list, so i counts execute parameters too and can differ from the
        // positions in getParameters.
        CacheParameter cp = m_Parameters.get(i); 
        return new StatementTypes.Parameter(cp.GetParamType(), cp.GetValue()); 
    }
}
