package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Column offsets of the current row inside the fetch buffer. rowIndex[0] is where the row starts,
 * and rowIndex[i] is where column i ends and the next field begins. rowIndex[colCount] is
 * therefore where the following row starts.
 */
class CacheResultSetRow {

	int[] rowIndex;
	Object[] items;
	
	boolean newBuffer;
	boolean partialIndex;  // at end of buffer partial row, more data from next fetch
	
	private int m_colCount;
	private int m_firstOffset;
    private AtomicReference<int[]> aRef = new AtomicReference<int[]>(rowIndex);

	private void update(int[] index) {

		newBuffer = false;
		items = new Object[m_colCount];
        // publish the new index under the row's lock
        synchronized (this) {
            rowIndex = index;
        }

	}

	CacheResultSetRow(int colCount, int offset) {
		
        m_colCount = colCount;
        m_firstOffset = offset;
		newBuffer = true;
		partialIndex = false;
	}
	
	
	public CacheResultSetRow(int colCount, CacheListReader outParamList) throws SQLException {
		
        m_colCount = colCount;
        m_firstOffset = outParamList.getOffset();
		newBuffer = true;
		partialIndex = false;
		indexRow(outParamList.getTCPBuffer(), outParamList.getEndLength());
		
	}
	
	boolean indexRow(byte[] buffer, int length, int offset) throws SQLException{
		m_firstOffset = offset;
		newBuffer = true;
		return indexRow(buffer, length);
	}
	
    boolean indexRow(byte[] buffer, int length) throws SQLException{

		int col = 0, pos = 0, len = 0;
	    int[] index = new int[m_colCount+1];

		
		if (newBuffer)
		{
			// The first row of a new buffer starts at the given offset, which is used only once.
			pos = m_firstOffset;
			m_firstOffset = 0;
		}
		else  // set start to last column of previous row.  
			pos = rowIndex[m_colCount];

		partialIndex = false; // may have lost end of buffer row.
		for (int i = 0; i <= m_colCount; i++, col = i)  // index first / last 1 - COLCOUNT
		{				
			if (pos > length) {
                   // The buffer Upper bound exceeded
				throw new SQLException("CacheResultSetRow::createIndexRowCursor offset out of range."); 
			}
			// Reaching the end at column 0 means the buffer is used up. Reaching it later means
			// the row is split and the rest comes with the next fetch, as it does when a field's
			// length header is cut by the end. In both cases rowIndex keeps its old offsets.
			if (pos == length || i != 0 && buffer[pos] == 0 && (pos + 2 >= length
					|| buffer[pos+1] == 0 && buffer[pos+2] == 0 && pos + 6 >= length)) {   // end of buffer, either partial row or done.
				if (i != 0) {  // at the end of a buffer with a partial row, more data from next fetch
					partialIndex = true;
					if (newBuffer && rowIndex!=null)
						rowIndex[m_colCount] = 0;
				}
				else
					if(rowIndex!=null)
						rowIndex[m_colCount] = 0;	
					
				return false;
			}
			if (col == 0)
				index[0] = pos;
			else {				
			
				// A nonzero first byte is the whole field size including itself. For example, 0x05
				// puts the next field 5 bytes on.
				if (buffer[pos] != 0) { // get the length byte.
					 pos += ((buffer[pos] & 0xFF));
				} else {
					
					// 0 length strings or continuation marker for 'long' strings.
					
					if (buffer[pos+1] == 0 && buffer[pos+2] == 0) { // check for very long strings
						// Length is great than 64K
						if (pos+6<length) {
					     // Three-byte little-endian length after two zero bytes. Position moves by
					     // len plus 7 header bytes.
					     len =  ((buffer[pos+3] & 0xFF)   							   
						      |((buffer[pos+4] & 0xFF) << 8)
						      |((buffer[pos+5] & 0xFF) << 16));
						
						pos+=len+7;
						}
					} else {
						if(pos + 2 < length){ // if not, index will be updated after fetch(if partial row)
							// Two-byte little-endian length. For example, bytes 00 2C 01 give len
							// 300 and the position moves 303.
							len =  ((buffer[pos+1] & 0xFF)   // long strings have in intermediate hop value for the length.
							      |((buffer[pos+2] & 0xFF) << 8));
						    pos+=len + 3;
						}
					}   
				}		 
				index[i] = pos;
			}	
		}
		
		// rowIndex is replaced only once every column has been found.
		update(index);
		return true;  

	}
	
	int getOffset(int index){return rowIndex[index];}
	int getLastOffset(){return rowIndex[m_colCount];} // start for partial rows.
	
	
}
