/*
 * Records a scanner index and lexeme start so RestoreCheckPoint can rewind a scan.
 */
package com.selberix.jdbc.preparser;

class CheckPoint {
	  int m_nIndex;
	  int m_nLexemeBegin;
	  CheckPoint(int p_nIndex, int p_nLexemeBegin) {
		    m_nIndex = p_nIndex;
		    m_nLexemeBegin = p_nLexemeBegin;
		  }
}
