package com.selberix.jdbc;

/**
 * Cursor over one list buffer. CacheList.getListElement fills in the fields of the element it
 * parses; nextOffset is kept by the readers.
 */
class ListItem {

    /**
     * The list data; only the bytes below listBufferEnd are valid.
     */
    byte[] buffer;
    int nextOffset;
    int dataOffset;
    int dataLength;
    int listBufferEnd;
    /**
     * Wire type of the element; 0xFFFFFFFF for an undefined value.
     */
    int type;
    boolean isNull;

    /**
     * The whole array is list data.
     */
    ListItem(byte[] buffer) {
        this(buffer, buffer.length);
    }

    ListItem(byte[] buffer, int length) {
        this.buffer = buffer;
        listBufferEnd = length;
    }

    /**
     * Copies the cursor; the buffer itself is shared.
     */
    @Override
    public ListItem clone() {
        ListItem li = new ListItem(buffer, listBufferEnd);
        li.nextOffset = nextOffset;
        li.dataOffset = dataOffset;
        li.dataLength = dataLength;
        li.type = type;
        li.isNull = isNull;
        return li;
    }
}
