package com.selberix.jdbc.preparser;

/**
* The scanner class provides lexical analysis capabilities for the preparser.
* In addition to the standard lexical analysis functions, the scanner also
* keeps an upper case copy of the source, which simplifies case insensitive
* command parsing.
*/
class Scanner
{
	  String m_strSource;      // Source string to parse
	  String m_strUpperSource; // Upper case copy of source string
	  /**
	   * Equals m_nSourceLen once the source is exhausted, and never goes beyond it.
	   */
	  int    m_nIndex;         // Next unconsumed character in source string
	  int    m_nSourceLen;     // Length of the source string
	  int    m_nLexemeBegin;   // Beginning of the current word
	  /**
	   * The kind chosen by the last String or ParseBrackets call, CONSTANT or ID.
	   */
	  Token.TOKEN m_tempToken;
	  /**
	   * Set by Number and Hex. False means the literal was malformed.
	   */
	  boolean m_boolReturn;
	  
	  private ParseToken m_CurrentToken = null;
	  
	  ParseToken CurrentTokenGet()
	  {
	    return m_CurrentToken;
	  }

	  private void CurrentTokenSet(ParseToken token)
	  {
	    m_CurrentToken = token;
	  }
	  
	  /**
	   * Returns the char 0 at or past the end instead of throwing.
	   */
	  char CurrentChar()
	  {
	    if (m_nIndex >= m_nSourceLen) return 0;
	    return m_strSource.charAt(m_nIndex);
	  }

	/**
	* A Convenience constructor which initializes the scanner with an empty
	* source.
	*/
	Scanner()
	{
	  // With an empty source the current token is tokEOS right away.
	  Initialize("");
	 
	}

	
	// Constructs an instance of a Scanner initialized and ready for use
	// with the given source.

	Scanner(String p_strSource)
	{
	  Initialize(p_strSource);
	  
	}

	
	// Creates a CheckPoint object containing the current state of
	// the scanner.

	CheckPoint CreateCheckPoint()
	{
	  // RestoreCheckPoint steps back one from m_nIndex and calls NextToken, so the current token
	  // is recomputed for the same index.
	  return new CheckPoint(m_nIndex,m_nLexemeBegin);
	}

	// Restores the state of a previously captured scanner checkpoint.

	void RestoreCheckPoint(CheckPoint p_CP)
	{
	  // Since the checkpoint was generated mid-scan and the responsibility of
	  // automatically getting the next character is on NextToken();

	  // to properly restore the checkpoint it is necessary to reverse the
	  // index increment performed by NextToken.

	  m_nIndex = p_CP.m_nIndex - 1;

	  // Make sure to restore the current lexeme beginning as well.

	  m_nLexemeBegin = p_CP.m_nLexemeBegin;

	  // Get the next token in normal scanner sequence.

	  NextToken();
	}

	
	// Lexeme gathering routines.

	// Sets the beginning of a new lexeme in the stream.

	void BeginLexeme()
	{
	 m_nLexemeBegin = m_nIndex; 
	}

	// Finishes the current lexeme .
	// @return A lexeme substring from the source string

	String EndLexeme()
	{
	  // The end index is at most m_nSourceLen because NextToken never moves past it. A lexeme
	  // start beyond m_nIndex gives an empty string.
	  int t_nLexemeLen = m_nIndex - m_nLexemeBegin;
	  if (t_nLexemeLen < 0) 
		  return "";

	  return m_strSource.substring(m_nLexemeBegin, m_nLexemeBegin + t_nLexemeLen);
	}

	// Finishes the current upper case lexeme .
	// @return An upper lexeme substring from the source string

	String EndUpperLexeme()
	{
	  int t_nLexemeLen = m_nIndex - m_nLexemeBegin;
	  if (t_nLexemeLen < 0) 
		return "";

	  // Positions come from m_strSource; the upper copy has the same length.
	  return m_strUpperSource.substring(m_nLexemeBegin, m_nLexemeBegin + t_nLexemeLen);
	}

	// Token Navigation Routines

	// Advances the scanner to the next token in the source. Maintains the
	// CurrentTokenPosition state

