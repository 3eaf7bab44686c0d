/*
 * Read-only holder for one user row from the realm: the database user id, the stored password
 * (already trimmed), and the active and deleted flags that authenticate checks before the
 * password.
 */
package com.elranix.krest.container.auth;

public final class UserDetails {
    private String userId;
    private String userPassword;
    private boolean m_IsActive;
    private boolean m_IsDeleted;
    
    public UserDetails(String userId, String password, boolean isActive, boolean isDeleted){
        this.userId = userId;
        this.userPassword = password;
        this.m_IsActive = isActive;
        this.m_IsDeleted = isDeleted;
    }
    
    public String getUserId(){
        return userId;
    }
    
    public String getUserPassword(){
        return userPassword;
    }
    
    public boolean isActive(){
        return m_IsActive;
    }
    
    public boolean isDeleted(){
        return m_IsDeleted;
    }

}
