package com.selberix.jdbc.preparser;

import static org.junit.jupiter.api.Assertions.*;

import com.selberix.jdbc.preparser2.StatementTypes;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;

class ParserTest {

    @Test
    void selectLiteralsBecomeParameters() throws Exception {
        Parser p = new Parser("SELECT name FROM people WHERE city = 'Oslo' AND age > 30 AND id = ?", false, 0);
        p.preparse();
        assertEquals(PreParser.SELECT, p.getStatementType());
        String sql = p.getPreparsedSQL();
        assertTrue(sql.contains(":%qpar(1)") && sql.contains(":%qpar(2)") && sql.contains(":%qpar(3)"), sql);
        assertFalse(sql.contains("Oslo"), sql);
        List<StatementTypes.Parameter> pars = p.getParameters();
        assertEquals(3, pars.size());
        assertEquals("Oslo", pars.get(0).value);
        assertEquals("30", String.valueOf(pars.get(1).value));
        assertEquals("?", pars.get(2).value);
        assertEquals(3, p.getParametersCount());
        assertTrue(p.getParamInfo().getLength() > 0);
    }

    @Test
    void callWithReturnValue() throws Exception {
        Parser p = new Parser("{? = call f(?)}", false, 0);
        p.preparse();
        assertEquals(PreParser.CALLWITHRESULT, p.getStatementType());
        assertEquals(2, p.getParametersCount());
    }

    @Test
    void badNumericLiteralIsAnSQLException() {
        Parser p = new Parser("SELECT 2.5e+ FROM t", false, 0);
        SQLException ex = assertThrows(SQLException.class, p::preparse);
        assertEquals("Invalid Numeric Constant", ex.getMessage());
    }
}
