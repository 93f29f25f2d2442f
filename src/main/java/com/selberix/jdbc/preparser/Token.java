/*
 * Carries one lexical token: its TOKEN kind, its source text, and an upper form that UpperEquals
 * and UpperContains compare against. m_format starts as UNDEFINED, one of the int codes declared
 * at the top, and m_replaced starts false.
 */
package com.selberix.jdbc.preparser;

/**
* Represents a lexical token.
*/
public class Token
{
  public static final int UNDEFINED = 0;
  public static final int CAST_CHAR32 = 1;
  public static final int CAST_CHAR128 = 2;
  public static final int CAST_CHAR512 = 3;
  public static final int CAST_CHAR = 4;
  public static final int CAST_INT = 10;
  public static final int CAST_NUM = 11;
  
  public enum TOKEN {CONSTANT,ID,OP,UNKNOWN,VAR,QUESTION_MARK,DTS,OPEN_PAREN,
		             CLOSE_PAREN,COMMA,NULL,NOT,IS,THEN,DATATYPE,
		             ATSIGN,HEX,STRFUNCTION,ELSE}
  
  private TOKEN TokenType;
  TOKEN TokenTypeGet() {
	  return TokenType;
  };
  void TokenTypeSet(TOKEN t) {
	  TokenType = t;
  };
  String Lexeme;
  String UpperLexeme;
  boolean m_replaced;
  int m_format;
  
  Token(TOKEN p_eToken, String p_strLexeme)
  {
    TokenType = p_eToken;
    Lexeme = p_strLexeme;
    // In this form the upper lexeme is the lexeme itself, so UpperEquals matches only when the
    // text is already upper case.
    UpperLexeme = Lexeme;
    m_replaced = false;
    m_format = UNDEFINED;
  }

  Token(TOKEN p_eToken, String p_strLexeme, String p_strUpperLexeme)
  {
    TokenType = p_eToken;
    Lexeme = p_strLexeme;
    UpperLexeme = p_strUpperLexeme;
    m_replaced = false;
    m_format = UNDEFINED;
  }

  Token()
  {
    this(TOKEN.UNKNOWN, "");
  }

  Token(TOKEN p_eToken)
  {
    this(p_eToken, "");

  }

  public String toString()
  {
    return "" + "Token: " + TokenType + " Lexeme: " + Lexeme;
  }

  boolean UpperEquals(String p_str)
  {
	// compareTo returns 0 only for identical strings, so this is an exact, case-sensitive match
	// against the stored upper form.
	if (0 == UpperLexeme.compareTo(p_str))
		return true;
	else return false;
  }

  boolean UpperContains(String p_str)
  {
    // This is a substring test, so for example "SELECT" contains "ELEC".
    return (UpperLexeme.contains(p_str));
  }
  
}
