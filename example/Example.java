import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A short example of the driver: connects to the stand-in server started as README.md says,
 * creates a table, inserts two rows with a prepared statement, selects them and prints them.
 * <p>
 * Run from the project directory: {@code java -cp target/classes example/Example.java PORT}
 */
public class Example {

    public static void main(String[] args) throws SQLException {
        String port = args.length > 0 ? args[0] : "56000";
        String url = "jdbc:Cache://127.0.0.1:" + port + "/USER";
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS")) {
            Statement st = c.createStatement();
            st.execute("DROP TABLE IF EXISTS people");
            st.execute("CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(40), born DATE)");

            try (PreparedStatement insert = c.prepareStatement("INSERT INTO people (id, name, born) VALUES (?, ?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "Ada");
                insert.setDate(3, Date.valueOf("1815-12-10"));
                insert.executeUpdate();
                insert.setInt(1, 2);
                insert.setString(2, "Alan");
                insert.setDate(3, Date.valueOf("1912-06-23"));
                insert.executeUpdate();
            }

            try (ResultSet rs = st.executeQuery("SELECT id, name, born FROM people ORDER BY id")) {
                while (rs.next())
                    System.out.println(rs.getInt("id") + " " + rs.getString("name") + " " + rs.getDate("born"));
            }
        }
    }
}