	ParseToken NextToken()
	{
	  // At the end, m_nIndex stays at m_nSourceLen and the token stays tokEOS, so repeated calls
	  // change nothing. For "ab", the third call sets index 2 and tokEOS.
	  if (m_nIndex != m_nSourceLen)
	  {
	    m_nIndex++;
	    if (m_nIndex >= m_nSourceLen) CurrentTokenSet(ParseToken.tokEOS);
	    else CurrentTokenSet(Classify(m_strSource.charAt(m_nIndex)));
	  }

	  return CurrentTokenGet();
	}

	// Returns the next token in the source relative to the current position. The
	// current position does not move forward.

	ParseToken PeekNextToken()
	{
	  // Positions past the end peek as tokEOS.
	  return PeekAhead(1);
	}

	// Returns the token two positions ahead of the current position. The
	// current position does not move forward.

	ParseToken PeekNextNextToken()
	{
	  return PeekAhead(2);
	}

	// Returns the next character in the source relative to the current position. The
	// current position does not move forward.

	char PeekNextChar()
	{
	  return PeekAheadChar(1);
	}

	// Returns the character two positions ahead of the current position. The
	// current position does not move forward.

	char PeekNextNextChar()
	{
	  return PeekAheadChar(2);
	}

	// Move the scanner to the next new-line character.

	void SkipToEndOfLine()
	{
	  // Stops on the newline token itself without consuming it, or at tokEOS when no newline
	  // follows.
	  while (!IsNewLine(CurrentTokenGet()))
	  {
	    NextToken();
	    if (CurrentTokenGet() == ParseToken.tokEOS) break;
	  }
	  return;
	}

	// Returns true if the given token signifies a newline

	boolean IsNewLine(ParseToken p_eToken)
	{
	  switch (p_eToken)
	  {
	    case tokNEWLN:
	    case tokCRLF:
	    case tokRETURN:
	            return true;
	    default:
	            return false;
	  }
	}

	// Returns true if the given token signifies a whitespace character

	boolean IsWhitespace(ParseToken p_eToken)
	{
	  // Form feed and other control characters classify as tokUNKN, and chars 128 and above as
	  // tokLETTER, so neither counts as whitespace here.
	  switch (p_eToken)
	  {
	    case tokNEWLN:
	    case tokCRLF:
	    case tokRETURN:
	    case tokTAB:
	    case tokSPACE:
	          return true;

	    default:  return false;
	  }
	}

	// Advance the Scanner state to the next non-whitespace token

	void SkipWhitespace()
	{
	  // If the current token is already tokEOS, the loop ends without moving.
	  while (IsWhitespace(CurrentTokenGet()))
	  {
	    NextToken();
	    if (CurrentTokenGet() == ParseToken.tokEOS) 
	    	break;
	  }
	}

	// Convenience method for arbitrary token advancement..

	void Skip(int t_nTokens)
	{
	  for (int t_i = 0; t_i < t_nTokens; t_i++) 
		  NextToken();
	}

	// Lexeme Retrieval Routines

	// Return the next group of contiguous letters from the source. Zero-length
	// keywords are not expected.

	String Keyword()
	{
	  // Returns an empty string without advancing when the current token is not a letter.
	  BeginLexeme();
	  while (CurrentTokenGet() == ParseToken.tokLETTER) NextToken();
	  return EndLexeme();
	}

	// Skip over the block-style comment, positioning past the closing delimiter.
	// @return  True if a block comment was properly closed, false otherwise

	boolean Comment()
	{
	  boolean t_bRet = false;

	  // An unclosed comment runs to tokEOS and returns false, leaving the scanner at the end.
	  while (CurrentTokenGet() != ParseToken.tokEOS)
	  {
	    if ((ParseToken.tokASTER == CurrentTokenGet()) && (ParseToken.tokSLASH == PeekNextToken()))
	    {
	      // Moves past both the * and the /.
	      Skip(2); // Skip closing tokens.
	      t_bRet = true;
	      break;
	    }
	    NextToken();
	  }

	  return t_bRet;
	}

	// Return number literal from the source. A valid candidate for
	// number must be a digit or a +, -,.
	// m_boolReturn is set to false if an exponent has no digits.

