/*
 * Authenticates container users against database tables over JDBC. It builds on the inherited
 * realm by adding active and deleted account flags and a second, application-level source of
 * roles. authenticate loads one user row through getUserPassword, which runs the query built by
 * credentials, and rejects missing, inactive, deleted or mismatched accounts. It then collects
 * role names through getRoles, which runs primaryRoles and applicationRoles, and wraps the result
 * in a KrestPrincipal. The inherited connection and the lazily prepared statements are shared
 * across calls, and close drops the application role statement so it is prepared again on the next
 * connection.
 */
package com.elranix.krest.container.auth;

import com.elranix.krest.container.principal.KrestPrincipal;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.catalina.realm.JDBCRealm;

public class JDBCServiceRealm extends JDBCRealm {
    
    // Specific SQL attributes and statements
    private static final boolean useIsDeleted = true;
    private static final boolean useIsActive = true;        
    
    // Used by credentials SQL
    protected String userTableId = "usr_id";
    /**
     * Column names for the user table, read back by position in getUserPassword: id first, then
     * password, active flag and deleted flag, so the SELECT order in credentials must stay in
     * step.
     */
    protected String userTableUserName = "usr_username";
    protected String userTablePassword = "usr_password";
    protected String userTableIsActive = "usr_is_active";    
    /**
     * Store is_deleted flag from the database here... in JDBCRealm this is not
     * implemented but it is needed here!
     */
    protected String userTableIsDeleted = "is_deleted";
    
    // Used by primary roles SQL
    protected String primaryRoleTable = "krf_role";
    /**
     * Join columns for the primary role query; the user id and role name columns are written there
     * without a table prefix.
     */
    protected String primaryRoleId = "role_id";
    protected String primaryUserRoleTable = "krf_user_role";
    protected String primaryRoleTableUserId = "usr_id";    
    protected String primaryRoleTableUserRole = "role_name";    
    
    // Used by application roles SQL
    protected String appRoleTable = "krf_application_role";
    /**
     * Tables and columns for the application role query; each side of the join has its own id
     * setting, though both default to the same column name.
     */
    protected String appRoleUserTable = "krf_user_application";
    protected String appRoleName = "app_role_name";
    protected String appRoleJoinId = "app_role_id";
    protected String appRoleUserJoinId = "app_role_id";
    protected String appRoleUserId = "usr_id"; 
    
    /**
     * The PreparedStatement for Application Roles
     */
    protected PreparedStatement preparedApplicationRoles;
    
    
    /**
     * Checks run in a fixed order: missing row, inactive, deleted, then wrong password. Each
     * rejection returns null with the same trace message, so the log does not show which check
     * failed. Being synchronized, it serialises use of the shared connection and cached statements
     * with the other synchronized methods.
     */
    @Override
    public synchronized Principal authenticate(
                                            Connection dbConnection, 
                                            String username, 
                                            String credentials) {
        // Protect against NPE which can occur if connection fails
        if (username == null || credentials == null) {
            // Returning here keeps a null name or password away from the query and the comparison
            // below.
            return null;
        }
        
        // Look up the user's credentials
        UserDetails dbCredentials = getUserPassword(username);

        // getUserPassword returns null both when no row matches and when every attempt throws, so
        // a database outage also reads as a failed login.
        if (dbCredentials == null) {
            if(containerLog.isTraceEnabled())
                containerLog.trace(sm.getString("jdbcRealm.authenticateFailure", username));
            return (null);
        }
        
        // Validate whether user account is active
        if(!dbCredentials.isActive()){
            if(containerLog.isTraceEnabled())
                containerLog.trace(sm.getString("jdbcRealm.authenticateFailure", username));
            return null;
        }
        
        // Validate whether user account is deleted
        if(dbCredentials.isDeleted()){
            if(containerLog.isTraceEnabled())
                containerLog.trace(sm.getString("jdbcRealm.authenticateFailure", username));
            return null;
        }
        
        // Validate the credentials specified by the user
        boolean validated = false;
        // With a digest configured the stored value is compared ignoring case, so 'A1B2' matches
        // 'a1b2'; otherwise the match must be exact. The stored value was trimmed in
        // getUserPassword, but the supplied credentials are not.
        if (hasMessageDigest()) {            
            // Hex hashes should be compared case-insensitive
            validated = (digest(credentials)
                    .equalsIgnoreCase(dbCredentials.getUserPassword()));
        } else {            
            validated = (digest(credentials).equals(dbCredentials.getUserPassword()));
        }
        
        if (!validated) {
            if (containerLog.isTraceEnabled())
                containerLog.trace(sm.getString("jdbcRealm.authenticateFailure", username));
            return null;
        }

        if (containerLog.isTraceEnabled())
            containerLog.trace(sm.getString("jdbcRealm.authenticateSuccess", username));
        
        // Roles are looked up by the database user id, not the login name, and that id also
        // becomes both the principal's name and its userId; if both role attempts fail, getRoles
        // returns null and that null goes into the principal.
        ArrayList<String> roles = getRoles(dbCredentials.getUserId());

        // Create and return a suitable Principal for this user
        return (new KrestPrincipal(this, 
                dbCredentials.getUserId(),
                credentials, 
                roles,
                dbCredentials.getUserId()));

    }    
        
    
    /**
     * Builds the credentials query once and caches it in the inherited preparedCredentials, tied
     * to the connection it was prepared on; each call only rebinds the user name.
     */
    @Override
    protected PreparedStatement credentials(Connection dbConnection, String username) 
                                                        throws SQLException {
        if (preparedCredentials == null) {
            // With the defaults this selects usr_id, usr_password, usr_is_active and is_deleted
            // from the configured userTable where usr_username matches the bound name.
            StringBuffer sb = new StringBuffer("SELECT ");
            
            sb.append(userTableId);
            sb.append(",");
            sb.append(userTablePassword);
            sb.append(",");
            sb.append(userTableIsActive);
            sb.append(",");
            sb.append(userTableIsDeleted);
            sb.append(" FROM ");
            sb.append(userTable);
            sb.append(" WHERE ");
            sb.append(userTableUserName);
            sb.append(" = ?");
            
            if(containerLog.isDebugEnabled()){
                containerLog.debug("credentials query: "+sb.toString());
            }
            
            preparedCredentials = dbConnection.prepareStatement(sb.toString());
        }
        
        // A null name is bound as SQL NULL; because '= NULL' is never true in SQL, the query then
        // returns no row and the caller gets null.
        if (username == null) {
            preparedCredentials.setNull(1, java.sql.Types.VARCHAR);
        } else {
            preparedCredentials.setString(1, username);
        }
        
        return preparedCredentials;
    }
    
