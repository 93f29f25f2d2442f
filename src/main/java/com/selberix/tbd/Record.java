package com.selberix.tbd;

/** Describes a data record transferred by the {@link Pipe}.
  *
  * The record is a sequence of fields.  It is position-sensitive to field assignments.
  *
  */
public final
class Record
{
    /** Assigned by a client to keep track of the record's client-wide unique offset.
      */
    public int offset;

    /**
     * PipeJDBC uses offset as the index into the results array passed to flush.
     */
    public final Object[] fields;

    /** Creates a record for {@code width} fields.
      *
      */
    public Record(final int width)
    {
        assert width > 0;

        fields = new Object[width];
    }

    /** Creates a record from the provided values.
      *
      * @param values kept by reference, not copied.
      *
      */
    public Record(final Object... values)
    {
        assert values != null;

        // Aliases the caller's array, so later changes to it show in the record.
        fields = values;
    }

    @Override
    public String toString()
    {
        final StringBuilder s = new StringBuilder(maxchars);
        for (final Object o : fields) {
            if (s.length() > 0)
                s.append(',');

            s.append(o);

            // Checked only after a whole field is appended. Past 50 chars, char 50 becomes '…' and
            // the rest is cut: 60 chars become the first 49 plus '…'.
            if (s.length() > maxchars) {
                s.setCharAt(maxchars - 1, (char)0x2026);
                s.setLength(maxchars);
                break;
            }
        }

        return s.toString();
    }

    //

    private static final int maxchars = 50;
}