	String Number()
	{
	  // For "1.5E+3" the lexeme is "1.5E+3". For "7e" it is "7e" with m_boolReturn false. A
	  // leading sign is kept in the lexeme.
	  m_boolReturn = true;
	  BeginLexeme();
	  // Potential Prefix

	  if ((ParseToken.tokMINUS == CurrentTokenGet()) || (ParseToken.tokPLUS == CurrentTokenGet())) NextToken();

	  // Integer part
	  while (ParseToken.tokDIGIT == CurrentTokenGet()) NextToken();

	  // Potential fraction
	  if (ParseToken.tokDOT == CurrentTokenGet())
	  {
	    NextToken();
	    while (ParseToken.tokDIGIT == CurrentTokenGet()) NextToken();
	  }

	  // Scientific notation

	  if (ParseToken.tokLETTER == CurrentTokenGet() && ('E' == CurrentChar() ||
	                                                'e' == CurrentChar()))
	  {
	    // The letter test alone would accept any letter, so the char check narrows it to E or e.
	    // When no exponent digits follow, the E and any sign stay in the lexeme.
	    NextToken();
	    // Exponential qualifier
	    if (ParseToken.tokPLUS == CurrentTokenGet() || ParseToken.tokMINUS == CurrentTokenGet()) NextToken();

	    // Exponent number

	    if (ParseToken.tokDIGIT != CurrentTokenGet())
	    {
	      // Set the error flag to indicate failure

	      m_boolReturn = false;
	    }
	    else while (ParseToken.tokDIGIT == CurrentTokenGet()) NextToken();

	  }

	  return EndLexeme();
	}

	String Hex()
	{
	  m_boolReturn = true;
	  char c;
	  if (CurrentChar() == '0')
	  {
		  c = PeekAheadChar(1);
		  if (c == 'X' || c == 'x')
		  {
			  // The lexeme starts at the 0. Every digit and letter after the x is taken, not just
			  // hex digits, so "0x1G)" gives "0x1G".
			  BeginLexeme();
			  do
			  {
				  NextToken();
			  } while (CurrentTokenGet() == ParseToken.tokDIGIT || CurrentTokenGet() == ParseToken.tokLETTER);
			  return EndLexeme();
		  }
	  }
	  m_boolReturn = false;
	  return EndLexeme();
	  
	}

	// Return String Literal from the source.
	// @param p_bDelimitedIdentifiers  whether double-quoted strings are identifiers

	String String(boolean p_bDelimitedIdentifiers)
	{
	  // Check for potential implied-identifier scenarios.

	  m_tempToken = null;

	  // The current token, ' or ", opens the string and is also the only closing delimiter. For
	  // 'it''s' the lexeme is the whole text including both quotes.
	  BeginLexeme();
	  ParseToken t_eToken = CurrentTokenGet();
	  NextToken();
	  // An unterminated string takes everything up to the end of the source.
	  while (ParseToken.tokEOS != CurrentTokenGet())
	  {
	    if (t_eToken == CurrentTokenGet())
	    {
	      if (t_eToken == PeekNextToken())
	      {
	        // A doubled delimiter stands for one literal delimiter and does not close the string.
	        Skip(2); // Skip over the token pair
	        continue;
	      }

	      NextToken(); // Advance past current closing delimiter
	      break;       // Break out of the loop
	    }
	    NextToken();
	  }
	  String t_strRet = EndLexeme();
	  
	  // An empty pair of either quote kind is always a constant. Any other string not opened by '
	  // is an ID only when p_bDelimitedIdentifiers is set.
	  if ("\"\"".equals(t_strRet) || "''".equals(t_strRet))
                    m_tempToken = Token.TOKEN.CONSTANT;
	  else if (!t_strRet.startsWith("\'") && (false != p_bDelimitedIdentifiers))
	  	   m_tempToken = Token.TOKEN.ID;
	  else m_tempToken = Token.TOKEN.CONSTANT;
	  return t_strRet;
	}

	

	// Parse the bracketed Identifier, positioning beyond the closing bracket.

	// return The identifier enclosed in double quotes

	String ParseBrackets(boolean p_bDelimitedIdentifiers)
	{
	  m_tempToken = null;

	  // Steps past the [ before the lexeme starts, so the brackets are dropped and the text is
	  // rewrapped in double quotes. [My Col] gives "My Col".
	  NextToken();

	  BeginLexeme();
	  // Without a ] the lexeme runs to the end of the source.
	  while (ParseToken.tokEOS != CurrentTokenGet() &&
	         ParseToken.tokRBRACK != CurrentTokenGet())
	  {
	    // Advance

	    NextToken();
	  }

	  String t_strRet = "\"" + EndLexeme() + "\"";

	  // Advance past the closing bracket

	  NextToken();

	  m_tempToken = Token.TOKEN.ID;

	  return t_strRet;
	}