    /**
     * Return the Password associated with the given user name.
     */
    protected synchronized UserDetails getUserPassword(String username) {
        
        // Makes up to four attempts. Each SQLException closes the connection and counts one
        // attempt down, and the third attempt (counter at 2) also closes and reopens before
        // querying. A missing row returns null at once; only exceptions use up attempts.
        UserDetails details = null;
        
        // Look up the user's credentials
        String dbCredentials = null;
        String dbUserId = null;
        boolean isDeleted = false;
        boolean isActive = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int numberOfTries = 4;
        
        while (numberOfTries > 0) {
            try {
                // Ensure that we have an open database connection
                if(numberOfTries == 2){
                    // Closing first makes the third attempt run on a fresh connection rather than
                    // whatever open() would otherwise keep.
                    close(dbConnection);
                    open();
                }else{
                    open();
                }
                
                // Acquire a Statement if we do not have one already
                try{
                    stmt = credentials(dbConnection, username);
                    rs = stmt.executeQuery();
                    // Only the first matching row is read; if several rows share a user name, the
                    // database's row order decides which one is used.
                    if (rs.next()) {
                        dbUserId = rs.getString(1);
                        dbCredentials = rs.getString(2);
                        // getBoolean maps SQL NULL to false, so a null active flag rejects the
                        // user and a null deleted flag counts as not deleted.
                        isActive = rs.getBoolean(3);
                        isDeleted = rs.getBoolean(4);
                    }

                    rs.close();
                    rs = null;

                    // Covers both no matching row and a row whose password column is NULL.
                    if (dbCredentials == null) {
                        return null;
                    }

                    // Trimming drops padding such as a CHAR column adds, so 'abc   ' becomes 'abc'
                    // before authenticate compares it.
                    dbCredentials = dbCredentials.trim();

                    return new UserDetails(dbUserId, dbCredentials, isActive, isDeleted);
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (SQLException e) {
                            containerLog.warn(sm.getString("jdbcRealm.abnormalCloseResultSet"));
                        }
                    }
                    // Runs on both the return path and the exception path, ending the read
                    // transaction; an exception thrown by commit itself is caught below and costs
                    // an attempt.
                    dbConnection.commit();
                }
            } catch (SQLException e) {
                // Log the problem for posterity
                containerLog.error(sm.getString("jdbcRealm.exception"), e);
                // Closing through the override below also clears the cached application role
                // statement before the loop opens a connection again.
                if(dbConnection != null){
                    close(dbConnection);
                }
                numberOfTries--;
            } 
        }
        // Reached only after four exceptions, so a caller cannot tell this apart from an unknown
        // user.
        return null;
    }
    
    /**
     * Return the Roles (primary AND application roles) associated with the given user name.
     */
    protected ArrayList<String> getRoles(String user_id) {
        
        // Get a Connection to the database
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Two attempts with no forced reopen. Since roleList is created inside the loop, a failure
        // after the primary roles were read discards them and both queries run again.
        int numberOfTries = 2;
        
        while(numberOfTries>0){
            try {
                // Ensure that we have an open database connection
                open();
                if(containerLog.isDebugEnabled()){
                    containerLog.debug("Adding user roles starting...");
                }
                try{
                    ArrayList<String> roleList = new ArrayList<String>();

                    // Look up the user's PRIMARY roles
                    // Acquire a Statement if we do not have one already
                    stmt = primaryRoles(dbConnection, user_id);
                    // Primary roles come first and application roles are appended after them;
                    // names found in both sources are kept twice, null names are skipped, and each
                    // name is trimmed.
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        String role = rs.getString(1);
                        if (null != role) {
                            roleList.add(role.trim());
                            if(containerLog.isDebugEnabled()){
                                containerLog.debug(role.trim());
                            }
                        }
                    }
                    rs.close();
                    rs = null;

                    // Look up the user's APPLICATION roles
                    // Acquire a Statement if we do not have one already
                    stmt = applicationRoles(dbConnection, user_id);
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        String role = rs.getString(1);
                        if (null != role) {
                            roleList.add(role.trim());
                            if(containerLog.isDebugEnabled()){
                                containerLog.debug(role.trim());
                            }
                        }
                    }                
                    rs.close();
                    rs = null;

                    if(containerLog.isDebugEnabled()){
                        containerLog.debug("Adding user roles done!");
                    }
                    
                    // Return the list of roles
                    return roleList;
                    
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (SQLException e) {
                            containerLog.warn(sm.getString("jdbcRealm.abnormalCloseResultSet"));
                        }
                    }
                    // Commits after both queries, also while an exception is propagating; a failed
                    // commit is retried like a failed query.
                    dbConnection.commit();
                }
            } catch (SQLException e) {
                // Log the problem for posterity
                containerLog.error(sm.getString("jdbcRealm.exception"), e);
                if(dbConnection != null){
                    close(dbConnection);
                }
                numberOfTries--;
            }
        }

        // Returned after two failed attempts, in place of a list.
        return null;

    }
    
    /**
     * The PreparedStatement as a primary roles query.
     */
    protected synchronized PreparedStatement primaryRoles(Connection dbConnection, String user_id) 
                                                                        throws SQLException {
        // Construct the prepared statement if necessary
        if (this.preparedRoles == null) {
            
            // With the defaults this yields SELECT role_name FROM krf_user_role LEFT JOIN krf_role
            // ON krf_user_role.role_id=krf_role.role_id WHERE usr_id = ?; a user role row with no
            // matching role gives a null name, which getRoles skips.
            StringBuffer sb = new StringBuffer("SELECT ");
            
            sb.append(primaryRoleTableUserRole);
            sb.append(" FROM ");
            sb.append(primaryUserRoleTable);
            sb.append(" LEFT JOIN ");
            sb.append(primaryRoleTable);
            sb.append(" ON ");
            sb.append(primaryUserRoleTable);
            sb.append(".");
            sb.append(primaryRoleId);
            sb.append("=");
            sb.append(primaryRoleTable);
            sb.append(".");
            sb.append(primaryRoleId);
            sb.append(" WHERE ");
            sb.append(primaryRoleTableUserId);
            sb.append(" = ?");
                        
            this.preparedRoles = 
                dbConnection.prepareStatement(sb.toString());
        }
        // Populate the prepared statement
        preparedRoles.setString(1, user_id);
        return preparedRoles;
    }    
    
    /**
     * The PreparedStatement as a application roles query.
     */
    protected synchronized PreparedStatement applicationRoles(Connection dbConnection, String user_id)
            throws SQLException {
        // Construct the prepared statement if necessary
        if (this.preparedApplicationRoles == null) {
            
            // Same shape as the primary role query: the user's rows in appRoleUserTable are joined
            // to appRoleTable and appRoleName is selected, prepared once per connection and
            // rebound with each user id.
            StringBuffer sb = new StringBuffer("SELECT ");
            
            sb.append(appRoleName);
            sb.append(" FROM ");
            sb.append(appRoleUserTable);
            sb.append(" LEFT JOIN ");
            sb.append(appRoleTable);
            sb.append(" ON ");
            sb.append(appRoleUserTable);
            sb.append(".");
            sb.append(appRoleUserJoinId);
            sb.append("=");
            sb.append(appRoleTable);
            sb.append(".");
            sb.append(appRoleJoinId);
            sb.append(" WHERE ");
            sb.append(appRoleUserId);
            sb.append(" = ?");
            
            System.out.println(sb.toString());
                        
            this.preparedApplicationRoles = 
                    dbConnection.prepareStatement(sb.toString());
        }
        // Populate the prepared statement
        preparedApplicationRoles.setString(1, user_id);
        return preparedApplicationRoles;
    } 
    
    /**
     * Close the connection, and drop the application roles statement prepared on it.
     */
    @Override
    protected void close(Connection dbConnection) {
        // Cleared before the inherited close so that applicationRoles prepares a new statement on
        // the next connection instead of reusing one from the closed connection.
        this.preparedApplicationRoles = null;
        super.close(dbConnection);
    }
    
}
