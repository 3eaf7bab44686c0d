package com.elranix.krest.container;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Scanner;

import org.apache.catalina.startup.Bootstrap;

/**
 * Test helper: starts Tomcat once, through its own Bootstrap, from the repo's
 * base folder (the server.xml that the README's start uses), and talks to it
 * and to its database.
 */
public final class KrestTomcat {
    
    public static final File BASE = new File("tomcat").getAbsoluteFile();
    private static Bootstrap tomcat;
    
    /**
     * Synchronized with a null check so that every test class in the JVM shares one Tomcat. Later
     * calls reuse it, and nothing here stops it.
     */
    public static synchronized void start() throws Exception {
        if (tomcat == null) {
            // Both properties must be set before Bootstrap is built, so that it reads its
            // configuration from BASE.
            System.setProperty("catalina.base", BASE.getPath());
            System.setProperty("catalina.home", BASE.getPath());
            tomcat = new Bootstrap();
            tomcat.start();
        }
    }
    
    public static String databaseUrl() {
        // AUTO_SERVER=TRUE lets the tests and Tomcat open the same H2 file at the same time.
        return "jdbc:h2:file:" + BASE + "/data/krest;AUTO_SERVER=TRUE";
    }
    
    /** Runs one statement with the given values on Tomcat's database. */
    public static void update(String sql, Object... values) throws SQLException {
        // A new connection is opened for each call and is always closed in finally.
        Connection con = DriverManager.getConnection(databaseUrl());
        try {
            PreparedStatement stmt = con.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        } finally {
            con.close();
        }
    }
    
    /** Sends a GET with exactly the given header lines; returns the whole response. */
    public static String get(String path, String... headers) throws IOException {
        Socket socket = new Socket("localhost", 8080);
        try {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            // HTTP/1.0 makes the server close the socket after the response. The "\A" delimiter
            // then reads up to that end of stream.
            out.write("GET " + path + " HTTP/1.0\r\n");
            for (String header : headers) {
                out.write(header + "\r\n");
            }
            out.write("\r\n");
            out.flush();
            Scanner in = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A");
            // Returns an empty string when the server closes without sending a byte.
            return in.hasNext() ? in.next() : "";
        } finally {
            socket.close();
        }
    }
    
    public static int status(String response) {
        // Characters 9 to 11 of a status line hold the code, for example "HTTP/1.1 404 Not Found"
        // gives "404". A shorter response throws.
        return Integer.parseInt(response.substring(9, 12));
    }
    
}
