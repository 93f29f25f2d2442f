package com.selberix.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Scroll-insensitive cursor whose rows come from the server in windows of fetchSize rows,
 * addressed by 1-based row number.
 */
public class CacheStaticResultSet extends CacheResultSet 
{
	/**
	 * lastRow stays -1 until the end of the cursor is known. lastFetchedRow is the highest row
	 * number in the buffer held now.
	 */
	int lastRow = -1;
	int lastFetchedRow = 0;
	
	CacheStaticResultSet (CacheStatement stmt) throws SQLException {
		super(stmt);
    }
	
    public synchronized boolean next () throws SQLException
	{
    	throwIfClosed();
    	if (!streamsFetchedAsLiterals.isEmpty())
			closeLiteralStreams();
		// currentRow 0 means before the first row.
		if (currentRow == 0) {  // fetch first row if needed, or 0 rows that have never been fetched.
			return staticFetch(1, statement.fetchSize);
		}
		else{
		    if (isAfterLast || (lastRow != -1 && currentRow > lastRow))
			   return false;
		    if(currentRow == lastRow)
		    {
		    	isAfterLast = true;
		    	return false;
		    }			    
			// The buffered window is used up, so the next window is requested from the server
			// starting at the following row.
			if (currentRow == lastFetchedRow) { // at last row in fetched set, need to get next ones.
			    if (statement.fetchDone) { // at end of rows.
					isAfterLast = true;
					return false;
			    }
			    return staticFetch(currentRow+1, statement.fetchSize);
			}
			else{
                // Rows inside the buffer are indexed locally. A false result means the row runs
                // past the buffer end, so it is fetched again from the server unless the cursor is
                // done.
                if (rsRow.indexRow(statement.input.wire.getTCPBuffer(), statement.input.wire.getEndLength())) // index next row.
                		currentRow++;
              	else
              		if(statement.fetchDone){
						isAfterLast = true;
						return false;
              		}
              		else
              			return staticFetch(currentRow+1, statement.fetchSize);
               	    
			}
		}
		return true;
	}
    
    
	public synchronized boolean isBeforeFirst () throws SQLException
	{
		throwIfClosed();

		return currentRow == 0;   
    }
    
	public synchronized boolean isAfterLast  () throws SQLException
	{        
		throwIfClosed();
	    return isAfterLast;
    }
    
	public synchronized boolean isFirst ()  throws SQLException
	{
		throwIfClosed();
		return currentRow == 1;
    }
    
	public synchronized boolean isLast  ()  throws SQLException
	{
		throwIfClosed();
		return !isAfterLast  && lastRow == currentRow;
    } 
    
	
	public synchronized void beforeFirst  ()  throws SQLException
	{
		throwIfClosed();
		// lastRow is kept, so later negative positioning needn't go to the end of the cursor
		// again.
		statement.fetchDone = false;
		currentRow = 0;
		lastFetchedRow = 0;
		isAfterLast = false;
    } 
    

	
	public synchronized void afterLast  ()  throws SQLException
	{
		throwIfClosed();
		statement.fetchDone = false;

		if (!isAfterLast) {
			last ();
			// After last(), currentRow equals lastRow, so next() sets isAfterLast.
			next(); // this should return false, we have no more rows.
		}
    } 
    

	
	public synchronized boolean first  ()  throws SQLException {
		
		throwIfClosed();
		statement.fetchDone = false;
		return staticFetch(1, statement.fetchSize);
	} 
    
	public synchronized boolean last   ()   throws SQLException
	{
		throwIfClosed();
	    isAfterLast = false;
	    statement.fetchDone = false;
		// Offset 0 asks the server for the end of the cursor, and one row is enough.
		if (!staticFetch(0, 1))  // fetch to end of cursor, possible efficiency / bandwidth in the server cursor.
			return false;
		lastRow = currentRow; // stow the last row count, this value becomes important in other methods. 

		return true;
    } 
    
    public synchronized boolean absolute(int row)  throws SQLException
	{
		throwIfClosed();
		isAfterLast = false;
		statement.fetchDone = false;
   	    if(row == 0) 
 	    	{beforeFirst();return false;}
	    if (row == 1) {
			return first();
		}
	    if (row == -1)
	    		return last();
	    
	    // last() moves the cursor, so currentRow is restored. The fetch below then replaces the
	    // buffer.
	    if (lastRow == -1) {  // haven't fetched all rows, must know last to handle negative rows for absolute.
	    	int savedRow = currentRow;
	    	last();
	    	currentRow = savedRow;
	    }
	    if (row < 0) {
	    	// For example, with lastRow 10, row -2 becomes 9.
	    	row = (lastRow + row) + 1;
	    	if (row <= 0) {
		    	currentRow = 0;
	    		return false;   
	    	}
	    	else
	    	    return staticFetch(row, statement.fetchSize);
	    }
	    else
	    {
	    	// A row past the end moves after last without contacting the server.
	    	if (row > lastRow) {
				isAfterLast = true;
				return false;
	    	}
		    else
		    	return staticFetch(row, statement.fetchSize);
	    	
	    }
    }
    
