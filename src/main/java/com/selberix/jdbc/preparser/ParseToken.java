/*
 * Lists the character classes that Scanner assigns to source characters through its lookup table,
 * plus markers for the beginning and end of input and the end of a statement.
 */
package com.selberix.jdbc.preparser;

enum ParseToken
{
	tokUNKN,   //   0
	tokBOFL,   //  Beginning Of File
	tokEOFL,   //  End Of File
	/**
	 * Scanner.NextToken reports this once its index reaches the source length.
	 */
	tokEOS,    //  End of Statement
	tokNEWLN,  //   4
	tokTAB,    //   5
	tokRETURN, //   6
	tokFORMFD, //  Form Feed
	/**
	 * Scanner.Classify also returns this for every character at or above 128.
	 */
	tokLETTER, // A-Z,a-z
	tokDIGIT,  // 0-9
	tokDOT,    //  .
	tokARROW,  //  ^
	tokATSIGN, //   12   @
	tokDQUOTE, //  "
	tokLPARN,  //  (
	tokDOLLAR, //   15
	tokPERCENT,   // %
	tokSQUOTE, //  '
	tokMINUS,  //   -
	tokPLUS,   //   +
	tokRPARN,  //  )  20
	tokCOMMA,
	tokSPACE,
	tokSEMI,   //   ;
	tokASTER,  //  *
	tokSLASH,  //   25 /
	tokPOUND,  //  #
	tokBSLASH,   // \
	tokUSCORE,   //  _
	tokEQUAL, //  =     29
	tokLESS,     // <
	tokGREAT,   //  >      31
	tokLBRACK,    // [
	tokRBRACK,    //  ]
	tokAMPER, // &         34
	tokEXCLA,  //  !
	tokQUEST,   // ?    36
	tokCOLON,   //   :
	tokVBAR, //    |      38
	tokLBRACE,  //      {
	tokRBRACE, //   }
	tokBQUOTE,    // `
	tokTILDE,   //    ~    42
	tokCRLF,      //  tok13 + tok10   43
	tokNBSP,      // Non breaking Space  44
}
