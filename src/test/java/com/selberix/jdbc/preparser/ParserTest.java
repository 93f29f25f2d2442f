/*
 * Tests the SQL preparser. Literals become numbered :%qpar markers whose values are kept as
 * parameters. Statement kinds such as SELECT, a call with a result, INSERT and the SET OPTION
 * forms are classified, and a malformed number raises SQLException. Most cases build a fresh
 * Parser, call preparse, then read back the type, the rewritten SQL and the parameters. One case
 * reuses a PreParser for two statements and checks that a TokenList keeps append order.
 */
package com.selberix.jdbc.preparser;

import static org.junit.jupiter.api.Assertions.*;

import com.selberix.jdbc.CacheListReader;
import com.selberix.jdbc.CacheParameter;
import com.selberix.jdbc.preparser2.StatementTypes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class ParserTest {

    @Test
    void selectLiteralsBecomeParameters() throws Exception {
        Parser p = new Parser("SELECT name FROM people WHERE city = 'Oslo' AND age > 30 AND id = ?", false, 0);
        p.preparse();
        assertEquals(PreParser.SELECT, p.getStatementType());
        String sql = p.getPreparsedSQL();
        // Two literals and the ? marker give three numbered markers, and the literal text
        // disappears from the SQL.
        assertTrue(sql.contains(":%qpar(1)") && sql.contains(":%qpar(2)") && sql.contains(":%qpar(3)"), sql);
        assertFalse(sql.contains("Oslo"), sql);
        List<StatementTypes.Parameter> pars = p.getParameters();
        assertEquals(3, pars.size());
        assertEquals("Oslo", pars.get(0).value);
        assertEquals("30", String.valueOf(pars.get(1).value));
        // Parameters keep source order, and the ? marker is kept with the value ?.
        assertEquals("?", pars.get(2).value);
        assertEquals(3, p.getParametersCount());
        assertTrue(p.getParamInfo().getLength() > 0);
    }

    @Test
    void callWithReturnValue() throws Exception {
        // Both the brace form and the @ret form parse as a call with a result, counting the return
        // value and the argument as two parameters.
        for (String sql : new String[] {"{? = call f(?)}", "@ret = call f(?)"}) {
            Parser p = new Parser(sql, false, 0);
            p.preparse();
            assertEquals(PreParser.CALLWITHRESULT, p.getStatementType(), sql);
            assertEquals(2, p.getParametersCount(), sql);
        }
    }

    @Test
    void keywordsAndTheirArguments() throws Exception {
        Parser round = new Parser("SELECT ROUND(price, 2) FROM t", false, 0);
        round.preparse();
        // The 2 inside ROUND is not turned into a parameter, so the count is 0.
        assertEquals(0, round.getParametersCount(), round.getPreparsedSQL());
        Locale locale = Locale.getDefault();
        // Under tr-TR, String.toUpperCase without a locale maps i to a dotted capital I, so this
        // checks the lower-case keyword is still recognised.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Parser insert = new Parser("insert into t values (5)", false, 0);
            insert.preparse();
            assertEquals(PreParser.INSERT, insert.getStatementType());
        } finally {
            Locale.setDefault(locale);
        }
        String[] options = {"BLOB_SUPPORT = 1", "BLOB_SUPPORT = 0", "SYNCHRONOUS_COMMIT = 1", "SYNCHRONOUS_COMMIT = 0"};
        int[] types = {PreParser.STREAMS_ON, PreParser.STREAMS_OFF, PreParser.SYNC_COMMIT, PreParser.ASYNC_COMMIT};
        // Each SET OPTION form maps to its own statement type, paired by index with types.
        for (int i = 0; i < options.length; i++) {
            Parser set = new Parser("SET OPTION " + options[i], false, 0);
            set.preparse();
            assertEquals(types[i], set.getStatementType(), options[i]);
        }
    }

    @Test
    void boundNamedParameterAndReuse() throws Exception {
        Parser p = new Parser("SELECT a FROM t WHERE b = @x", false, 0);
        CacheParameter bound = new CacheParameter(0);
        bound.SetName("@x");
        // A parameter named @x is added before preparse, and the reference in the SQL gives a
        // count of 1.
        p.m_Parameters.add(bound);
        p.preparse();
        assertEquals(1, p.getParametersCount());

        PreParser reused = new PreParser();
        reused.PreParse("EXEC p 1, 2", new ArrayList<CacheParameter>());
        reused.PreParse("SELECT a FROM t WHERE b = 5", new ArrayList<CacheParameter>());
        // The first statement has two literals, yet the second parse's param info starts with 1,
        // so nothing carries over between parses.
        assertEquals(1, new CacheListReader(reused.ParamInfoGet()).getInt(), "one marker");

        TokenList tokens = new TokenList();
        tokens.Append(new Token(Token.TOKEN.ID, "A"));
        tokens.Append(new Token(Token.TOKEN.ID, "B"));
        assertEquals("A", tokens.GetToken(0).Lexeme);
        assertEquals("B", tokens.GetToken(1).Lexeme);
    }

    @Test
    void badNumericLiteralIsAnSQLException() {
        Parser p = new Parser("SELECT 2.5e+ FROM t", false, 0);
        // An exponent with no digits raises SQLException with this message.
        SQLException ex = assertThrows(SQLException.class, p::preparse);
        assertEquals("Invalid Numeric Constant", ex.getMessage());
    }
}
