/*
 * Registers four static methods as H2 aliases once for the class, then drives them through
 * CacheConnection's class-method calls and through XEP messages built by hand. The touched counter
 * is static, so every TOUCH call adds to one running total, which the main test checks at two
 * points. The second test checks that an unknown method fails on both paths and leaves the
 * connection usable.
 */
package com.selberix.jdbc;

import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** J12 server class methods and raw XEP messages, run as H2 functions of the stand-in. */
public class ClassMethodTest {

    @RegisterExtension
    static final StandIn standIn = new StandIn();

    /**
     * Running sum of every argument passed to touch in this JVM; touch is the only code that
     * changes it.
     */
    static final AtomicInteger touched = new AtomicInteger();

    public static long twice(long x) {
        return 2 * x;
    }

    public static void touch(int by) {
        touched.addAndGet(by);
    }

    public static String[] words(String s) {
        return s.split(" ");
    }

    public static ResultSet squares(Connection c, int n) {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("N", Types.INTEGER, 10, 0);
        rs.addColumn("SQUARE", Types.INTEGER, 10, 0);
        for (int i = 1; i <= n; i++)
            rs.addRow(i, i * i);
        return rs;
    }

    /**
     * Both tests rely on these aliases, which are made once on a connection that is closed right
     * afterwards.
     */
    @BeforeAll
    static void aliases() throws Exception {
        try (Connection c = standIn.connect(); Statement st = c.createStatement()) {
            st.execute("CREATE ALIAS TWICE FOR \"com.selberix.jdbc.ClassMethodTest.twice\"");
            st.execute("CREATE ALIAS TOUCH FOR \"com.selberix.jdbc.ClassMethodTest.touch\"");
            st.execute("CREATE ALIAS WORDS FOR \"com.selberix.jdbc.ClassMethodTest.words\"");
            st.execute("CREATE ALIAS SQUARES FOR \"com.selberix.jdbc.ClassMethodTest.squares\"");
        }
    }

    /** A caller-built XEP_METHOD message: the 14-byte header (mode as statement id) and the list. */
    private static byte[] xepMethodMessage(int mode, CacheListBuilder list) {
        // The header holds the length (4 bytes), the constant 1 (4), the mode (4) and the letters
        // X and M (2), 14 bytes in all, little-endian. Only the first getLength() bytes of the
        // builder's buffer follow, so message.length - 14 is the list length that callers pass.
        int length = list.getLength();
        return ByteBuffer.allocate(14 + length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(length).putInt(1).putInt(mode).put((byte) 'X').put((byte) 'M')
                .put(list.getBuffer(), 0, length).array();
    }

    @Test
    void j12ClassMethodsAndXep() throws Exception {
        try (CacheConnection c = (CacheConnection) standIn.connect()) {
            assertEquals(42L, c.callClassMethod("User.Math", "TWICE", 21));
            // A lower-case method name and a string argument are both expected to reach TWICE, so
            // "5" gives 10.
            assertEquals(10L, c.callFunction("User.Math", "twice", "5"));
            assertEquals(8L, c.callListClassMethod("User.Math", "TWICE", 4).getObject());
            assertEquals(6L, c.callListFunction("User.Math", "TWICE", 3L).getObject());
            byte[] bytes = c.callBytesFunction("User.Math", "TWICE", 7);
            assertEquals(14L, new CacheListReader(bytes, bytes.length, "ISO8859_1").getObject());
            c.callProcedure("User.Math", "TOUCH", 1);
            c.callVoidClassMethod("User.Math", "TOUCH", 10);
            c.callNoResponseClassMethod("User.Math", "TOUCH", 100);
            // One more answered call runs before touched is read; by then TOUCH has been sent with
            // 1, 10 and 100, giving 111.
            assertEquals(2L, c.callClassMethod("User.Math", "TWICE", 1));
            assertEquals(111, touched.get());

            // The list holds class, method, argument count and then the arguments; it is 1 here,
            // and 0 when none follow, as in the other test. TWICE(50) gives 100.
            CacheListBuilder list = c.getVList();
            list.set("User.Math");
            list.set("TWICE");
            list.set(1);
            list.set(50);
            byte[] message = xepMethodMessage(3, list);
            // ByteBuffer.put has already copied the list into message, so the builder can go back
            // to the connection before anything is sent.
            c.recycleVList(list);
            assertEquals(100L, c.xepCallReturn(message, message.length - 14).getObject());
            // Sends the same message again, split into its 14-byte header and its list, each with
            // its own length.
            byte[] reply = c.xepSendBytes(Arrays.copyOf(message, 14), 14, Arrays.copyOfRange(message, 14, message.length),
                    message.length - 14);
            assertEquals(100L, new CacheListReader(reply, reply.length, "ISO8859_1").getObject());

            list = c.getVList();
            list.set("User.Text");
            list.set("WORDS");
            list.set(1);
            list.set("to be");
            message = xepMethodMessage(5, list);
            c.recycleVList(list);
            List<byte[]> words = c.xepCallReturnListByteArrays(message, message.length - 14);
            // WORDS splits "to be" at the space, and each element comes back as its own byte
            // array.
            assertEquals(List.of("to", "be"), words.stream().map(String::new).collect(Collectors.toList()));

            list = c.getVList();
            list.set("User.Math");
            list.set("TOUCH");
            list.set(1);
            list.set(1000);
            message = xepMethodMessage(6, list);
            c.recycleVList(list);
            // Sends TOUCH(1000) through a call that returns nothing; isValid then checks that the
            // connection still answers.
            c.xepCall(message, message.length - 14);
            assertTrue(c.isValid(5));

            // SQUARES yields a string reference, which getCacheResultSet opens. The 10000 rows
            // must sum to n(n+1)(2n+1)/6 = 333383335000, computed in long because 10000L starts
            // the product.
            String oref = (String) c.callClassMethod("User.Math", "SQUARES", 10000);
            try (ResultSet rs = c.getCacheResultSet(oref)) {
                long n = 0, sum = 0;
                while (rs.next()) {
                    n++;
                    assertEquals(rs.getLong("N") * rs.getLong("N"), rs.getLong(2));
                    sum += rs.getLong("SQUARE");
                }
                assertEquals(10000, n);
                assertEquals(10000L * 10001 * 20001 / 6, sum);
            }
            // The earlier 111 plus 1000 from the XEP TOUCH.
            assertEquals(1111, touched.get());
        }
    }

    @Test
    void j12UnknownMethodThrows() throws Exception {
        try (CacheConnection c = (CacheConnection) standIn.connect()) {
            RuntimeException ex = assertThrows(RuntimeException.class, () -> c.callClassMethod("User.Math", "NOSUCH", 1));
            assertTrue(ex.getMessage().contains("NOSUCH"), ex.getMessage());
            CacheListBuilder list = c.getVList();
            list.set("User.Math");
            list.set("NOSUCH");
            list.set(0);
            byte[] message = xepMethodMessage(3, list);
            c.recycleVList(list);
            // Through XEP the same failure comes back as a non-zero error code rather than an
            // exception; TWICE still works afterwards, turning 2 into 4.
            assertNotEquals(0, c.xepCallError(message, message.length - 14));
            assertEquals(4L, c.callClassMethod("User.Math", "TWICE", 2));
        }
    }
}
