package com.selberix.jdbc.preparser;

/**
 * 
 *        Return codes
 */
class PreParseResult
{
	String sResult;
	/**
	 * sResult is the text returned by Parser.getPreparsedSQL. eStmtType is returned by
	 * Parser.getStatementType.
	 */
	int eStmtType;              // StatementType  
}
