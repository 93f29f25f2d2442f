package com.selberix.jdbc.preparser;

/**
 * 
 *        Return codes
 */
class PreParseResult
{
	String sResult;
	/**
	 * sResult is the text returned by Parser.getPreparsedSQL. p_eStmtType is returned by
	 * Parser.getStatementType.
	 */
	int p_eStmtType;              // StatementType  
}