	// Parse a host variable in the scanner's source from the current position.
	// Host variables must start with a letter, and may only contain
	// letters, digits, and underscores.

	String Variable()
	{
	  // Returns an empty string without advancing when the current token is not a letter.
	  BeginLexeme();
	  if (ParseToken.tokLETTER == CurrentTokenGet())
	  {
	    do
	    {
	     NextToken();
	    } while (CurrentTokenGet() == ParseToken.tokDIGIT ||
	             CurrentTokenGet() == ParseToken.tokLETTER ||
	             CurrentTokenGet() == ParseToken.tokUSCORE);
	  }
	  return EndLexeme();
	}

	// Parse SQL reserved words or identifiers.
	String Identifier()
	{
	  // The first char may be a letter, %, $, # or _. Later chars may be letters, digits, _, &, $,
	  // # or @, but not %. Otherwise nothing is consumed and the result is empty.
	  BeginLexeme();
	  ParseToken t_eToken = CurrentTokenGet();
	  if (ParseToken.tokLETTER == t_eToken || ParseToken.tokPERCENT == t_eToken ||
	      ParseToken.tokDOLLAR == t_eToken || ParseToken.tokPOUND == t_eToken ||
	      ParseToken.tokUSCORE == t_eToken)
	  {
	    // Position one beyond the first character and keep going
	    // until the current token is no longer a valid identifier
	    boolean t_bQuitLoop = false;
	    do
	    {
	      // At the end NextToken returns tokEOS, which falls to default and ends the loop.
	      switch (NextToken())
	      {
	        case tokLETTER:
	        case tokDIGIT:
	        case tokUSCORE:
	        case tokAMPER:
	        case tokDOLLAR:
	        case tokPOUND:
	        case tokATSIGN:
	        		break;
	        default:
	        		t_bQuitLoop = true;
	             break;
	      }
	    } while (false == t_bQuitLoop);
	  }
	  return EndLexeme();
	}


	// Raised when a new stream is assigned to be parsed. Causes the scanner
	// state to be put back in sync with the new source.

	private void Initialize(String p_strSource)
	{
	  m_strSource = p_strSource;
	  // Char by char, so the copy keeps the source's length whatever the default locale.
	  char[] t_Upper = p_strSource.toCharArray();
	  for (int i = 0; i < t_Upper.length; i++)
	    t_Upper[i] = Character.toUpperCase(t_Upper[i]);
	  m_strUpperSource = new String(t_Upper);
	  m_nSourceLen = p_strSource.length();
	  // Starts one before the first char so the NextToken below lands on index 0. An empty source
	  // goes straight to tokEOS.
	  m_nIndex = -1;
	  m_nLexemeBegin = 0;
	  // Ensure the scanner is synced with the state of tokenizer at index zero

	  NextToken();
	  return;
	}

	// Helper method for the Peek*Token methods. Returns a token from the source
	// relative to the current state from an arbitrary forward position specified
	// by p_nChars

	private ParseToken PeekAhead(int p_nChars)
	{
	  // Position relative to the current character
	  int t_nOffset = m_nIndex + p_nChars;
	  // Since valid offsets only go to the last character, anything more must
	  // trigger an End Of Stream.

	  // Return tokEOS

	  if (t_nOffset >= m_nSourceLen) return ParseToken.tokEOS;

	  // Chars 128 and above, including the non-breaking space, classify as tokLETTER, so
	  // identifiers and keywords accept non-ASCII text.
	  return Classify(m_strSource.charAt(t_nOffset));
	}

	// Returns the character found at an arbitrary forward position specified
	// by p_nChars.

	private char PeekAheadChar(int p_nChars)
	{
	  // Position relative to the current character
	  int t_nOffset = m_nIndex + p_nChars;

	  // Since valid offsets only go to the last character, anything more must
	  // trigger an End Of Stream.

	  // Return a null character

	  if (t_nOffset >= m_nSourceLen) return 0;

	  // A literal NUL in the source cannot be told apart from the past-the-end result.
	  return m_strSource.charAt(t_nOffset);
	}

