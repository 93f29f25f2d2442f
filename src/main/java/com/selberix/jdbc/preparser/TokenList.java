package com.selberix.jdbc.preparser;

// Doubly-linked list class


    class TokenList
    {
        /**
         * m_Count is kept by every insert and remove, so Count() needs no walk. An empty list has
         * m_Head, m_Tail and m_Count all at null/0.
         */
        int m_Count = 0;
        TokenListNode m_Head = null;
        TokenListNode m_Tail = null;

        int Count()
        {
            return m_Count;
        }
        Token GetToken(int index)
        {
            if(index > (Count()-1)) {
                try {
                    throw new Exception("index " + index + " ArgumentOutOfRange_Index");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            TokenListNode iter = First();

            for(int i = 0; i < index; i++)
                iter = iter.Next();

            return iter.GetValue();
        }
        /**
         * Walks index steps from the head, so the cost grows with index.
         */
        void SetToken(int index, Token value)
        {
            if(index > (Count()-1)) {
                try {
                    throw new Exception("index " + index + " ArgumentOutOfRange_Index");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            TokenListNode iter = First();

            for(int i = 0; i < index; i++)
                iter = iter.Next();

            iter.SetValue(value);
        }

        /// <summary>
        /// Get an enumerator interface to the list.
        /// </summary>
        /// <returns>Enumerator Interface</returns>
        public ITokenEnumerator GetEnumerator()
        {
            return new LinkedListEnumerator(this);
        }

		/// <summary>
		/// Add a new element to the end of the list
		/// </summary>
		/// <param name="Value">New value</param>
		/// <returns>New list node containing the inserted value.</returns>
		TokenListNode Append(Token Value)
        {
            TokenListNode Node = new TokenListNode(Value, this);
            // A null head means the list is empty, so the new node becomes both head and tail.
            if (m_Head == null)
                m_Head = Node;
			else
			{
				// The old tail is linked to the new node before m_Tail moves, because after that
				// the old tail can no longer be reached.
				m_Tail.SetNext(Node);
				Node.SetPrevious(m_Tail);
			}
            m_Tail = Node;
            ++m_Count;
            return Node;
        }
        
		/// <summary>
		/// Add a new element to the start of the list
		/// </summary>
		/// <param name="Value">New value</param>
		/// <returns>New list node containing the inserted value.</returns>
		TokenListNode Prepend( Token Value)
		{
			TokenListNode Node = new TokenListNode(Value, this);
			// A null tail means the list is empty, so the new node becomes both tail and head.
			if( m_Tail == null )
				m_Tail = Node;
			else
			{
				m_Head.SetPrevious( Node );
				Node.SetNext( m_Head );
			}
			m_Head = Node;
			++m_Count;
			return Node;
		}

        /// <summary>
        /// Insert a new element Before a given node
        /// </summary>
        /// <param name="Before">Existing node</param>
        /// <param name="Value">New value</param>
        /// <returns>New list node containing the inserted value.</returns>
        TokenListNode InsertBefore(TokenListNode Before, Token Value)
        {
            TokenListNode Node = new TokenListNode(Value, this);
            // Read Previous before Before.SetPrevious below overwrites it. The tail never changes
            // here because Before stays after the new node.
            TokenListNode Previous = Before.Previous();
            Node.SetNext(Before);
            Node.SetPrevious(Previous);
            Before.SetPrevious(Node);
            // A null Previous means Before was the head, so the new node takes its place.
            if (Previous != null)
                Previous.SetNext(Node);
            else
                m_Head = Node;
            ++m_Count;
			return Node;
		}
        
		/// <summary>
		/// Insert a new element After a given node
		/// </summary>
		/// <param name="After">Existing node</param>
		/// <param name="Value">New value</param>
		/// <returns>New list node containing the inserted value.</returns>
		TokenListNode InsertAfter(TokenListNode After, Token Value)
		{
			TokenListNode Node = new TokenListNode( Value, this);
			// Read Next before After.SetNext below overwrites it. The head never changes here
			// because After stays before the new node.
			TokenListNode Next = After.Next();
			Node.SetNext( Next );
			Node.SetPrevious( After );
			After.SetNext( Node );
			// A null Next means After was the tail, so the new node takes its place.
			if( Next != null )
				Next.SetPrevious( Node );
			else
				m_Tail = Node;
			++m_Count;
			return Node;
		}

		/// <summary>
		/// Remove a node from the list.
		/// </summary>
		/// <param name="Node">Node to remove.</param>
		/// <remarks>
		/// If the node passed is NULL, or the node does not belong to this list, the list
		/// integrity is corrupted (ie. major exception).
		/// </remarks>
		void Remove( TokenListNode Node )
		{
			if( Node == null )
                try {
                    throw new Exception("Attempt to remove null node, TokenListNode");
                } catch (Exception e) {
                    e.printStackTrace();
                }
			if( m_Head == null )
                try {
                    throw new Exception("Attempt to remove node from empty list, TokenListNode");
                } catch (Exception e) {
                    e.printStackTrace();
                }

			// Both neighbours are read before any unlinking. The removed node keeps its own
			// Previous/Next links.
			TokenListNode Previous = Node.Previous();
			TokenListNode Next = Node.Next();
			// Only a one-element list has the same node at both ends, so removing it empties the
			// list.
			if( Node == m_Head && Node == m_Tail )
				m_Tail = m_Head = null;
			else if( Node == m_Head )
			{
				// Next is non-null here because the node is the head but not also the tail.
				m_Head = Next;
				m_Head.SetPrevious(null);
			}
			else if( Node == m_Tail )
			{
				// Previous is non-null here because the node is the tail but not also the head.
				m_Tail = Previous;
				m_Tail.SetNext(null);
			}
			else
			{
				Next.SetPrevious(Previous);
				Previous.SetNext(Next);
			}
			--m_Count;
		}
        
		/// <summary>
		/// Return the node associated with the head element
		/// </summary>
		/// <returns>Head node</returns>
		TokenListNode First()
        {
            return m_Head;
        }
        
		/// <summary>
		/// Return the node associated with the tail element
		/// </summary>
		/// <returns>Tail node</returns>
        TokenListNode Last()
        {
            return m_Tail;
        }
    };
