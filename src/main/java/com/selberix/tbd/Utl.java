package com.selberix.tbd;

import java.sql.DriverManager;

public final
class Utl
{
    /** Logs a formatted entry to the DriverManager log writer.
      *
      */
    public static void log(final String format, final Object... args)
    {
        // DriverManager.println writes only when a log writer is set.
        DriverManager.println(String.format(format, args));
    }

    /**
     * Example: clamp(0, 7, 5) is 5, and clamp(0, -2, 5) is 0.
     */
    public static int clamp(final int lo, final int i, final int hi)
    {
        assert lo <= hi;

        return Math.max(lo, Math.min(i, hi));
    }

    /** Provides a shorthand to fail method calls by throwing an Exception
      * initialized with a formatted message.
      *
      */
    public static Exception fail(final String format, final Object... args) throws Exception
    {
        // Never returns normally. The Exception return type lets callers write "throw
        // Utl.fail(...)".
        throw new Exception(String.format(format, args));
    }

    /** Same as {@link #fail(String, Object...)} but throws the Exception
      * with a nested Cause.
      *
      */
    public static Exception fail(final String format, final Throwable cause, final Object... args) throws Exception
    {
        throw new Exception(String.format(format, args), cause);
    }

    /**
     * Always throws, and being unchecked it needs no throws clause at call sites.
     */
    public static RuntimeException argex(final String format, final Object... args) throws IllegalArgumentException
    {
        throw new IllegalArgumentException(String.format(format, args));
    }
}
