/*
 * Walks a TokenList in either direction by following node links, keeping only the current node and
 * an end flag. A null current node means the walk has not started, so the first MoveNext yields
 * First() and the first MovePrevious yields Last(). Once a move runs off either end, every later
 * move returns false until Reset clears the flag.
 */
package com.selberix.jdbc.preparser;

class LinkedListEnumerator implements ITokenEnumerator
{
  private TokenList m_List;
  private TokenListNode m_Current;
  private boolean m_bEOF;

  public ITokenEnumerator Clone()
  {
    return new LinkedListEnumerator(this);
  }

  LinkedListEnumerator(TokenList List)
  {
    m_List = List;
    m_Current = null;
    m_bEOF = false;
  }

  LinkedListEnumerator(LinkedListEnumerator p_Enum)
  {
    // The copy shares the same list but moves independently, since only the node reference is
    // copied.
    m_List = p_Enum.m_List;
    m_Current = p_Enum.m_Current;
    m_bEOF = p_Enum.m_bEOF;
  }

  public int Count()
  {
    return m_List.Count();
  }

  public Token Current()
  {
    return m_Current.GetValue();
  }

  public boolean MoveNext()
  {
    if (m_bEOF)
    {
      return false;
    }
    if (m_Current == null)
    {
      m_Current = m_List.First();
    }
    else
    {
      m_Current = m_Current.Next();
    }
    return !(m_bEOF = (m_Current == null)); 
  }

  public boolean MovePrevious()
  {
    if (m_bEOF)
    {
      return false;
    }
    if (m_Current == null)
    {
      m_Current = m_List.Last();
    }
    else
    {
      m_Current = m_Current.Previous();
    }
    return !(m_bEOF = (m_Current == null)); 
    
  }

  public void Reset()
  {
    m_Current = null;
    m_bEOF = false;
  }
}
