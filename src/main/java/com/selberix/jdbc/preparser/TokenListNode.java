/*
 * Holds one Token plus the previous and next links of a doubly linked TokenList, which rewires
 * these links as it appends, inserts or removes nodes.
 */
package com.selberix.jdbc.preparser;

    class TokenListNode
    {
        /**
         * A null link marks the list's head or tail; TokenList.Remove nulls the outer link of a
         * new head or tail.
         */
        private TokenListNode m_Previous = null;
        private TokenListNode m_Next = null;
        private Token m_Value;

        TokenListNode( Token Value, TokenList Owner )
        {
            m_Value = Value;
        }

        Token GetValue()
        {
            return m_Value;
        }
        /**
         * Swaps the token in place, leaving links and the list count unchanged.
         */
        void SetValue(Token value)
        {
            m_Value = value;
        }

        TokenListNode Previous()
        {
            return m_Previous;
        }
        TokenListNode Next()
        {
            return m_Next;
        }

        void SetPrevious(TokenListNode node)
        {
            m_Previous = node;
        }

        void SetNext(TokenListNode node)
        {
            m_Next = node;
        }
    };
