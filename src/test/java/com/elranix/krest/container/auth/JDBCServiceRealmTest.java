/*
 * Tests the JDBC realm in two ways: end to end through the shared running Tomcat, and directly on
 * a standalone realm instance. Setup starts Tomcat once and merges roles and users with ids from
 * 9001 to 9006 into its file database. The HTTP tests send Basic credentials to a path that has no
 * page, so the tests expect 404 when the login and role check pass, 403 when the login passes but
 * the role is missing, and 401 when the login fails. The direct tests build a SHA-256 realm on the
 * same database and call authenticate.
 */
package com.elranix.krest.container.auth;

import static com.elranix.krest.container.KrestTomcat.get;
import static com.elranix.krest.container.KrestTomcat.status;
import static com.elranix.krest.container.KrestTomcat.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.krest.container.KrestTomcat;
import com.elranix.krest.container.principal.KrestPrincipal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.apache.catalina.core.StandardEngine;
import org.junit.BeforeClass;
import org.junit.Test;

public class JDBCServiceRealmTest {
    
    // SHA-256 of "secret", in capitals
    private static final String SECRET_SHA256 =
            "2BB80D537B1DA3E38BD30361AA855686BDE0EACD7162FEF6A25FE97BF527A25B";
    
    /**
     * Tomcat must be running before the updates, because the database URL is the one under
     * Tomcat's base folder.
     */
    @BeforeClass
    public static void startTomcatWithUsers() throws Exception {
        KrestTomcat.start();
        // MERGE with KEY updates the row that has the same id instead of inserting a second one,
        // so setup can run again against the same file database.
        update("MERGE INTO krf_role KEY (role_id) VALUES (?, ?)", 9001, "krest-user");
        update("MERGE INTO krf_role KEY (role_id) VALUES (?, ?)", 9002, "other");
        // Application role 9001 carries the name krest-user, so a user linked through
        // krf_user_application can reach that role without a primary role row.
        update("MERGE INTO krf_application_role KEY (app_role_id) VALUES (?, ?)", 9001, "krest-user");
        // test-primary gets krest-user through krf_user_role, while test-application, added next,
        // gets it only through its application link.
        user(9001, "test-primary", "secret", true, false);
        update("MERGE INTO krf_user_role VALUES (?, ?)", 9001, 9001);
        user(9002, "test-application", "secret", true, false);
        update("MERGE INTO krf_user_application VALUES (?, ?)", 9002, 9001);
        user(9003, "test-other-role", "secret", true, false);
        update("MERGE INTO krf_user_role VALUES (?, ?)", 9003, 9002);
        // These two users hold the right role but are marked inactive or deleted, so only those
        // flags can explain a refused login.
        user(9004, "test-inactive", "secret", false, false);
        update("MERGE INTO krf_user_role VALUES (?, ?)", 9004, 9001);
        user(9005, "test-deleted", "secret", true, true);
        update("MERGE INTO krf_user_role VALUES (?, ?)", 9005, 9001);
        // The stored password is the capitalised hex digest, and the user has only the application
        // role, so the realm must digest the input and also resolve application roles.
        user(9006, "test-digest", SECRET_SHA256, true, false);
        update("MERGE INTO krf_user_application VALUES (?, ?)", 9006, 9001);
    }
    
    private static void user(int id, String name, String password, boolean active,
            boolean deleted) throws Exception {
        // A VALUES list with no column names must match every column of krf_user in table order:
        // id, name, password, active, deleted.
        update("MERGE INTO krf_user KEY (usr_id) VALUES (?, ?, ?, ?, ?)",
                id, name, password, active, deleted);
    }
    
    private static int login(String name, String password) throws Exception {
        // The Basic credential is Base64 of "name:password" in UTF-8, for example
        // "test-primary:secret".
        String auth = Base64.getEncoder().encodeToString(
                (name + ":" + password).getBytes(StandardCharsets.UTF_8));
        // status() reads the three digits after "HTTP/1.x " at the start of the raw response.
        return status(get("/secure/page", "Authorization: Basic " + auth));
    }
    
    @Test
    public void letsAnActiveUserInAsItsUserId() throws Exception {
        // The login passes; there is no such page behind it
        assertEquals(404, login("test-primary", "secret"));
        List<String> log = Files.readAllLines(
                new File(KrestTomcat.BASE, "logs/access.log").toPath());
        String last = log.get(log.size() - 1);
        // The last access-log line must show 9001 as its second field, which is the user id and
        // not the login name "test-primary".
        assertTrue(last, last.matches("\\S+ 9001 .*\"GET /secure/page HTTP/1.0\" 404"));
    }
    
    @Test
    public void grantsRolesFromPrimaryAndApplicationRoles() throws Exception {
        assertEquals(404, login("test-application", "secret"));
        // test-other-role authenticates but holds only the role "other", so the protected path
        // answers 403, not 401.
        assertEquals(403, login("test-other-role", "secret"));
    }
    
    @Test
    public void refusesWrongPasswordUnknownInactiveAndDeletedUsers() throws Exception {
        // A wrong password, an unknown name, an inactive user and a deleted user must all get the
        // same 401.
        assertEquals(401, login("test-primary", "wrong"));
        assertEquals(401, login("test-nobody", "secret"));
        assertEquals(401, login("test-inactive", "secret"));
        assertEquals(401, login("test-deleted", "secret"));
    }
    
    /**
     * Builds a realm outside the server on a new engine, setting the container before start();
     * each caller must stop the realm it gets.
     */
    private static JDBCServiceRealm digestRealm() throws Exception {
        JDBCServiceRealm realm = new JDBCServiceRealm();
        realm.setContainer(new StandardEngine());
        realm.setDriverName("org.h2.Driver");
        realm.setConnectionURL(KrestTomcat.databaseUrl());
        realm.setUserTable("krf_user");
        realm.setDigest("SHA-256");
        realm.start();
        return realm;
    }
    
    @Test
    public void comparesDigestedPasswordsWithoutCase() throws Exception {
        JDBCServiceRealm realm = digestRealm();
        try {
            KrestPrincipal principal = (KrestPrincipal) realm.authenticate("test-digest", "secret");
            assertEquals("9006", principal.getUserId());
            assertTrue(principal.hasRole("krest-user"));
            // Sending the stored digest itself as the password must fail, which shows the realm
            // digests what it is given before comparing.
            assertNull(realm.authenticate("test-digest", SECRET_SHA256));
        } finally {
            realm.stop();
        }
    }
    
    @Test
    public void keepsApplicationRolesOnANewConnection() throws Exception {
        JDBCServiceRealm realm = digestRealm();
        try {
            assertTrue(((KrestPrincipal) realm.authenticate("test-digest", "secret")).hasRole("krest-user"));
            // Closes the connection, as an SQL error does, and opens a new one
            realm.stop();
            realm.start();
            assertTrue(((KrestPrincipal) realm.authenticate("test-digest", "secret")).hasRole("krest-user"));
        } finally {
            realm.stop();
        }
    }
    
}
