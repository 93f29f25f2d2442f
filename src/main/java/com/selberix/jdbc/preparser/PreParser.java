/*
 * Rewrites one SQL statement before it is sent: PreParse runs Tokenize, which drives a Scanner
 * over the text and appends typed Tokens to m_Tokens, and then Resolve, which walks that list to
 * classify the statement, fill the caller's parameter list and build the outgoing text. In the
 * general pass, literal constants, hex literals and some NULLs become parameter entries, and the
 * rebuilt text carries :%qpar(n) in place of each marker token. Exec and Call are tried first to
 * recognize procedure-call forms; they return only the procedure name as text. mustReturn is the
 * shared exit that writes the parameter count and a flag and format per marker into the
 * CacheListBuilder. Instance fields (m_Tokens, m_eStmtType, m_ExecParamCount, m_CacheOnServer,
 * hasNamedParameters) carry state between these steps, so an instance works on one statement at a
 * time.
 */
package com.selberix.jdbc.preparser;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheParameter;
import com.selberix.jdbc.ExecParameter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class PreParser {
    /**
     * Scanner over the current input; Tokenize replaces it on every call, and Scanner state such
     * as m_boolReturn and m_tempToken is read right after each scanning call.
     */
    Scanner   m_Scanner;
    /**
     * Passed to Scanner.String and Scanner.ParseBrackets. Bracket parsing throws unless this is
     * set, and Resolve rebuilds DDL from tokens only when both this and m_bBracketSubstitution are
     * set.
     */
    boolean   m_bDelimitedIdentifiers   = false;
    /**
     * When true, '[' is read as a bracketed name by ParseBrackets; otherwise '[' becomes a single
     * UNKNOWN token.
     */
    boolean   m_bBracketSubstitution    = false;
    /**
     * Token list built by Tokenize and then read by Resolve, Call and Exec. Those passes retype
     * and rewrite tokens in place (for example to QUESTION_MARK with lexeme "?"), and mustReturn
     * and the rebuild loop depend on those changes.
     */
    TokenList m_Tokens;
    /**
     * Statement type chosen by Call or Exec; Resolve copies it into the result only when one of
     * them returns true.
     */
    private int m_eStmtType;
    /**
     * Counts defaulted parameters that Call adds for empty argument positions; Resolve resets it
     * to 0 just before calling Call.
     */
    private int m_nUndefinedCount;
    /**
     * 0 adds nothing; any other value makes the rebuild write "%ID ," after SELECT, and exactly 2
     * also writes "%IDADDED " after ORDER BY.
     */
    private int m_addRowID;
    /**
     * Number of entries Exec has added. PreParse resets it, and mustReturn subtracts it from the
     * list size, so entries added by Exec are left out of the parameter count.
     */
    public int m_ExecParamCount =0;


    /**
     * Maps the upper-case text of an identifier to the token type Tokenize gives it; anything not
     * found stays ID. Entries mapped to NOT make Tokenize call checkForNotPredicates, and the
     * STRFUNCTION and DATATYPE entries drive the special cases in Resolve.
     */
    static ConcurrentHashMap<String, Token.TOKEN> s_KeywordTable = new ConcurrentHashMap<String, Token.TOKEN>();

    /**
     * First keywords whose statements Resolve passes through without replacing any literals.
     */
    static ConcurrentHashMap<String, Integer> s_StatementTable;

    /**
     * First keywords that get full literal replacement and set the on-server flag. DELETE maps to
     * UPDATE, so the DELETE type value never comes from this table.
     */
    static ConcurrentHashMap<String, Integer> s_ParsedStatements;

    /**
     * Set as soon as any '@' parameter is seen; matchUpParam does no matching while it is false.
     * PreParse does not reset it.
     */
    boolean hasNamedParameters =false;



    /**
     * Transaction keywords; only key presence is tested, and a match sends the statement through
     * the general pass with type UNKNOWN.
     */
    static ConcurrentHashMap<String, Boolean> s_TransactionStatements;
    /**
     * Space-separated words checked with indexOf(...) > 0 when a constant sits alone in
     * parentheses. The leading space puts even SELECT at index 1, so the greater-than-zero test
     * still finds it.
     */
    static String s_replaceparm;


    /**
     * Values stored in PreParseResult.eStmtType. The chained ones resolve to UPDATE 2, CALL 5,
     * CALLWITHRESULT 6, SET_OPTION_SINGLE 7, SET_OPTION_MULTIPLE 8, DDL_ALTER_DROP 9, DDL_OTHER
     * 10, SYNC_COMMIT 11, ASYNC_COMMIT 12, STREAMS_OFF 13, STREAMS_ON 14 and STMT_USE 15. QUERY
     * shares 1 with SELECT, and CALL_HAS_RETURN_VALUE equals CALLWITHRESULT.
     */
    static final int UNKNOWN = 0;
    static final int SELECT = 1;
    static final int QUERY  = (SELECT);
    static final int UPDATE = (SELECT+1);
    static final int DELETE = 3;
    static final int INSERT = 4;
    static final int CALL   = (SELECT+4);
    static final int CALLWITHRESULT =(CALL+1);

    static final int CALL_HAS_RETURN_VALUE = CALLWITHRESULT;

    static final int SET_OPTION_SINGLE = (CALL+2);
    static final int SET_OPTION_MULTIPLE = (CALL+3);

    static final int DDL_ALTER_DROP = (CALL+4);
    static final int DDL_OTHER		= (CALL+5);


    static final int SYNC_COMMIT = (CALL+6);
    static final int ASYNC_COMMIT = (CALL+7);


    static final int STREAMS_OFF = (CALL+8);
    static final int STREAMS_ON  = (CALL+9);


    static final int STMT_USE	 = (CALL+10);


    //parameters for Native Sql dialect
    static final int SQL_DIALECT_DEFAULT = 0;
    static final int SQL_DIALECT_MSSQL		= 1;
    static final int SQL_DIALECT_SYBASE		= 2;


    /**
     * Fills the static tables once, when the class is loaded; the shown code only reads them
     * afterwards.
     */
    static
    {
        s_KeywordTable.put("AND", Token.TOKEN.OP);
        s_KeywordTable.put("BETWEEN", Token.TOKEN.OP);
        s_KeywordTable.put("CHAR", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("CHARACTER", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("DEC", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("DECIMAL", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("FLOAT", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("IS", Token.TOKEN.IS);
        s_KeywordTable.put("LIKE", Token.TOKEN.OP);
        s_KeywordTable.put("LONGVARBINARY", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("LONGVARCHAR", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("NCHAR", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("NOT[", Token.TOKEN.OP);
        s_KeywordTable.put("NOT", Token.TOKEN.NOT);
        s_KeywordTable.put("NULL", Token.TOKEN.NULL);
        s_KeywordTable.put("NUMBER", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("NUMERIC", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("NVARCHAR", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("RAW", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("STARTSWITH", Token.TOKEN.OP);
        s_KeywordTable.put("THEN", Token.TOKEN.THEN);
        s_KeywordTable.put("ELSE", Token.TOKEN.ELSE);
        s_KeywordTable.put("VARBINARY", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("VARCHAR", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("VARCHAR2", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("VARYING", Token.TOKEN.DATATYPE);
        s_KeywordTable.put("_", Token.TOKEN.NOT);
        s_KeywordTable.put("%SQLUPPER", Token.TOKEN.STRFUNCTION);
        s_KeywordTable.put("%STRING", Token.TOKEN.STRFUNCTION);
        s_KeywordTable.put("%SQLSTRING", Token.TOKEN.STRFUNCTION);
        s_KeywordTable.put("%TRUNCATE", Token.TOKEN.STRFUNCTION);
        s_KeywordTable.put("SQLUPPER", Token.TOKEN.STRFUNCTION);
        s_KeywordTable.put("STRING", Token.TOKEN.STRFUNCTION);
        s_KeywordTable.put("SQLSTRING", Token.TOKEN.STRFUNCTION);
        s_KeywordTable.put("TRUNCATE", Token.TOKEN.STRFUNCTION);

        s_StatementTable = new ConcurrentHashMap<String, Integer>();
        s_StatementTable.put("ALTER", DDL_ALTER_DROP);
        s_StatementTable.put("CREATE", DDL_OTHER);
        s_StatementTable.put("DROP", DDL_ALTER_DROP);
        s_StatementTable.put("GRANT", DDL_OTHER);
        s_StatementTable.put("REVOKE", DDL_OTHER);
        s_StatementTable.put("%CHECKPRIV", DDL_OTHER);
        s_StatementTable.put("USE", STMT_USE);

        s_ParsedStatements = new ConcurrentHashMap<String, Integer>();
        s_ParsedStatements.put("SELECT", SELECT);
        s_ParsedStatements.put("INSERT", INSERT);
        s_ParsedStatements.put("DELETE", UPDATE);
        s_ParsedStatements.put("UPDATE", UPDATE);

        s_TransactionStatements = new ConcurrentHashMap<String, Boolean>();
        s_TransactionStatements.put("COMMIT", true);
        s_TransactionStatements.put("ROLLBACK", true);
        s_TransactionStatements.put("START", true);
        s_TransactionStatements.put("%INTRANSACTION", true);
        s_TransactionStatements.put("%INTRANS", true);
        s_TransactionStatements.put("%BEGTRANS", true);

        // Keep the leading space, because the lookup needs a match index above zero.
        s_replaceparm = " SELECT TOP WHERE ON AND OR NOT BETWEEN %STARTSWITH LIKE CASE WHEN ELSE THEN";
    }


    /**
     * Set when the first keyword is recognized as a parsed or transaction statement, or when Exec
     * or Call succeeds. While it is true, Resolve does not try Exec or Call. PreParse does not
     * reset it, so its value carries over to the next statement on the same instance.
     */
    private  boolean m_CacheOnServer = false;

    boolean CacheOnServerGet()
    {
       return m_CacheOnServer;
    }

    private void CacheOnServerSet(boolean s)
    {
         m_CacheOnServer =s;
    }

    /**
     * Built on the first Resolve and cleared on later ones, so one builder is reused for every
     * statement on this instance; mustReturn writes into it.
     */
    private CacheListBuilder m_ParamInfo;


    CacheListBuilder ParamInfoGet()
    {
         return m_ParamInfo;
    }

    private void ParamInfoSet(CacheListBuilder s)
    {
         m_ParamInfo = s;
    }



    /**
     * No delimited identifiers and no row-id columns.
     */
    PreParser() {
        this(false, 0);
    }

      /**
       * addRID selects row-id output as described for m_addRowID; bracket substitution stays off
       * because this constructor never sets it.
       */
      PreParser ( boolean p_bDelimitedIdentifiers, int addRID )
      {
          m_bDelimitedIdentifiers = p_bDelimitedIdentifiers;
          m_addRowID = addRID;
          CacheOnServerSet(false);
      }


      /**
       * A non-empty p_Parameters on entry counts as already bound: markers then add no entries,
       * and replaced literals are inserted at their ordinal position rather than appended.
       * Tokenizing errors throw before Resolve runs.
       */
      PreParseResult PreParse (String p_strInput, ArrayList<CacheParameter> p_Parameters)
        throws Exception
      {
	 // Must be cleared before Exec can run again, because mustReturn subtracts it from the
	 // parameter count.
	 m_ExecParamCount = 0;
	 Tokenize ( p_strInput );
  	 return Resolve ( p_strInput, p_Parameters );
      }

      /**
       * Reads the input one lexical item at a time. Each switch case consumes at least the current
       * character and appends at most one token, except the '{' escape case, which may append two,
       * and "--" comments, which append none.
       */
      private void Tokenize (String p_strInput)
        throws Exception
      {
	 m_Scanner = new Scanner ( p_strInput );
	 m_Tokens = new TokenList ();
     ParseToken t_Token1;
     Token.TOKEN t_eToken;

     while ( m_Scanner.CurrentTokenGet() != ParseToken.tokEOS )
     {
        // SkipWhitespace can reach the end of the input, which is why the tokEOS case just breaks
        // and lets the loop condition end the scan.
        m_Scanner.SkipWhitespace();
	 switch ( m_Scanner.CurrentTokenGet() )
	 {
	 case tokEOS:
	    break;
 	 case tokDOT:
             t_Token1 = m_Scanner.PeekNextToken();
             // A leading dot starts a number only when a digit follows, for example ".5". A dot
             // followed by anything else becomes its own UNKNOWN token, and Call and Exec use that
             // token to join owner and procedure names.
             if ( ParseToken.tokDIGIT == t_Token1 ) {
                        /*
                         * A dot followed by a digit starts a numeric constant
                         */
                        String t_strNumber = m_Scanner.Hex ();
                        // Hex is tried before Number; the Scanner reports whether Hex matched
                        // through m_boolReturn.
                        if ( m_Scanner.m_boolReturn )
                        {
                            m_Tokens.Append ( new Token ( Token.TOKEN.HEX, t_strNumber ) );
                            break;
                        }
         		// When Number also fails, the statement is rejected instead of being tokenized
         		// further.
         		t_strNumber = m_Scanner.Number ();
         		if ( true == m_Scanner.m_boolReturn )
         		{
        		    m_Tokens.Append ( new Token ( Token.TOKEN.CONSTANT, t_strNumber ));
        		}
        		else
        		{
				 throw new Exception ( "Invalid Numeric Constant" );
                        }
                        break;
                    } else {
        		// The lone dot keeps its own text in both lexeme forms.
        		m_Scanner.BeginLexeme ();
        		m_Scanner.NextToken ();
        		m_Tokens.Append ( new Token ( Token.TOKEN.UNKNOWN, 
					   m_Scanner.EndLexeme(), m_Scanner.EndUpperLexeme() ));
                    }
                    break;
	 case tokMINUS:
            t_Token1 = m_Scanner.PeekNextToken();
            if ( t_Token1 == ParseToken.tokMINUS )
	    {
			/*
			 *  Leading double-minus sign indicates a 
			 *  comment, skip everything to the end-of-line
			 */
			m_Scanner.Skip ( 2 );
			// The "--" and the rest of the line are consumed and no token is appended, so a line
			// comment never reaches the rebuilt text.
			m_Scanner.BeginLexeme ();
			m_Scanner.SkipToEndOfLine ();
	    }
	    else if ( t_Token1 == ParseToken.tokGREAT )
	    {
			// "->" becomes one OP token.
			m_Scanner.BeginLexeme();
			m_Scanner.Skip(2);
			m_Tokens.Append ( new Token ( Token.TOKEN.OP, m_Scanner.EndLexeme() ));
	    }
	   else
	   {
               // A sign is folded into the number only after an operator or '(' and before a digit
               // or a dot-digit. Number is called with the scanner still on the sign, so the
               // constant's lexeme carries it: "x = -5" yields OP "=" and CONSTANT "-5", while "a
               // - 5" yields OP "-" and CONSTANT "5". At the start of the statement there is no
               // previous token, so the minus becomes an OP.
               t_eToken = m_Tokens.Last() != null ? m_Tokens.Last().GetValue().TokenTypeGet() : Token.TOKEN.UNKNOWN;
				if ( ( Token.TOKEN.OP == t_eToken || Token.TOKEN.OPEN_PAREN == t_eToken ) &&
					 ( ( ParseToken.tokDIGIT == m_Scanner.PeekNextToken() ) ||
					   ( ( ParseToken.tokDOT == m_Scanner.PeekNextToken() ) &&
                         ( ParseToken.tokDIGIT == m_Scanner.PeekNextNextToken() ) ) ) )
				{
					String t_strNumber = m_Scanner.Number ();
					if ( true == m_Scanner.m_boolReturn )
					{
					    m_Tokens.Append ( new Token ( Token.TOKEN.CONSTANT, t_strNumber ));
            }
                else
                {
				   throw new Exception ( "Invalid Numeric Constant" );
				}
					break;
	    }
                // Any other minus is a plain subtraction operator.
                m_Scanner.NextToken ();
				m_Tokens.Append ( new Token ( Token.TOKEN.OP, "-"
							   ));
	    }
	    break;
	 case tokPLUS:
       // Same sign-folding rule as for minus, so "(+3" yields a CONSTANT "+3", and DynamicVariable
       // later drops the '+'.
       t_eToken = m_Tokens.Last() != null ? m_Tokens.Last().GetValue().TokenTypeGet() : Token.TOKEN.UNKNOWN;
				if ( ( Token.TOKEN.OP == t_eToken || Token.TOKEN.OPEN_PAREN == t_eToken ) &&
					 ( ( ParseToken.tokDIGIT == m_Scanner.PeekNextToken() ) ||
					   ( ( ParseToken.tokDOT == m_Scanner.PeekNextToken() ) &&
                         ( ParseToken.tokDIGIT == m_Scanner.PeekNextNextToken() ) ) ) )
				{
					String t_strNumber = m_Scanner.Number ();
					if ( true == m_Scanner.m_boolReturn )
					{
					    m_Tokens.Append ( new Token ( Token.TOKEN.CONSTANT, t_strNumber ));
			}
                else
                {
				   throw new Exception ( "Invalid Numeric Constant" );
				}
					break;
	       }
           // The token text is fixed, so appending before advancing does not change it.
           m_Tokens.Append ( new Token ( Token.TOKEN.OP, "+" ));
	    m_Scanner.NextToken ();
	    break;
	 case tokLBRACK:
	    // With substitution on, the Scanner reads the whole bracketed name and reports its token
	    // type through m_tempToken.
	    if ( m_bBracketSubstitution )
	    {
		   if ( false == m_bDelimitedIdentifiers )
		   {
			  throw new Exception ( "Delimited identifiers must be enabled on the server to support brackets" );
		   }
		   String t_strString = m_Scanner.ParseBrackets (m_bDelimitedIdentifiers);
		   t_eToken = m_Scanner.m_tempToken;
		   m_Tokens.Append ( new Token ( t_eToken, t_strString ));
	    }
	    else
	    {
		   /*
		    * Bracket substitution is disabled, treat bracket as
		    * unknown token;
		    */
		   m_Scanner.BeginLexeme ();
		   // With substitution off, '[' is a one-character UNKNOWN token, and the name after it is
		   // tokenized as usual.
		   m_Scanner.NextToken ();
		   m_Tokens.Append ( new Token ( Token.TOKEN.UNKNOWN, 
			  m_Scanner.EndLexeme(), m_Scanner.EndUpperLexeme() ) );
	    }
	    break;
	 case tokDQUOTE:
	   // The Scanner reads the whole quoted item, and the token type it chose (influenced by
	   // m_bDelimitedIdentifiers) is read back from m_tempToken.
	   String t_strString=m_Scanner.String (m_bDelimitedIdentifiers);
	   t_eToken = m_Scanner.m_tempToken;
	   m_Tokens.Append ( new Token ( t_eToken, t_strString ));
	   break;
    case tokSQUOTE:
	   // Single quotes take the same path as double quotes; the Scanner decides the token type.
	   String t_strString1=m_Scanner.String (m_bDelimitedIdentifiers);
	   t_eToken = m_Scanner.m_tempToken;
	   m_Tokens.Append ( new Token ( t_eToken, t_strString1 ));
	   break;
	  case tokDIGIT:
             // Hex is tried first, and only when it fails is the text read as a decimal number.
             String t_strNumber = m_Scanner.Hex ();
             if ( m_Scanner.m_boolReturn )
             {
                m_Tokens.Append ( new Token ( Token.TOKEN.HEX, t_strNumber ) );
             }
             else 
             {
            	  t_strNumber = m_Scanner.Number ();
                  if ( true == m_Scanner.m_boolReturn )
	    	    {
            	  m_Tokens.Append ( new Token ( Token.TOKEN.CONSTANT, t_strNumber ));
	    	    }
	    	    else
	    	    {
	           	   throw new Exception ( "Invalid Numeric Constant" );
	    	    }
            }
            break;
	 case tokSLASH:
	    t_Token1 = m_Scanner.PeekNextToken ();
	    if ( t_Token1 == ParseToken.tokASTER )
	    {
		   m_Scanner.BeginLexeme ();
		   m_Scanner.Skip ( 2 );
		   if ( false == m_Scanner.Comment () )
		   {
			  /*
			   * Comment went all the way to the 
			   * end of the input string, there's 
			   * nothing else we can do.
			   */
			  throw new Exception ( "Unexpected End-Of-Statement" );
		   }
		   else
		   {
		       m_Tokens.Append ( new Token ( Token.TOKEN.UNKNOWN, 
			  		m_Scanner.EndLexeme(), m_Scanner.EndUpperLexeme() ));
		   }
	    }
	    else
	    {
		   /*
		    * Slash is treated as an arithmetic
		    * operator
		    */
                 m_Scanner.BeginLexeme ();
                 // A lone slash takes its text from the lexeme the scanner just read.
                 m_Scanner.NextToken ();
		   m_Tokens.Append ( new Token ( Token.TOKEN.OP, 
			  m_Scanner.EndLexeme(), m_Scanner.EndUpperLexeme() ));
	    }
	    break;
	 // A positional marker; Resolve and Call count it as one ordinal.
	 case tokQUEST:
                m_Tokens.Append ( new Token ( Token.TOKEN.QUESTION_MARK, "?" ));
		m_Scanner.NextToken ();
		break;
	 // '@' followed by a name becomes an ATSIGN token with text "@name". A digit right after '@'
	 // is rejected, and a bare '@' with no name becomes a positional '?' marker.
	 case tokATSIGN:
	    m_Scanner.NextToken ();
	    switch ( m_Scanner.CurrentTokenGet() )
	    {
	    case tokDIGIT:
            throw new Exception ( "Parameter Name error, First value cannot be a digit: " + 
									  m_Scanner.CurrentChar());
		default:
		    String t_strID = m_Scanner.Identifier ();
            // An empty identifier means nothing name-like followed the '@'.
            if ( "".equals(t_strID) )
			{
                m_Tokens.Append ( new Token ( Token.TOKEN.QUESTION_MARK, "?" ));
			}
			else
			{
		            m_Tokens.Append ( new Token ( Token.TOKEN.ATSIGN, "@" + t_strID ));
			}
                    break;
	    }
	    break;
	 case tokLPARN:
				/*
				*  '(' is punctuation
				*/
		    m_Tokens.Append ( new Token ( Token.TOKEN.OPEN_PAREN, "(" ));
		    m_Scanner.NextToken ();
		    break;
	 case tokRPARN:
				/*
				*  ')' is punctuation
				*/
	        m_Tokens.Append ( new Token ( Token.TOKEN.CLOSE_PAREN, ")" ));
		    m_Scanner.NextToken ();
		    break;
	 case tokCOMMA:
				/*
				*  ',' is punctuation
				*/
	        m_Tokens.Append ( new Token ( Token.TOKEN.COMMA, "," ));
	        m_Scanner.NextToken ();
	       break;
	 // ":name" becomes a VAR token. Resolve has no VAR case, so host variables are copied
	 // unchanged into the rebuilt text.
	 case tokCOLON:
	        m_Scanner.NextToken ();
	        String t_strVariable = m_Scanner.Variable ();
           t_strVariable = ":" + t_strVariable;
           m_Tokens.Append ( new Token ( Token.TOKEN.VAR, t_strVariable ));
           break;
         case tokLETTER:
         case tokPERCENT:
         case tokDOLLAR:
         case tokUSCORE:
         case tokPOUND:
            // Identifiers default to ID unless the keyword table maps their upper-case text to
            // another type.
            t_eToken = Token.TOKEN.ID;
	    // The upper-case form is read right after Identifier. It is the key for the keyword lookup
	    // and the text that later UpperEquals checks compare against.
	    String t_strID = m_Scanner.Identifier(); //Identifier
	    String t_strIDUpper = m_Scanner.EndUpperLexeme();
	    if ( s_KeywordTable.containsKey(t_strIDUpper) )
	    {
		t_eToken = s_KeywordTable.get(t_strIDUpper);
		// For NOT-typed keywords the Scanner may extend the lexeme into a longer predicate; the
		// stored upper-case text stays the single word.
		if ( t_eToken == Token.TOKEN.NOT )
		{
			t_strID=m_Scanner.checkForNotPredicates();
		}
		}
		m_Tokens.Append ( new Token ( t_eToken, t_strID, t_strIDUpper ));
	    break;

         // Produces "<", "<=" or "<>" as one OP token by advancing once more before closing the
         // lexeme.
         case tokLESS:
	    m_Scanner.BeginLexeme (); // <= or <>
	    if ( m_Scanner.PeekNextToken() == ParseToken.tokEQUAL ||
		     m_Scanner.PeekNextToken() == ParseToken.tokGREAT )
	    {
		m_Scanner.NextToken ();
	    }
	    m_Scanner.NextToken ();
	    m_Tokens.Append ( new Token ( Token.TOKEN.OP, m_Scanner.EndLexeme() ) );
	    break;
         // Each of '!', '>' and '*' becomes an OP, taking a following '=' into the same token. A
         // lone '*' is therefore an OP as well, which matters for the OP case in Resolve.
         case tokEXCLA: // !=
	 case tokGREAT: // >=
	 case tokASTER: // *=
	    m_Scanner.BeginLexeme ();
	    if ( m_Scanner.PeekNextToken() == ParseToken.tokEQUAL )
	    {
		m_Scanner.NextToken ();
	    }
	    m_Scanner.NextToken ();
	    m_Tokens.Append ( new Token ( Token.TOKEN.OP, m_Scanner.EndLexeme() ));
	    break;
         // Produces "=" or "=*".
         case tokEQUAL:
	    m_Scanner.BeginLexeme (); // = or =*
	    if ( m_Scanner.PeekNextToken() == ParseToken.tokASTER )
	    {
		m_Scanner.NextToken ();
	    }
	    m_Scanner.NextToken ();
	    m_Tokens.Append ( new Token ( Token.TOKEN.OP, m_Scanner.EndLexeme() ));
	    break;
	 // Only "||" is an operator; a single '|' is UNKNOWN.
	 case tokVBAR:
	    m_Scanner.BeginLexeme ();
	    t_eToken = Token.TOKEN.OP;
	    if ( m_Scanner.PeekNextToken() == ParseToken.tokVBAR )
	    {  
			/*
			*  Concatenation operator is ||
			*/
		    m_Scanner.Skip ( 2 );
	    }
	    else
	    {
			m_Scanner.NextToken ();
			t_eToken = Token.TOKEN.UNKNOWN;
	    }
	    m_Tokens.Append ( new Token ( t_eToken, m_Scanner.EndLexeme(), 
									 m_Scanner.EndUpperLexeme() ));
	    break;
	 // '{' may open an escape. The checkpoint is taken before whitespace is skipped, so a restore
	 // puts back both the whitespace and the keyword for normal scanning.
	 case tokLBRACE:
	     m_Scanner.NextToken();	
             CheckPoint t_CP = m_Scanner.CreateCheckPoint();
	     m_Scanner.SkipWhitespace();
             // For d, ds, t and ts, two tokens are appended: UNKNOWN "{" and a DTS token holding
             // the keyword. Any other keyword leaves only the "{" and is scanned again as ordinary
             // text. A closing '}' falls to the default case.
             String t_strKeyword = m_Scanner.Keyword();
             switch ( t_strKeyword )
             {
                 case "d":
                 case "ds":
                 case "t":
                 case "ts":
                     m_Tokens.Append ( new Token ( Token.TOKEN.UNKNOWN, "{" ));
     				 m_Tokens.Append ( new Token ( Token.TOKEN.DTS, t_strKeyword ));
                     break;
                 default:
                     m_Scanner.RestoreCheckPoint ( t_CP );
                     m_Tokens.Append ( new Token ( Token.TOKEN.UNKNOWN, "{" ));
            }
            break;

	// Any other character becomes a one-character UNKNOWN token.
	default:
      	    m_Scanner.BeginLexeme ();
	        m_Scanner.NextToken ();
	        m_Tokens.Append ( new Token ( Token.TOKEN.UNKNOWN, 
							m_Scanner.EndLexeme(), m_Scanner.EndUpperLexeme() ));
	    break;
	 }
     }
   }

   /*
    * Converts the token list into the statement text sent to the server.
    * Literals are replaced by parameter markers (:%qpar(n)) and added to
    * the parameter list; the parameter information list is filled in.
    *
    * Inputs:   p_strInput	- original input string, returned if the statement is passed through unchanged.
    */

    private PreParseResult Resolve (String p_strInput, ArrayList<CacheParameter> p_Parameters)
        throws Exception
    {
         // Starts as UNKNOWN, and each branch below may overwrite it before returning.
         PreParseResult pOut = new PreParseResult();
        int t_nOrdinal;
        StringBuilder t_SB = new StringBuilder ();
        String t_str = null;

        pOut.eStmtType = UNKNOWN;
        boolean t_bBoundParameters = false;

        // Created once and reused, so builder contents from a previous statement are cleared here.
        if ( ParamInfoGet() == null )
        {
             ParamInfoSet(new CacheListBuilder(100, null));
        }
        else
        {
            ParamInfoGet().clearList();
        }

        ITokenEnumerator t_Enum = m_Tokens.GetEnumerator();

        // Decides the bound or unbound mode described at PreParse for every case below.
        t_bBoundParameters = p_Parameters.size () > 0;

        /*  Return the input string in its original form if
         *  it cannot be interpreted by preparsing
         */
        if ( m_Tokens.Count() < 2)   //there are at least 2 tokens in any statement

        {
            // With fewer than two tokens, the input text is returned unchanged. mustReturn still
            // writes the parameter count.
            t_SB.append ( p_strInput );
            return(mustReturn(pOut, t_SB, p_Parameters, t_Enum));
         }
		else
		{
                    // Only the first token is examined to classify the statement.
                    t_Enum.MoveNext ();
                    t_str = t_Enum.Current().UpperLexeme;
                    /*
                        * Process statements which can be identified
                           * by their initial keyword
                           */
                    if (s_ParsedStatements.containsKey(t_str))
                    {
                        // SELECT, INSERT, UPDATE and DELETE set the on-server flag, which skips
                        // Exec and Call and leads to the general literal-replacement pass.
                        pOut.eStmtType = s_ParsedStatements.get ( t_str );
                        CacheOnServerSet(true);
                    }
                    /*
                     * DDL and USE statements are passed through
                     */
		    else if ( s_StatementTable.containsKey ( t_str ) )
		    {
                   // DDL and USE return immediately without any literal replacement.
                   pOut.eStmtType = s_StatementTable.get ( t_str );
                /*
                 * Rebuild the statement from the tokens only if bracket
				 * substitution and delimited identifiers are turned on.
				 */
                        if ( false == m_bBracketSubstitution || false == m_bDelimitedIdentifiers )
				{
                    // The caller's exact text is sent, including comments and spacing.
                    t_SB.append(p_strInput);
                    return(mustReturn(pOut, t_SB, p_Parameters, t_Enum));
		   }
		   else
		   {
			  /*
			   * Delimited identifiers are enabled
			   * and the brackets were handled in
			   * tokenization
			   */
			  t_Enum.Reset ();
			  // Every lexeme is followed by one space, including the last, so "ALTER TABLE [t]
			  // ..." comes back space-separated with the bracketed names as the Scanner rewrote
			  // them.
			  while ( t_Enum.MoveNext() == true )
			  {
                        t_SB.append( t_Enum.Current().Lexeme);
                        t_SB.append( " ");
			  }
                        return(mustReturn(pOut, t_SB, p_Parameters, t_Enum));
		   }
		    }
                        else if ( s_TransactionStatements.containsKey(t_str ) )
		    {
			  /*
			   * Transaction statements are executed on the server
			   */
			  CacheOnServerSet(true);
		    }
		   else if ( t_str.startsWith("(") && t_Enum.MoveNext() == true)
		   {	
			// A statement opening with '(' is typed SELECT only when the token after the
			// parenthesis is SELECT. The on-server flag is set either way.
			t_str = t_Enum.Current().UpperLexeme;
			if ( "SELECT".equals(t_str) )
			  pOut.eStmtType = s_ParsedStatements.get ( t_str );
			// The enumerator steps back so the later passes see the token after '(' again.
			t_Enum.MovePrevious();
			CacheOnServerSet (true);	
		   }
		   // Any statement whose first word is SET is rebuilt from tokens and returned here, so
		   // none of its literals become parameters.
		   if ( m_Tokens.First().GetValue().UpperEquals("SET") )
		   {
			  /*
			   * Check for the case "SET TRANSACTION ISOLATION LEVEL"
			   */
			  ITokenEnumerator t_NewEnum = m_Tokens.GetEnumerator ();
			  if ( t_NewEnum.MoveNext() == true )
			  {
				 if ( t_NewEnum.Current().UpperEquals("TRANSACTION") )
				 {
					CacheOnServerSet ( true );
				 }
			  }
			  /*
			   * SET OPTION
			   */
			  if ( 5 == m_Tokens.Count() )
			  {
				// Only the five-token form "SET OPTION name = value" is typed. For example, "SET
				// OPTION BLOB_SUPPORT = 1" gives STREAMS_ON and "= 0" gives STREAMS_OFF, while
				// SYNCHRONOUS_COMMIT gives SYNC_COMMIT for 1 and ASYNC_COMMIT for 0. Other values
				// leave the type unchanged.
				t_NewEnum.Reset ();
				/*
				 * Look for "SET OPTION name = value"
				 */
				if ( t_NewEnum.MoveNext() && t_NewEnum.MoveNext() && t_NewEnum.Current().UpperEquals("OPTION") )
				{
				    if ( t_NewEnum.MoveNext() && t_NewEnum.Current().UpperEquals("BLOB_SUPPORT")) 
				    {
					    if ( t_NewEnum.MoveNext() && t_NewEnum.Current().UpperEquals("=" ))
					    {
						   if ( t_NewEnum.MoveNext() && t_NewEnum.Current().UpperEquals("1"))
						   {
							  pOut.eStmtType = STREAMS_ON;
						   }
					else if ( t_NewEnum.Current().UpperEquals("0"))
					{
						pOut.eStmtType = STREAMS_OFF;
					}
					    }
				}
				    else if ( t_NewEnum.Current().UpperEquals("SYNCHRONOUS_COMMIT") )
					{
				    		if ( t_NewEnum.MoveNext() && t_NewEnum.Current().UpperEquals("=" ))
					    {
						   if ( t_NewEnum.MoveNext() && t_NewEnum.Current().UpperEquals("1"))
						   {
							  pOut.eStmtType = SYNC_COMMIT;
						   }
						   else if ( t_NewEnum.Current().UpperEquals("0"))
						   {
							  pOut.eStmtType = ASYNC_COMMIT;
						   }
					}
				}
			 }
			  }
			  // The rebuilt SET text puts one space after each token: "SET OPTION BLOB_SUPPORT=1"
			  // comes back as "SET OPTION BLOB_SUPPORT = 1 ".
			  t_Enum.Reset(); //Put the enumerator back to the start,
			  while ( t_Enum.MoveNext() == true )
			  {
                        t_SB.append( t_Enum.Current().Lexeme);
                        t_SB.append( " ");
			  }
                        return(mustReturn(pOut, t_SB, p_Parameters, t_Enum));
		}
		/*
		    * Process statements which cannot be identified by
		    * their first keyword
		    */
		else if ( false == CacheOnServerGet() &&
			    true == Exec ( t_SB, p_Parameters) )
		{
                    // On success, Exec has written only the procedure name into t_SB, and that
                    // name becomes the statement text; its parameters are in the list.
                    CacheOnServerSet(true);
                    pOut.eStmtType = m_eStmtType;
                    return(mustReturn(pOut, t_SB, p_Parameters, t_Enum));
		}  
        else
        {
                    // Call counts defaulted arguments from zero.
                    m_nUndefinedCount = 0;
                    // As with Exec, on success t_SB holds only the procedure name, and control
                    // goes straight to the final mustReturn.
                    if ( false == CacheOnServerGet() &&
		     true == Call ( t_SB, p_Parameters ) )
		    {
                        CacheOnServerSet(true);
                        pOut.eStmtType = m_eStmtType;
		    }
		    else
		    {
    			    /*
            		       * Determine whether one or more tokens
                    	   * requires variables
                           */
                        t_SB.setLength(0);
                        // Depth of open parentheses. The ORDER BY and JSON cases use it to tell
                        // whether they sit inside a subquery or argument list.
                        int t_nOpenParen = 0;
                        t_nOrdinal = 0;
                        // Tracks ROUND's precision argument: 1 after ROUND in a SELECT, 2 after
                        // its first comma. t_nRoundNested counts parentheses opened while tracking
                        // is active.
                        int t_nRound =0;
                        int t_nRoundNested =0 ;

                        // Call may have partly filled t_SB and moved enumerators, so the text is
                        // cleared and the walk restarts from the first token.
                        t_Enum.Reset();
                        boolean t_bQuitLoop = false;
		    
     		   	boolean bFirstElement = true;

                Token orderbyToken = null;

		   	    // Each token type decides whether its literal becomes a parameter. Several cases
		   	    // move t_Enum forward themselves, or replace it with an advanced clone, so the
		   	    // tokens they skip are never seen by this switch and stay literal.
		   	    while ( false == t_bQuitLoop && t_Enum.MoveNext() == true )
            {
      		    // A leading '{' is only rejected here, after Exec and Call have had their chance;
      		    // "{call ...}" is handled by Call.
      		    Token t_Token = t_Enum.Current();
                // a statement may not begin with an escape sequence '{'
                if (bFirstElement) {
                    bFirstElement = false;
                    if (t_Token.UpperEquals("{")) {
                        throw new SQLException("'{' encountered at the beginning of the statement", "37000", 37000);
                    }
                }
                switch ( t_Token.TokenTypeGet() )
                {
				// Unbound mode adds a placeholder entry; bound mode only advances the ordinal so
				// later insertions line up with the caller's entries.
				case QUESTION_MARK:
                        t_nOrdinal ++;
	        	    if ( false == t_bBoundParameters )
    			    {
                        p_Parameters.add ( new CacheParameter ( "?" , 0, '?'));
                    }	
    			    break;
                case ATSIGN:
						hasNamedParameters =true;
						t_nOrdinal ++;
						// When bound, the name is matched against the caller's entries and moved
						// to this ordinal; an unmatched name is appended.
						if ( false == t_bBoundParameters || p_Parameters.size() == 0 ) 
						{
                        		p_Parameters.add ( new CacheParameter ( t_Token.Lexeme, 0));
						}
						else
						{
							if (false == matchUpParam(p_Parameters, t_Token.Lexeme, t_nOrdinal-1) )
                            {
                                p_Parameters.add(new CacheParameter(t_Token.Lexeme, 0));
                            }
						}
						break;
				case HEX:
						t_nOrdinal ++;
                            // The hex value is appended as bytes even in bound mode, and the token
                            // becomes a marker. m_replaced stays false, so mustReturn flags it
                            // like a plain '?'.
                            p_Parameters.add ( new CacheParameter ( 
									 HexStringToByteArray ( t_Token.Lexeme ), CacheParameter.REPLACED_LITERAL, 
									 -2,
                                     '?') );
                            t_Token.TokenTypeSet ( Token.TOKEN.QUESTION_MARK );
			        break;
                case ID:
				   // A top-level ORDER BY is passed over here, and its constants are kept by the
				   // orderbyToken chain in the CONSTANT case. Inside parentheses, everything up to
				   // the first ')' is skipped and the depth is lowered, so a subquery's ORDER BY
				   // constants stay literal.
				   if (t_Token.UpperEquals("ORDER")) {

						/*
						 * Process ORDER BY clause
						 */
						ITokenEnumerator t_NewEnum = t_Enum.Clone();
						if (true == t_NewEnum.MoveNext()) {
							Token t_NewToken = t_NewEnum.Current();
							if (t_NewToken.UpperEquals("BY")) {
								if (t_nOpenParen == 0) 
								{
									continue;
								}
								else
								{
									/*
									 * ORDER BY is in a subquery,
									 * skip to the closing parenthesis
									 */
									do {
										if (true == t_Enum.MoveNext() == false) {
											break ;
										}
										else {
											if (t_Enum.Current().TokenTypeGet() == Token.TOKEN.CLOSE_PAREN) {
												t_nOpenParen--;
												break;
											}
										}
									} while(true);
								}
							}
						} 
					}
					// Identifiers containing JSON_ or _JSON skip all tokens until the depth
					// returns to its value at the call, so literals inside the argument list stay
					// literal. If no '(' follows, exactly one token is skipped.
					if ( true == t_Token.UpperContains("JSON_") || true == t_Token.UpperContains("_JSON"))
					{
						int startParen = t_nOpenParen;
						do {
							if (true == t_Enum.MoveNext() == false) {
	                            break ;
							}
							else
							{
								if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.OPEN_PAREN)
								{
									t_nOpenParen ++;
								}
								if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.CLOSE_PAREN)
								{
									t_nOpenParen --;
								}
							}
						} while(t_nOpenParen != startParen);							
					}
					// Example: for "SELECT ROUND(x, 2) FROM t", ROUND sets tracking to 1, '('
					// makes the nesting count 1, the comma raises tracking to 2, and the CONSTANT
					// case then sees 2 with nesting 1, keeps "2" literal and resets tracking to 0.
					if ( t_Token.UpperEquals("ROUND")) 
					{
							// Tracking starts only when the statement is a SELECT and no ROUND call
							// is already being tracked.
							if  ( ( pOut.eStmtType == SELECT ) && t_nRound == 0) {
								t_nRound=1;
							}
					}
					// The first CONSTANT in DATEPART's first argument is retyped ID so it stays
					// literal. The scan stops at that constant, a comma or ')', and that token is
					// consumed. The '(' is consumed without changing the depth count.
					if ( t_Token.UpperEquals("DATEPART")  && true == t_Enum.MoveNext ())
					{
				    if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.OPEN_PAREN )
				    {
						for (; t_Enum.MoveNext(); )
						{
							if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.CONSTANT )
							{
								t_Enum.Current().TokenTypeSet(Token.TOKEN.ID);
								break;
							}
							else if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.COMMA || t_Enum.Current().TokenTypeGet() == Token.TOKEN.CLOSE_PAREN)
							{
						    break;
							}
						}
						continue;
					}
					else
					{
				    	// Without a following '(', the enumerator steps back so the peeked token
				    	// goes through the switch normally.
				    	t_Enum.MovePrevious();
					}
				}
				break;
                // String functions such as %SQLUPPER: constants in the first argument become
                // parameters, while the first constant after the first top-level comma (and
                // constants nested deeper in that argument) is retyped ID and kept. For example,
                // %SQLUPPER('abc', 10) parameterizes 'abc' and keeps 10.
                case STRFUNCTION:
					int parenLevel = 0;
					for ( ; t_Enum.MoveNext (); ) 
					{
					        /* parenLevel tells us whether there's an internal parens group */
						if (parenLevel == 1 && t_Enum.Current().TokenTypeGet() == Token.TOKEN.COMMA)
						{
							// Runs only at top level inside the call. It stops on the first
							// retyped constant at that level, or when a nested group closes back
							// to level 1.
							for ( ; t_Enum.MoveNext (); ) 
							{
								if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.CONSTANT )
								{
									t_Enum.Current().TokenTypeSet(Token.TOKEN.ID);
									if ( parenLevel == 1 )
									{
										break;
									}
								}
								else if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.OPEN_PAREN )
								{
									parenLevel ++;
								}
								else if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.CLOSE_PAREN )
								{
									parenLevel --;
									if ( parenLevel == 1 )
									{
										break;
									}
								}
							}
					    }
					    else if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.OPEN_PAREN )
				    {
						parenLevel ++;
					}
					else if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.CLOSE_PAREN )
					{
						if ( parenLevel == 1 )
						{
				           break;
				        }
				        parenLevel --;
					}
					    else if ( t_Enum.Current().TokenTypeGet() == Token.TOKEN.CONSTANT )
					{
						t_Token = t_Enum.Current();
						t_nOrdinal = DynamicVariable ( t_bBoundParameters, t_Token, t_nOrdinal, p_Parameters);
					}
					// Without a '(' right after the function name, the level stays 0 and exactly
					// one following token is examined.
					if (parenLevel == 0)
					{
						break;
					}
					}
                           break;
                case DATATYPE:
                    /*
                     * Skip a parenthesized length or precision
                     * following a data type, e.g. CHAR (65)
                     */

					ITokenEnumerator t_NewEnum = t_Enum.Clone ();
					// Skips a length or precision list after a data type, so "CHAR(65)" or
					// "DECIMAL(10,2)" keeps its numbers. Those parentheses are not counted in the
					// depth.
					if ( t_NewEnum.MoveNext () == true ) 
					{
						Token t_NewToken = t_NewEnum.Current();
						if ( Token.TOKEN.OPEN_PAREN == t_NewToken.TokenTypeGet() ) {
                             while ( true == t_NewEnum.MoveNext() ) {
								t_NewToken = t_NewEnum.Current(); 
                                if  ( t_NewToken.TokenTypeGet() == Token.TOKEN.CLOSE_PAREN ) {
                                    break ;
                                }
							}
							t_Enum = t_NewEnum;
						}
					}
				    break;

				// Besides counting depth, this recognizes a constant wrapped in doubled
				// parentheses, such as "((5))". All four parentheses are consumed with a net depth
				// change of zero, and the constant stays literal.
				case OPEN_PAREN:
                    t_nOpenParen ++;
                    t_NewEnum = t_Enum.Clone ();
                    if (t_nRound > 0) { t_nRoundNested++; }
                    if ( t_NewEnum.MoveNext () == true ) 
                    {
						Token t_NewToken = t_NewEnum.Current();
                        if ( Token.TOKEN.OPEN_PAREN == t_NewToken.TokenTypeGet() ) 
							{
                        boolean bSearchingDoubleParen = true ;
                            while ( bSearchingDoubleParen ) {
                                t_nOpenParen ++;
                                if (true == t_NewEnum.MoveNext () ) 
								{
									t_NewToken = t_NewEnum.Current();
                                    // A brace escape wrapped the same way, such as "(({d
                                    // '...'}))", is skipped up to its '}' and then must be
                                    // followed by the two closing parentheses.
                                    boolean bCurlyBrace = (0==t_NewToken.Lexeme.compareTo("{") );
                                    if ( ( Token.TOKEN.CONSTANT == t_NewToken.TokenTypeGet() || bCurlyBrace ) && 
                                            true == t_NewEnum.MoveNext () ) {
								t_NewToken = t_NewEnum.Current();
                                        if (bCurlyBrace) 
                                        {
                                            do {
                                                if (0==t_NewToken.Lexeme.compareTo("}") ) {
                                                    break;
                                                }
                                                else
                                                {
                                                    if (true == t_NewEnum.MoveNext() ) 
												{
													t_NewToken = t_NewEnum.Current();
                                                }
                                                else
                                                {
                                                        bCurlyBrace=false;
                                                        break;
                                }
                                            }
                                            } while (true);
                                            bCurlyBrace=false;
                                            if ( true == t_NewEnum.MoveNext () ) 
											{
												t_NewToken = t_NewEnum.Current();
									}
                                            else
									{
                                                break;
                                }
                                        }
                                        if  ( Token.TOKEN.CLOSE_PAREN == t_NewToken.TokenTypeGet() ) {
                                            t_nOpenParen--;
                                            if ( true == t_NewEnum.MoveNext () )
                                            {
                                        	    t_NewToken = t_NewEnum.Current();
                                                if ( Token.TOKEN.CLOSE_PAREN == t_NewToken.TokenTypeGet() ) {
                                                    t_nOpenParen --;
                                                    t_Enum = t_NewEnum;
									bSearchingDoubleParen = false;
                                                    if (t_nRound > 0) { t_nRoundNested--; }
									break;
                                                }
                                            }
						}
                    }
                }
                                // When the pattern does not match, the clone searches ahead for
                                // the next '(' and the check repeats from there; the search ends
                                // when none is left. t_Enum itself advances only on a full match.
                                boolean bFound = false;
                                do {
                                    if ( true == t_NewEnum.MoveNext() ) 
                                {
                                            t_NewToken = t_NewEnum.Current();
                                        if ( Token.TOKEN.OPEN_PAREN == t_NewToken.TokenTypeGet() ) {
                                            bFound = true;
                                            break;
						}
                                    }
                                    else
						{
                                           break;
						}
                                } while (true);
                                if (!bFound) {
                                    bSearchingDoubleParen = false ;
                                }
                    }
                }
                    }
                    break;

				// Tokens that cases above skipped over are not counted, so the depth reflects only
				// parentheses this switch actually sees.
				case CLOSE_PAREN:
                    if (t_nRound > 0) { t_nRoundNested--; }
					t_nOpenParen --;
				    break;
				    
                // An operator followed by "(" CONSTANT ")", as in "x = (5)", moves t_Enum onto the
                // ')' so the constant and its parentheses are kept literal.
                case OP:
                    t_NewEnum = t_Enum.Clone ();
                    if ( t_NewEnum.MoveNext () == true ) 
                    {
						Token t_NewToken = t_NewEnum.Current();
						if ( Token.TOKEN.OPEN_PAREN == t_NewToken.TokenTypeGet() && 
							 true == t_NewEnum.MoveNext () && t_NewEnum.Current().TokenTypeGet() == Token.TOKEN.CONSTANT && 
							 true == t_NewEnum.MoveNext () && t_NewEnum.Current().TokenTypeGet() == Token.TOKEN.CLOSE_PAREN ) {
							/* Include open and close parens */
							t_Enum = t_NewEnum;
						}
                    }
				    break;
				case CONSTANT:
  				    // Second argument of a tracked ROUND at its own nesting level: kept literal,
  				    // and tracking ends.
  				    if (t_nRound == 2 && t_nRoundNested == 1) {
					t_nRound =0;
					continue;
				      } 
                    else 
                    {
				    
				      // ORDER BY chain: a constant right after ORDER BY, or after a comma whose
				      // preceding token is the last chained constant, becomes the new chain end
				      // and stays literal. For "ORDER BY 1, 2" both stay literal; in "ORDER BY 1,
				      // x, 2" the chain breaks at x, so 2 becomes a parameter. Each branch that
				      // does not continue steps the clone back onto this constant.
				      t_NewEnum = t_Enum.Clone();
                      if ( t_NewEnum.MovePrevious () == true) 
                      {
                        if ( 0 ==  t_NewEnum.Current().Lexeme.compareToIgnoreCase("BY")) 
						{
                            if ( t_NewEnum.MovePrevious () == true ) {
                                if ( 0 == t_NewEnum.Current().Lexeme.compareToIgnoreCase("ORDER")) {//Found ORDER BY
                                    orderbyToken = t_Token;
                                    continue;
                                }
                                else {
                                    t_NewEnum.MoveNext();
                                }
                            }
                        }
                        else {
                            if (Token.TOKEN.COMMA ==t_NewEnum.Current().TokenTypeGet()) {
                                if ( t_NewEnum.MovePrevious () == true ) {
                                    if (orderbyToken == t_NewEnum.Current()) {
                                        orderbyToken= t_Token;
                                        continue;
                                    }
                                    else {
                                        t_NewEnum.MoveNext();
                                    }
                                }

                            }
                        }
                        t_NewEnum.MoveNext();
                    }
                      // A constant alone in parentheses stays literal when the token before the
                      // '(' is a DATATYPE or appears in s_replaceparm, as in "WHERE (1)". A single
                      // token beginning with '-' between '(' and the constant is stepped over. The
                      // extra MoveNext consumes the ')'.
                      if ((true == t_NewEnum.MoveNext() )&&(t_NewEnum.Current().TokenTypeGet() == Token.TOKEN.CLOSE_PAREN))
                      {
                    	                        	  
                    	      t_NewEnum.MovePrevious();
                    	      if ((t_NewEnum.MovePrevious())&&(t_NewEnum.Current().Lexeme.charAt(0)=='-'))
                    	      {
                    	            t_NewEnum.MovePrevious();
                    	      }
                    	      if ((t_Enum.Current() != null)&&(t_NewEnum.Current().TokenTypeGet() == Token.TOKEN.OPEN_PAREN))
                    	      {
                    	        t_NewEnum.MovePrevious();
                                if ((t_Enum.Current() != null)&&((t_NewEnum.Current().TokenTypeGet() == Token.TOKEN.DATATYPE)||(s_replaceparm.indexOf(t_NewEnum.Current().UpperLexeme)>0)))
                                {
                                    // Cast function ie cast(1 as bigint) should not make a bind
                                    // parameter out of a constant
                                    t_Enum.MoveNext();   // handle case such as cast((1) as varchar(1))
                                    continue;
                                }
                    	      }
                      }
                    	                                                     	  	
                      // The format recorded here is read by mustReturn for this marker, in token
                      // order.
                      if (t_Enum.Current()!=null)  // record the format of the constant
                      {
                          char[] c = t_Enum.Current().Lexeme.toCharArray();
                          if ((c[0]=='\'')||(c[0]=='"'))
                          {
                              // check if end to end
                              char aEnd = c[c.length-1];
                              // The last character must match the first quote, otherwise the
                              // statement is rejected.
                              if (aEnd!=c[0]) // the end quote must match the beginning quote
                              {
                                  throw new SQLException("unmatched quote in "+t_Enum.Current().Lexeme);
                              }
                              // string format by length: <32, <128, <512, longer
                              if (t_Enum.Current().Lexeme.length()<32)
                                  t_Enum.Current().m_format = Token.CAST_CHAR32;
                                  else if (t_Enum.Current().Lexeme.length()<128)
                                      t_Enum.Current().m_format = Token.CAST_CHAR128;
                                  else if (t_Enum.Current().Lexeme.length()<512)
                                      t_Enum.Current().m_format = Token.CAST_CHAR512;
                                  else
                                      t_Enum.Current().m_format = Token.CAST_CHAR;
                          } else
                          {
                              // Any '.', 'e' or 'E' makes it CAST_NUM: "10" is CAST_INT, while
                              // "1.5" and "1e3" are CAST_NUM. Quoted text is bucketed by lexeme
                              // length including quotes, so "'abc'" (5 characters) is CAST_CHAR32.
                              boolean isInt = true;
                              for (int ii=0; ii<t_Enum.Current().Lexeme.length();ii++)
                              {
                                  if ((c[ii]=='.')||(c[ii]=='e')||(c[ii]=='E'))
                                  {
                                      isInt = false;
                                      break;
                                  }
                              }
                              if (isInt)
                                   t_Enum.Current().m_format = Token.CAST_INT;
                              else
                                  t_Enum.Current().m_format = Token.CAST_NUM;
                          }
                      }
	    }
   		// Every constant not kept literal by a continue above becomes a parameter here.
   		t_nOrdinal = DynamicVariable ( t_bBoundParameters, t_Token, t_nOrdinal, p_Parameters);
				break;
				case NULL:
				  t_NewEnum = t_Enum.Clone ();

					// NULL becomes a parameter only after another token of some other kind, as in
					// "SET x = NULL". It stays literal after IS, NOT, THEN, ELSE, a comma or '(',
					// so "x IS NULL" and "VALUES (NULL, NULL)" are unchanged, and a NULL that is
					// the first token also stays.
					if ( true == t_NewEnum.MovePrevious () )
					{
				    Token t_PreviousToken = t_NewEnum.Current ();
			
				    /*
				     * Parameterize the NULL unless it follows one of these
				     * tokens, and let the server determine its sql type
				     */
					if ( t_PreviousToken.TokenTypeGet() != Token.TOKEN.NOT && 
                         t_PreviousToken.TokenTypeGet() != Token.TOKEN.IS &&        // "IS NULL"
                         t_PreviousToken.TokenTypeGet() != Token.TOKEN.THEN &&
                         t_PreviousToken.TokenTypeGet() != Token.TOKEN.COMMA &&
                         t_PreviousToken.TokenTypeGet() != Token.TOKEN.OPEN_PAREN &&
                         t_PreviousToken.TokenTypeGet() != Token.TOKEN.ELSE )
					{
						t_nOrdinal = Null ( t_bBoundParameters, t_Token, t_nOrdinal,p_Parameters);
					}				
				    }
		    break;
		case COMMA:
			if ( ( t_nRoundNested == 1 )&&(t_nRound ==1))
			{
				t_nRound++;
                    	        
                  }  
                     // Any comma while tracking is 1 moves ROUND tracking to its second argument.
                     if ( t_nRound ==1)
		    {
		    	t_nRound ++;
		    	   
		    }
                     

                    break;
                default:
                    break;
                }
            }
                /* rebuild the statement, replacing parameters with :%qpar(n) */

                t_Enum.Reset();
                // Markers are numbered from 1 in token order, matching the per-marker entries that
                // mustReturn writes in the same order.
                int t_nParamIndex=1;
                int t_count=0;
                boolean bExecute = false;
			
            while (t_Enum.MoveNext ())
            {
				t_count ++;
			    Token t_Token = t_Enum.Current();
			    
                // "EXECUTE SELECT ...", "EXECUTE UPDATE ..." and "EXECUTE INSERT ..." drop the
                // EXECUTE prefix: when EXECUTE is the first token and the second is one of these
                // words, the text is cleared before the second token is written and the type is
                // set.
                if ( t_Token.UpperEquals("EXECUTE") )
                {
                    bExecute = true;
                }
                if (2==t_count &&  bExecute)
                {
                    if (t_Token.UpperEquals("SELECT"))
                    {
                        pOut.eStmtType = SELECT;
                        t_SB.setLength(0);
                    }
                    else if (t_Token.UpperEquals("UPDATE"))
                    {
                        pOut.eStmtType = UPDATE;
                        t_SB.setLength(0);
                    }
                    else if (t_Token.UpperEquals("INSERT"))
                    {
                        pOut.eStmtType = INSERT;
                        t_SB.setLength(0);
                    }
                }
                // Example: "SELECT * FROM t WHERE a = 5 AND b = ?" with no row id becomes "SELECT
                // * FROM t WHERE a = :%qpar(1) AND b = :%qpar(2)". A space follows every token
                // except the last.
                if (( Token.TOKEN.QUESTION_MARK == t_Token.TokenTypeGet() ) ||
				( Token.TOKEN.ATSIGN == t_Token.TokenTypeGet() ))
                {
                    t_SB.append( String.format(":%%qpar(%d)",t_nParamIndex++));
					if (t_count < t_Enum.Count())
						t_SB.append(' ');
                }
                else  {
                        // Block-comment tokens write no text, but the separating space is still
                        // written.
                        if (!t_Token.Lexeme.startsWith("/*")) // comment
                        {
				    	    t_SB.append( t_Token.Lexeme );
                        }
						if (t_count< t_Enum.Count())
							t_SB.append(' ');
	        		   // With row ids on, "SELECT a" becomes "SELECT %ID ,a".
	        		   if (t_Token.UpperEquals("SELECT"))
            				appendRowId(t_SB);
			// The token after ORDER is written here directly, so the "%IDADDED " text lands right
			// after "ORDER BY ".
			if (t_Token.UpperEquals("ORDER"))
			{	// append next token
				t_Enum.MoveNext ();
				t_SB.append(t_Enum.Current().Lexeme);
						if (t_count< t_Enum.Count())
							t_SB.append(' ');
				if (t_Enum.Current().UpperEquals("BY"))	  
					appendIdAdded(t_SB);
			}
				   
                }
            }
	    }
        }
        }

	    // Reached by the general pass and by a successful Call.
	    return(mustReturn(pOut, t_SB, p_Parameters, t_Enum));
      }


  /**
   * The first two characters are skipped and the rest is read as pairs of hex digits; an odd total
   * length throws. For a six-character lexeme ending in "1F2A", the array has (6-2)>>1 = 2 bytes:
   * 0x1F and 0x2A.
   */
  static byte[] HexStringToByteArray ( String hex ) throws Exception
   {
       if(hex.length()%2 == 1)
           throw new Exception("The binary key cannot have an odd number of digits");

       byte[] arr = new byte[((hex.length() - 2) >> 1)];

       int i=0;

       for(int j = 1; j < (hex.length() >> 1); ++j)
       {
           // j starts at 1 so that the character pair at index 0-1 is skipped; the pair at 2j,
           // 2j+1 fills byte j-1.
           arr[i] = (byte)((GetHexVal(hex.charAt(j << 1)) << 4) + (GetHexVal(hex.charAt((j << 1) + 1))));
           ++i;
       }
       return arr;
   }

   /**
    * Subtracts 48 below code 58, 55 below 97 and 87 otherwise: '7' gives 7, 'B' (66) gives 11 and
    * 'b' (98) gives 11.
    */
   static int GetHexVal (char hex ) 
    {
	int val = hex;
        return val - (val < 58 ? 48 : (val < 97 ? 55 : 87));
    }

	/*
		Replaces a NULL literal with a parameter marker
	*/

	int Null (boolean p_bBoundParameters, Token p_Token, int p_nOrdinal, 
						ArrayList<CacheParameter> p_Parameters)
    {
        // The ordinal is 1-based, so the insertion index in bound mode is p_nOrdinal - 1.
        p_nOrdinal ++;
        CacheParameter     t_Parameter = new CacheParameter ( CacheParameter.DEFAULT_PARAMETER );
        if ( true == p_bBoundParameters )
        {
            p_Parameters.add(p_nOrdinal - 1, t_Parameter);
	    }
	    else
	    {
            p_Parameters.add(t_Parameter);
	    }
		// Rewriting the token makes the rebuild emit a marker, and m_replaced makes mustReturn
		// flag it as a replaced literal.
		p_Token.Lexeme  = "?";
		p_Token.TokenTypeSet(Token.TOKEN.QUESTION_MARK);
		p_Token.m_replaced = true;
		return p_nOrdinal;
    }

    /**
     * Common exit. It writes the number of parameters not added by Exec, then, for each marker
     * token in order, a flag (99 when m_replaced is set, otherwise 63) and the token's m_format,
     * stopping after as many markers as there are list entries. For "a = 5 AND b = ?" it writes 2,
     * then 99 with CAST_INT, then 63 with the '?' token's format. When every entry came from Exec,
     * only the count 0 is written.
     */
    private PreParseResult mustReturn(PreParseResult pOut, StringBuilder sb, ArrayList<CacheParameter> params, ITokenEnumerator t_Enum) throws SQLException {
        m_ParamInfo.set(params.size() - m_ExecParamCount);
        if (params.size() - m_ExecParamCount > 0) {
            // for each parameter marker: 99 if a literal was replaced, 63 otherwise, followed by its format
            t_Enum.Reset();
            int nParamIndex = 1;

            while ( t_Enum.MoveNext() == true )
            {
                if (( Token.TOKEN.QUESTION_MARK == t_Enum.Current().TokenTypeGet() ) ||
                    ( Token.TOKEN.ATSIGN == t_Enum.Current().TokenTypeGet() ))
                {
                    if (t_Enum.Current().m_replaced)
                        m_ParamInfo.set(99);
                    else
                        m_ParamInfo.set(63);
                    m_ParamInfo.set(t_Enum.Current().m_format);
                    if (nParamIndex++ == params.size()) break;
                }
            }
        }
        // The text is taken from the builder last, after all paths have finished writing it.
        pOut.sResult=sb.toString();
        return(pOut);
    }

     /*
        	     Handles CALL / EXEC / EXECUTE statements, with an optional
        		 return parameter (? = call ...).
        */

    boolean Call (StringBuilder p_SB, ArrayList<CacheParameter> p_Parameters )
        throws Exception
    {
        // Accepts "[{] [? =|@r =] [CALL|EXEC|EXECUTE] name [args]". Arguments become list entries,
        // and p_SB ends up holding only the dotted procedure name. Returns false as soon as the
        // shape does not fit.
        boolean t_bRet = false;

        m_eStmtType = UNKNOWN;

        // Clears anything written earlier, because Resolve passes the same builder it uses later.
        p_SB.setLength(0);

        ITokenEnumerator t_Enum = m_Tokens.GetEnumerator ();
        t_Enum.MoveNext ();
        Token t_Token = t_Enum.Current();
        // The opening brace of escape syntax is skipped so the rest is checked as a plain call.
        if (t_Token.Lexeme.charAt(0) =='{')
        {
            t_Enum.MoveNext ();
            t_Token = t_Enum.Current();
        }
        CacheParameter returnParam=null;
        // test for question mark, then eat next
        if (t_Token.TokenTypeGet() == Token.TOKEN.QUESTION_MARK )
        {
            // "? = ..." needs an '=' and at least one more token; otherwise the statement is not a
            // call.
            returnParam = new CacheParameter("?", CacheParameter.RETURN_VALUE ,'?');
            if (!t_Enum.MoveNext() || t_Enum.Current().Lexeme.charAt(0) != '=' || !t_Enum.MoveNext() )
            {
                return t_bRet;
            }
        }
        else if ( t_Token.TokenTypeGet() != Token.TOKEN.ATSIGN && !t_Enum.Current().UpperEquals("CALL") && !t_Enum.Current().UpperEquals("EXEC") && !t_Enum.Current().UpperEquals("EXECUTE"))
            return false;
        // "@r = ..." needs the same '=' and one more token, and records a named return parameter.
        if ( t_Token.TokenTypeGet() == Token.TOKEN.ATSIGN ) // return parameter, eat 2 next
        {
            hasNamedParameters = true;
            returnParam = new CacheParameter(t_Token.Lexeme, CacheParameter.RETURN_VALUE);
            if (!t_Enum.MoveNext() || t_Enum.Current().Lexeme.charAt(0) != '=' || !t_Enum.MoveNext() )
            {
                return t_bRet;
            }
        }
        // The CALL, EXEC or EXECUTE keyword is optional after a return value; without one, the
        // current token is taken as the procedure name, unless it is a string function.
        if (( t_Enum.Current().UpperEquals("CALL") ) ||
		    ( t_Enum.Current().UpperEquals("EXEC") ) || ( t_Enum.Current().UpperEquals("EXECUTE") ))
   {
		    if ( false == t_Enum.MoveNext () )
		    {
		        return t_bRet;
		    }
		}
        else if (Token.TOKEN.STRFUNCTION == t_Enum.Current().TokenTypeGet() )
        {
            return t_bRet;
	    }

                // A name token followed by nothing makes the call fail, so "CALL p" alone goes on
                // to the general pass.
                p_SB.append(t_Enum.Current().Lexeme);
                t_Token = t_Enum.Current();
                /*
                 * Do not handle SELECT statements, allow them
                 * to be processed by the fault handler
                 */
                if ( t_Token.UpperEquals("SELECT") || t_Token.UpperEquals("UPDATE") || t_Token.UpperEquals("INSERT") )
                {
                    p_SB.setLength(0);
                    return t_bRet;
                }
                if ( false == t_Enum.MoveNext () )
                {
                    return t_bRet;
                }
                else {
                    t_Token = t_Enum.Current();
                    /*
                 * Do not handle SELECT statements, allow them
                 * to be processed by the fault handler
                 */
                    if ( t_Token.UpperEquals("SELECT") || t_Token.UpperEquals("UPDATE") || t_Token.UpperEquals("INSERT") )
                    {
                        p_SB.setLength(0);
                        return t_bRet;
                    }
                }
	    /*
	    * Handle procedure name >> [owner].[name]
	    */
      boolean t_bQuitLoop= false;
      // When the name arrives as separate tokens around '.', they are joined: "CALL s.p(?)" builds
      // "s.p". Only ID tokens after a dot are written.
      while (t_Token.Lexeme.charAt(0) =='.')
      {
          p_SB.append('.');
          if ( false == t_Enum.MoveNext () )
          {
              t_bQuitLoop = true;
              break;
          }
          t_Token = t_Enum.Current();
          if (t_Token.TokenTypeGet() != Token.TOKEN.ID) continue;
          p_SB.append(t_Token.Lexeme);
          if ( false == t_Enum.MoveNext () )
          {
              t_bQuitLoop = true;
              break;
          }
          t_Token = t_Enum.Current();
      }
	        /*
	         * Process all parameter information
	         */
		boolean t_bBoundParameters = false;
        int t_nOrdinal=0;

		t_bBoundParameters = p_Parameters.size () > 0;
        // The return value takes ordinal 1 and list index 0. In bound mode it is inserted at index
        // 0 unless the name matches an existing entry, or entry 0 is already a return value.
        if (returnParam != null) // validate parameter value
        {
            t_nOrdinal++;
            if (false == t_bBoundParameters)
            {
                p_Parameters.add(0,returnParam);
            }
            else if ( false == matchUpParam ( p_Parameters, returnParam.GetName(), t_nOrdinal-1) )
            {
                if(p_Parameters.get(0).GetMode() != CacheParameter.RETURN_VALUE)
                    p_Parameters.add(0, returnParam);
            }
         }

        CacheParameter    t_Parameter;
        ITokenEnumerator t_NewEnum;

     if ( false == t_bQuitLoop )
     {
     // Remembers the previous token's type so that empty argument positions can be detected.
     Token.TOKEN t_eLastToken = Token.TOKEN.UNKNOWN;
     do
     {
	 t_Token = t_Enum.Current();

	 switch ( t_Token.TokenTypeGet() )
	 {
	 // The loop starts at the token after the name, so the name itself is never turned into a
	 // parameter.
	 case QUESTION_MARK:
         t_eLastToken = Token.TOKEN.QUESTION_MARK;
         t_nOrdinal ++;
	     if ( false == t_bBoundParameters )
    	    {
                p_Parameters.add ( new CacheParameter ( "?",0,'?') );
    	    }
    	    break;
         case ATSIGN:
			hasNamedParameters = true;
         	t_eLastToken = Token.TOKEN.ATSIGN;
    		t_nOrdinal ++;
			if ( false == t_bBoundParameters || p_Parameters.size() ==0 ) 
			{
        		p_Parameters.add ( new CacheParameter ( t_Token.Lexeme, 0));
			}
			else
			if ( false == matchUpParam ( p_Parameters, t_Token.Lexeme, t_nOrdinal-1) )
			{
                p_Parameters.add(new CacheParameter(t_Token.Lexeme, 0));
			}
			break;
			case HEX:
			   t_nOrdinal ++;
                t_eLastToken = Token.TOKEN.QUESTION_MARK;
        		   p_Parameters.add ( new CacheParameter ( 
					HexStringToByteArray ( t_Token.Lexeme ), CacheParameter.REPLACED_LITERAL, 
						-2,
                        '?') );
			   t_Token.TokenTypeSet ( Token.TOKEN.QUESTION_MARK );
			   break;

	 // Both identifiers and constants in the argument list become parameters, so "CALL p(abc)"
	 // adds the value "abc".
	 case ID:
	 case CONSTANT:
       // trap <param> = <params>
             t_NewEnum = t_Enum.Clone();
	     if ( t_NewEnum.MovePrevious () == true )
	     {
			   Token t_PreviousToken = t_NewEnum.Current();
			   // When an operator precedes the value, DynamicVariable receives a new CONSTANT
			   // token built from the operator token's text, and the current token is only retyped
			   // as a marker.
			   if ( t_PreviousToken.TokenTypeGet() == Token.TOKEN.OP )
			   {
				  /*
				   * Prior token is an operator, which our 
				   * SP handling cannot handle, convert the
				   * parameter into a constant.
				   */
                  t_nOrdinal = DynamicVariable ( t_bBoundParameters, new Token(
						   Token.TOKEN.CONSTANT, t_PreviousToken.Lexeme, 
						    t_PreviousToken.UpperLexeme), 
                               t_nOrdinal, p_Parameters);
                  t_Token.TokenTypeSet(Token.TOKEN.QUESTION_MARK);
				  t_eLastToken = Token.TOKEN.QUESTION_MARK;
				  break; // once added as parameter we are done
			   }
		}
                t_nOrdinal = DynamicVariable ( t_bBoundParameters, t_Token, t_nOrdinal, 
						p_Parameters);
				  t_eLastToken = Token.TOKEN.QUESTION_MARK;
				  break;
	 // A comma or ')' right after '(' or another comma adds a defaulted entry: "CALL p(?, , ?)"
	 // yields three entries, and "CALL p()" yields one defaulted entry.
	 case CLOSE_PAREN:
                case COMMA:
				/*
				 * Two commas in a row, or a comma or close
				 * parenthesis right after an open parenthesis,
				 * indicate a defaulted parameter
				 */
				if ( ( Token.TOKEN.COMMA == t_eLastToken ) ||
					 ( Token.TOKEN.OPEN_PAREN == t_eLastToken ) )
                                {
                    t_Parameter = new CacheParameter ( CacheParameter.DEFAULT_PARAMETER, 'd');
                    t_nOrdinal ++;
                    m_nUndefinedCount ++;
					if ( t_bBoundParameters )
                        p_Parameters.add(t_nOrdinal - 1, t_Parameter);
					else
                        p_Parameters.add(t_Parameter);
				}
			/*
	         * Reset the last token seen
	  	         */
        		t_eLastToken = t_Token.TokenTypeGet();
        		break;

        // NULL arguments always become parameters here, unlike in the general pass.
        case NULL:
			   /*
				*  Calls can have NULLs as parameter values
				*/
				t_nOrdinal = Null ( t_bBoundParameters, t_Token, t_nOrdinal,p_Parameters);
				break;
		 default:
            t_eLastToken = t_Token.TokenTypeGet();
			break;
	 } /*switch*/
     } while ( true == t_Enum.MoveNext() );
     }

        // The type is CALLWITHRESULT only when a '?' or '@' return value was parsed.
        m_eStmtType = returnParam == null ? CALL : CALLWITHRESULT;
        t_bRet = true;
     return t_bRet;
    }

    /**
     * Looks for a caller-supplied entry whose name equals paramName, ignoring case, either
     * directly or with '@' put in front of the entry's name. Only runs when named parameters have
     * been seen and paramName starts with '@'. Returns whether a match was found.
     */
    boolean matchUpParam(ArrayList<CacheParameter> param, String paramName, int numParam)
	{
		CacheParameter cp, cporig;
		boolean match=false;
		if ( hasNamedParameters && paramName !=null && !paramName.isEmpty() && paramName.charAt(0) == '@')
		{
			for(int i=0;i<param.size();i++)
			{
				if (( param.get(i).GetName().toUpperCase().equals(paramName.toUpperCase())) || 
								("@" + param.get(i).GetName().toUpperCase()).equals(paramName.toUpperCase()) )
				{
					match=true;
					// A match at another index moves to numParam. If that bound value was already
					// matched, a copy is inserted instead, named with numParam appended and set to
					// input mode, and it is recorded in the original's matchedParameterList.
					if ( false == (i == numParam ))
					{
						cp = param.get(i);
						cporig = cp;
						// An entry not yet matched is moved. With [@a, @b, @c] and @a matched for
						// position 2, removal gives [@b, @c] and insertion gives [@b, @c, @a].
						if ( false == cporig.m_parsermatched )
							param.remove(i);
						else
                        {
							cp = cporig.Clone();
							cp.SetName(cporig.GetName()+Integer.toString(numParam));
                            cp.SetMode(0); //input
							if (cporig.matchedParameterList == null)
                            {
								cporig.matchedParameterList = new ArrayList<CacheParameter>(5);
							}
							cporig.matchedParameterList.add(cp);
						}
                        cp.m_parsermatched = true;
						param.add(numParam,cp);
					}
					else
                    	param.get(i).m_parsermatched = true;
					break;
				}
			}
		}
		return match;
	}

     /*
    	 *  The EXEC statement, because of the optional return parameter,
    	 *  requires a large amount of parsing logic.
    */
    boolean Exec (StringBuilder p_SB, ArrayList<CacheParameter> p_Parameters)
    {
        // Handles "EXEC|EXECUTE [@r ...] name args", writing only the dotted name into p_SB and
        // appending one entry per argument. The final check returns false when no Exec entries
        // were counted, so "EXEC p ?" falls through to Call; "EXEC p" with nothing after the name
        // returns true early.
        boolean t_bRet = false;

	    m_eStmtType = UNKNOWN;

		ITokenEnumerator t_Enum = m_Tokens.GetEnumerator();
		  t_Enum.MoveNext ();
		
		/*
		 *  EXEC or EXECUTE [@ret_param = ] ...
		 */
		  Token t_Token = t_Enum.Current();
		  // A do-while(false) block, so each break below jumps to the final count check.
		  do
		  {
	       if ( false == t_Token.UpperEquals("EXEC") && false == t_Token.UpperEquals("EXECUTE") ) 
		   break ;

	       /*
	        * We've got an EXEC statement, but
	        * do not handle SELECT statements, allow them
                 * to be processed by the fault handler
		*/
           m_eStmtType = CALL;
           t_Enum.MoveNext ();
	       t_Token = t_Enum.Current();
	       // EXEC followed by SELECT, UPDATE or INSERT is left to the general pass.
	       if ( t_Token.UpperEquals("SELECT") || t_Token.UpperEquals("UPDATE") || t_Token.UpperEquals("INSERT") )
	       {
	    	     break ;
		  }

		   t_bRet = true;
		  //
		  // Process possible procedure return parameter
		  //
		   boolean t_bHasReturnParam = false;
		   // After a token starting with '@', the code expects '=' as the second token after it,
		   // and takes the token following the '=' as the procedure name.
		   if ( '@' == t_Token.Lexeme.charAt(0) )
			{
                t_bHasReturnParam = true;
				if ( false == t_Enum.MoveNext () )
				    break ;

				if ( false == t_Enum.MoveNext() )
				  break ;
				t_Token = t_Enum.Current();
				if ( !"=".equals(t_Token.Lexeme) )
					break;
						
				if ( false == t_Enum.MoveNext() )
					break;
				    t_Token = t_Enum.Current();
   				    		
			}
			p_SB.append(t_Token.Lexeme);
			// Nothing after the name: the statement is a call with no arguments.
			if ( false == t_Enum.MoveNext() ) {
			    return true;
            }
			t_Token = t_Enum.Current();
			/*
			 * Handle procedure name
			 */
  		    boolean t_bQuitLoop= false;
			// Dotted names are joined the same way as in Call.
			while (t_Token.Lexeme.charAt(0) =='.')
			{
				p_SB.append('.');
				if ( false == t_Enum.MoveNext () )
				{
				    t_bQuitLoop = true;
				    break;
				}
				t_Token = t_Enum.Current();
			    if (t_Token.TokenTypeGet() != Token.TOKEN.ID) continue;
                p_SB.append(t_Token.Lexeme);
				 if ( false == t_Enum.MoveNext () )
				 {
				     t_bQuitLoop = true;
    				break;
    			  }
  				 t_Token = t_Enum.Current();
			 }
			if ( true == t_bQuitLoop)
			{
			    break;
			}
			/*
	         * Process all parameter information
	         */
    		int t_nOrdinal = 0;

                    CacheParameter t_Parameter;
                    CacheParameter t_ReturnParam;
		  // Each pass of the loop handles one argument, with commas between arguments consumed at
		  // the top.
		  do
		  {
    	      t_Token = t_Enum.Current();

			  if (Token.TOKEN.COMMA == t_Token.TokenTypeGet() )
                    {
				  if ( false == t_Enum.MoveNext() )
				  {
					/*
 					 * Trailing comma within parameter list
					 */
				        break;
				  }
     		 	     t_Token = t_Enum.Current();
			  }
			  // The loop stops at a token whose text equals "WITH RECOMPILE".
			  if ( t_Token.UpperEquals("WITH RECOMPILE") )
			  {
			      break;
			  }
              String t_strParameterName = "";
			  // For "@a = 5", the token two places on is 5, not '=', so an input entry named "a"
			  // is added with ExecParameter.QUESTION_MARK, and the continue moves past the value.
			  if ( t_Token.Lexeme.charAt(0) == '@')
			  {
				  /*
				   * Check for a named parameter
				   */
				   if ( true == t_Enum.MoveNext() )
                    {
					t_strParameterName = t_Enum.Current().Lexeme;
				  boolean bMoveNext = t_Enum.MoveNext();
				  if ( !bMoveNext || !"=".equals(t_Enum.Current().Lexeme) )
					{
					   if ( ! bMoveNext ) 
					      t_bQuitLoop=true;

                            t_Parameter =  new CacheParameter ( 0 );
							t_Parameter.SetName ( t_Token.Lexeme.substring(1) );
                            t_Parameter.m_ExecuteParam = true;
                            t_Parameter.m_ExecConstantType = ExecParameter.QUESTION_MARK;
                            m_ExecParamCount++;
                            p_Parameters.add(t_Parameter);
						   continue;
					    }
				   else
					{
						t_Enum.MoveNext ();
					}
                    }
				   t_Token = t_Enum.Current();
				  t_Enum.MoveNext ();
			   }
			   
                // Markers, parentheses and UNKNOWN tokens add nothing here, so a positional '?' is
                // not counted by Exec.
                switch ( t_Token.TokenTypeGet() )
                {
					case QUESTION_MARK:
					case OPEN_PAREN:
					case CLOSE_PAREN:
					case UNKNOWN:
						break;
					case CONSTANT:
					default:
						if ( (t_Token != null) && (Token.TOKEN.OPEN_PAREN != t_Token.TokenTypeGet()) )
						{
						    // A separate minus is joined to the next token: in "EXEC p -5", the
						    // tokens "-" and "5" become one CONSTANT "-5".
						    if (t_Token.Lexeme.charAt(0) =='-')
						    {
						        if ( false == t_Enum.MoveNext () )
                              {
						            t_bQuitLoop = true;
						            break;
						        }
                                t_Token = t_Enum.Current();
                                Token t_NewToken = new Token ( Token.TOKEN.CONSTANT, "-"+ t_Token.Lexeme, "-" + t_Token.UpperLexeme );
						        t_nOrdinal = DynamicVariable ( false, t_NewToken, t_nOrdinal, p_Parameters);
						    } else
						        t_nOrdinal = DynamicVariable ( false, t_Token, t_nOrdinal, p_Parameters);
						}
                        // The entry DynamicVariable just appended is named with t_strParameterName
                        // (empty for positional values) and counted as an Exec entry.
                        t_Parameter = p_Parameters.get(p_Parameters.size() -1);
                        t_Parameter.SetName ( t_strParameterName );
			    t_Parameter.m_ExecuteParam = true;
	 			m_ExecParamCount++;
				break;
		    }
	      } while ( t_Enum.MoveNext() );

		if ( true != t_bQuitLoop )
		{
		      /*
	         *	Check for a return parameter
		     */
		    if ( true == t_bHasReturnParam )
			{
                // The return-value entry goes to index 0, ahead of the arguments.
                m_eStmtType = CALLWITHRESULT;
                t_ReturnParam = new CacheParameter ( 0 );
				t_ReturnParam.m_ExecuteParam = true;
				m_ExecParamCount++;
                p_Parameters.add(0,t_ReturnParam);
			}
		    else 
				m_eStmtType = CALL;

		      t_bRet = true;
		}
		}while(false);
    	  // A parse that added no Exec entries reports failure, so the caller tries Call next.
    	  if (0==m_ExecParamCount) return false; 
    	  return t_bRet;
    }

	/**
	 * Turns a literal token into a list entry whose value is normalized text. The token is then
	 * rewritten as a replaced '?' marker, and the updated ordinal is returned.
	 */
	int DynamicVariable ( boolean p_bBoundParameters, Token p_Token, int p_nOrdinal, 
						ArrayList<CacheParameter> p_Parameters)
	{
	 p_nOrdinal ++;

	 String t_strItem = p_Token.Lexeme;
	 char t_c = t_strItem.charAt(0);
     // Works on a copy of the lexeme; the token's own text is replaced only at the end.
     StringBuilder t_strBld = new StringBuilder(p_Token.Lexeme);
	 switch ( t_c )
	 {
	 case '\'':
     case '"':
        /*
         * Lop the quote characters off of the
         * ends of the constant, then collapse doubled quotes
         */
        t_strBld.delete(0,1);
        if ( t_strBld.length() > 0 ) {
            int ii = t_strBld.length()-1;
            t_strBld.delete(ii, ii+1);
        }
		// The quote character that opened the literal is the one collapsed: "'it''s'" gives
		// "it's".
		for(int t_i=0; t_i < t_strBld.length()-1; t_i++ )
		{
		   if ((t_strBld.charAt(t_i) == t_c) && (t_strBld.charAt(t_i+1) == t_c))
		   {
              t_strBld.delete(t_i, t_i+1);
		   }
		}
							t_strItem = t_strBld.toString();
        break;
  	default:
                    // Exponent forms are normalized through Double: "1E3" becomes "1000.0". Text
                    // that does not parse is kept as it was.
                    if ( (p_Token.Lexeme.indexOf('e') != -1) || (p_Token.Lexeme.indexOf('E') != -1) )
                    {
                    try {
				double t_double = Double.parseDouble(p_Token.Lexeme.toLowerCase());
		    t_strItem = Double.toString(t_double);
                    }
                    catch (Exception ex)
                    {

                    }
                    }
                    else
                    {   // strip the sign, leading zeros and, for decimals, trailing zeros
                        // Drops a leading '+', keeps a leading '-', removes leading zeros and, for
                        // decimals, trailing zeros and a trailing dot. For example, "+007" becomes
                        // "7", "-0.50" becomes "-.5", and "0.0" and "-0" become "0" because
                        // nothing is left after the sign position.
                        int p=0;
                        if ( t_strBld.charAt(p) == '+' )
                            t_strBld.delete(0,1);
                        if ( t_strBld.charAt(p) == '-' ) p++;
                        while ((p < t_strBld.length()) && ( t_strBld.charAt(p) == '0' ) )
                        {
                            t_strBld.delete(p,p+1);
                        }
                        if ( p_Token.Lexeme.indexOf ( '.' ) != -1 )
                           {
                               for (; (t_strBld.charAt(t_strBld.length()-1) == '0'); )
                                   t_strBld.delete(t_strBld.length()-1,t_strBld.length());
                               // drop a trailing decimal point
                               if ( t_strBld.charAt(t_strBld.length()-1) == '.' )
                                   t_strBld.delete(t_strBld.length()-1,t_strBld.length());
                           }
                        if (p >= t_strBld.length())
                            t_strItem = "0";
                        else
                            t_strItem = t_strBld.toString();
                    }
    
    }
     
		// Bound mode inserts at the ordinal position so replaced literals fall between the
		// caller's entries. With caller list [X], "a = 5 AND b = ?" gives [5, X].
		if (true == p_bBoundParameters )
        {
            p_Parameters.add(p_nOrdinal - 1, new CacheParameter(t_strItem, 63));
	    }
	    else
	    {
            p_Parameters.add(new CacheParameter(t_strItem, 63));
		}
		// The rebuild loop writes a :%qpar marker for this token, and mustReturn flags it as
		// replaced.
		p_Token.Lexeme  = "?";
		p_Token.TokenTypeSet(Token.TOKEN.QUESTION_MARK);
		p_Token.m_replaced = true;
		return p_nOrdinal;
	}

	/**
	 * Writes "%ID ," right after the SELECT keyword and its space when row ids are on.
	 */
	private void appendRowId ( StringBuilder sb)
	{
		if ( m_addRowID != 0 )
		{
             sb.append( "%ID ,");
		}
	}

	/**
	 * Writes "%IDADDED " after "ORDER BY " only when row-id mode is exactly 2.
	 */
	private void appendIdAdded ( StringBuilder sb)
	{
		if ( m_addRowID == 2 )
		{
            sb.append( "%IDADDED ");
		}
	}
}