	public synchronized boolean relative(int rows)  throws SQLException
	{
		throwIfClosed();
		if ((isAfterLast) || (currentRow == 0))
			throw new SQLException("Invalid cursor position.");
		statement.fetchDone = false;
		isAfterLast = false;
		if (rows == 0)
		    return true;
		// For example, at row 5, moving -7 gives -2, which is before the first row.
		rows = currentRow + rows;
		if (rows <= 0) {  // Before beginning of cursor
	    	currentRow = 0;
	    	return false;   
		}

	    if (lastRow == -1) {  // haven't fetched all rows, must know last to check the target row.
	    	int savedRow = currentRow;
	    	last();
	    	currentRow = savedRow;
	    }

    	if (rows > lastRow) {
			isAfterLast = true;
			return false;
    	}
	    else
	        return staticFetch(rows, statement.fetchSize);
		    	
    }
    

	public synchronized boolean previous() throws SQLException
	{
		throwIfClosed();
		statement.fetchDone = false;
		if (isAfterLast) {
			isAfterLast = false;
			// From after last, previous() lands on the last row.
			return staticFetch(lastRow, statement.fetchSize);
		}
   	    if (currentRow <= 1) {
     	    	currentRow = 0;
 	    	    return false;
   	    }
    	    	rsRow.newBuffer = true;
	    return staticFetch(currentRow - 1, statement.fetchSize);
	}
	
	public void setFetchDirection(int direction) throws SQLException{
		// only forward fetch direction is supported for a static cursor.
		if(direction != ResultSet.FETCH_FORWARD)
			throw new SQLException("Not supported.", "IM001");
		
	}
	public int getFetchDirection() throws SQLException{

		return ResultSet.FETCH_FORWARD;
	}
	
	public int getType() throws SQLException {
		
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}
	
	public synchronized int getRow() throws SQLException {
		
		if (isAfterLast)
			return 0;
		return currentRow;
	}
	
	/**
	 * offset is a 1-based row number, and 0 means the last row. A size of 0 is sent as 10.
	 */
	synchronized boolean staticFetch(int offset, int size) throws SQLException{
		int err;
		
		throwIfClosed();
		if(size == 0)
			size = 10;		
		isAfterLast = false;		
		statement.fetchDone = false;
		// serialize the request and its reply with other messages on the connection.
		synchronized(statement.connection.messageCount) {
			statement.output.wire.writeHeader(statement.serverCursorNumber, CacheConnection.FETCH_STATIC_CURSOR);
			statement.output.wire.set(offset);
			statement.output.wire.set(size);
            statement.output.send(statement.connection.messageCount.getCount());
            // A reply code of 100 is taken as the end of the cursor below.
            err = statement.input.readMessage(statement, 0, CacheConnection.ALLOW_ERROR_100);
            int off = statement.input.wire.getInt(); // starting offset of rows returned
            int rows = statement.input.wire.getInt();  // rows found in buffer msg, # rows fetched
            
            // With no rows, lastFetchedRow stays at the current row. Otherwise, for example, off
            // 11 with 10 rows gives 20.
            if (rows == 0)
            	lastFetchedRow = currentRow;
            else 
                lastFetchedRow = off + rows - 1;
            // lastRow becomes known only when the last row was asked for or the server signals the
            // end.
            if (offset == 0 || err == CacheConnection.ALLOW_ERROR_100) {
            	statement.fetchDone = true;
            	lastRow = lastFetchedRow;
            }

            if (rows == 0) // no rows returned nothing to display.
                return false; 
            // Updatable result sets index one extra column per row.
            if (currentRow == 0) {// first time in, create the row index for the fetched buffer.
            	if(statement.myResultSet!=null && 
            			 statement.myResultSet instanceof CacheUpdatableResultSet)
            		rsRow = new CacheResultSetRow(statement.columns.size() + 1, statement.input.wire.getOffset());
            	else
            		rsRow = new CacheResultSetRow(statement.columns.size(), statement.input.wire.getOffset());
            }
            // Offset 0 was a request for the last row, so the cursor moves to lastRow.
            if (offset > 0)
            	currentRow = offset;
            else  // at end of cursor
            	currentRow = lastRow;
            if (!rsRow.indexRow(statement.input.wire.getTCPBuffer(),statement.input.wire.getEndLength(), statement.input.wire.getOffset()) && statement.fetchDone) { 
            	isAfterLast = true;
            	return false;
            }

		}
		return true;
	}
	
	
		
}