	// Returns an element from the s_tokenTab lookup table.

	private ParseToken Classify(char p_ch)
	{
	  // Lookup classification of ASCII characters; anything else is a letter.

	  return (p_ch < 128) ? s_tokenTab[p_ch] : ParseToken.tokLETTER;
	}

	// If the current token is a bracket or comparison character, advances past
	// it. Returns the lexeme gathered so far.

	String checkForNotPredicates()
	{
	  // Consumes at most one of ] [ = > < !. With the lexeme begun at the ! of "!=", it returns
	  // "!" and leaves = current.
	  if (!IsWhitespace(CurrentTokenGet()))
	  {
	    switch (CurrentTokenGet())
	    {
	      case tokRBRACK:
	      case tokLBRACK:
	      case tokEQUAL:
	      case tokGREAT:
	      case tokLESS:
	      case tokEXCLA:
	        // Advance the scanner and return the result.
	        NextToken();
	        return EndLexeme();
	      default:
	        break;
	    }
	  }
	  return EndLexeme();
	}

	// A static token tab array for quick classification

	static ParseToken[] s_tokenTab =
	{
	  ParseToken.tokUNKN,   // 0 (null)
	  ParseToken.tokUNKN,   // 1 (control)
	  ParseToken.tokUNKN,   // 2 (control)
	  ParseToken.tokUNKN,   // 3 (control)
	  ParseToken.tokUNKN,   // 4 (control)
	  ParseToken.tokUNKN,   // 5 (control)
	  ParseToken.tokUNKN,   // 6 (control)
	  ParseToken.tokUNKN,   // 7 (control)
	  ParseToken.tokUNKN,   // 8 (control)
	  ParseToken.tokTAB,    // 9 (char) tab   
	  ParseToken.tokNEWLN,  // 10 (char) lf   
	  ParseToken.tokUNKN,   // 11 (char)
	  ParseToken.tokUNKN,   // 12 (char)
	  ParseToken.tokRETURN, // 13 (char) return 
	  ParseToken.tokUNKN,   // 14 (char)
	  ParseToken.tokUNKN,   // 15 (char)
	  ParseToken.tokUNKN,   // 16 (control)
	  ParseToken.tokUNKN,   // 17 (control)
	  ParseToken.tokUNKN,   // 18 (control)
	  ParseToken.tokUNKN,   // 19 (control)
	  ParseToken.tokUNKN,   // 20 (control)
	  ParseToken.tokUNKN,   // 21 (control)
	  ParseToken.tokUNKN,   // 22 (control)
	  ParseToken.tokUNKN,   // 23 (control)
	  ParseToken.tokUNKN,   // 24 (control)
	  ParseToken.tokUNKN,   // 25 (control)
	  ParseToken.tokUNKN,   // 26 (control)
	  ParseToken.tokUNKN,   // 27 (control)
	  ParseToken.tokUNKN,   // 28 (control)
	  ParseToken.tokUNKN,   // 29 (control)
	  ParseToken.tokUNKN,   // 30 (control)
	  ParseToken.tokUNKN,   // 31 (control)
	  ParseToken.tokSPACE,  // 32 (space)
	  ParseToken.tokEXCLA,  // 33 !
	  ParseToken.tokDQUOTE, // 34 "
	  ParseToken.tokPOUND,  // 35 #
	  ParseToken.tokDOLLAR, // 36 $
	  ParseToken.tokPERCENT,// 37 %
	  ParseToken.tokAMPER,  // 38 &
	  ParseToken.tokSQUOTE, // 39 '
	  ParseToken.tokLPARN,  // 40 (
	  ParseToken.tokRPARN,  // 41 )
	  ParseToken.tokASTER,  // 42 *
	  ParseToken.tokPLUS,   // 43 +
	  ParseToken.tokCOMMA,  // 44 ,
	  ParseToken.tokMINUS,  // 45 -
	  ParseToken.tokDOT,    // 46 .
	  ParseToken.tokSLASH,  // 47 /
	  ParseToken.tokDIGIT,  // 48 0
	  ParseToken.tokDIGIT,  // 49 1
	  ParseToken.tokDIGIT,  // 50 2
	  ParseToken.tokDIGIT,  // 51 3
	  ParseToken.tokDIGIT,  // 52 4
	  ParseToken.tokDIGIT,  // 53 5
	  ParseToken.tokDIGIT,  // 54 6
	  ParseToken.tokDIGIT,  // 55 7
	  ParseToken.tokDIGIT,  // 56 8
	  ParseToken.tokDIGIT,  // 57 9
	  ParseToken.tokCOLON,  // 58 :
	  ParseToken.tokSEMI,   // 59 ;
	  ParseToken.tokLESS,   // 60 <
	  ParseToken.tokEQUAL,  // 61 =
	  ParseToken.tokGREAT,  // 62 >
	  ParseToken.tokQUEST,  // 63 ?
	  ParseToken.tokATSIGN, // 64 @
	  ParseToken.tokLETTER, // 65 A
	  ParseToken.tokLETTER, // 66 B
	  ParseToken.tokLETTER, // 67 C
	  ParseToken.tokLETTER, // 68 D
	  ParseToken.tokLETTER, // 69 E
	  ParseToken.tokLETTER, // 70 F
	  ParseToken.tokLETTER, // 71 G
	  ParseToken.tokLETTER, // 72 H
	  ParseToken.tokLETTER, // 73 I
	  ParseToken.tokLETTER, // 74 J
	  ParseToken.tokLETTER, // 75 K
	  ParseToken.tokLETTER, // 76 L
	  ParseToken.tokLETTER, // 77 M
	  ParseToken.tokLETTER, // 78 N
	  ParseToken.tokLETTER, // 79 O
	  ParseToken.tokLETTER, // 80 P
	  ParseToken.tokLETTER, // 81 Q
	  ParseToken.tokLETTER, // 82 R
	  ParseToken.tokLETTER, // 83 S
	  ParseToken.tokLETTER, // 84 T
	  ParseToken.tokLETTER, // 85 U
	  ParseToken.tokLETTER, // 86 V
	  ParseToken.tokLETTER, // 87 W
	  ParseToken.tokLETTER, // 88 X
	  ParseToken.tokLETTER, // 89 Y
	  ParseToken.tokLETTER, // 90 Z
	  ParseToken.tokLBRACK, // 91 [
	  ParseToken.tokBSLASH, // 92 \
	  ParseToken.tokRBRACK, // 93 ]
	  ParseToken.tokARROW,  // 94 ^
	  ParseToken.tokUSCORE, // 95 _
	  ParseToken.tokBQUOTE, // 96 `
	  ParseToken.tokLETTER, // 97 a
	  ParseToken.tokLETTER, // 98 b
	  ParseToken.tokLETTER, // 99 c
	  ParseToken.tokLETTER, // 100 d
	  ParseToken.tokLETTER, // 101 e
	  ParseToken.tokLETTER, // 102 f
	  ParseToken.tokLETTER, // 103 g
	  ParseToken.tokLETTER, // 104 h
	  ParseToken.tokLETTER, // 105 i
	  ParseToken.tokLETTER, // 106 j
	  ParseToken.tokLETTER, // 107 k
	  ParseToken.tokLETTER, // 108 l
	  ParseToken.tokLETTER, // 109 m
	  ParseToken.tokLETTER, // 110 n
	  ParseToken.tokLETTER, // 111 o
	  ParseToken.tokLETTER, // 112 p
	  ParseToken.tokLETTER, // 113 q
	  ParseToken.tokLETTER, // 114 r
	  ParseToken.tokLETTER, // 115 s
	  ParseToken.tokLETTER, // 116 t
	  ParseToken.tokLETTER, // 117 u
	  ParseToken.tokLETTER, // 118 v
	  ParseToken.tokLETTER, // 119 w
	  ParseToken.tokLETTER, // 120 x
	  ParseToken.tokLETTER, // 121 y
	  ParseToken.tokLETTER, // 122 z
	  ParseToken.tokLBRACE, // 123 {
	  ParseToken.tokVBAR,   // 124 |
	  ParseToken.tokRBRACE, // 125 }
	  ParseToken.tokTILDE,  // 126 ~
	  ParseToken.tokUNKN    // 127 (DEL)
	};
}
