package com.selberix.jdbc;

/**
 * A list received from the server, kept as raw bytes so that it can be passed back unchanged.
 */
public class SysList {

    private final byte[] m_aData;
    /**
     * Bytes of m_aData taken by whole list elements.
     */
    private final int m_iLength;
    private ConnectionInfo m_info;

    /**
     * The array may be a whole message buffer: the list ends before the first byte that does not
     * start a complete element, such as unused zero bytes at the end.
     */
    public SysList(byte[] data) {
        m_aData = data;
        ListItem item = new ListItem(data);
        int len = 0;
        try {
            while (len < data.length)
                len = CacheList.getListElement(len, item);
        } catch (RuntimeException e) {
            // len stays at the end of the last whole element
        }
        m_iLength = len;
    }

    public void setConnectionInfo(ConnectionInfo info) {
        m_info = info;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public byte[] getm_aData() {
        return m_aData;
    }

    public int getLength() {
        return m_iLength;
    }
}
