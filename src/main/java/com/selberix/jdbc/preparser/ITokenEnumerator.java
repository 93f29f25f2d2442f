package com.selberix.jdbc.preparser;

interface ITokenEnumerator
{
  
  // Moves the Enumerator to it's starting positon
  void Reset();
  
  // Retrieve a reference to the current Token
  Token Current();
  
  // Moves to the next Token
  boolean MoveNext();
  
  // Moves to the Previous Token
  boolean MovePrevious();
  
  //Creates a copy of this Enumerator object
  ITokenEnumerator Clone();
  
  /**
   * Number of tokens in the underlying collection. It does not depend on the current position.
   */
  int Count();
}
