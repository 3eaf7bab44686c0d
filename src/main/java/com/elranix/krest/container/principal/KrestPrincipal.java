/*
 * Extends the container's generic principal with a separate user id that is fixed at construction;
 * JDBCServiceRealm passes the database user id as both the principal name and this id.
 */
package com.elranix.krest.container.principal;

import java.util.List;

import org.apache.catalina.Realm;
import org.apache.catalina.realm.GenericPrincipal;

public class KrestPrincipal extends GenericPrincipal{
    
    private static final long serialVersionUID = 201302071138L;
    protected String m_UserId;
    
    public KrestPrincipal(Realm realm, String name, String password,
            List<String> roles, String userId){
        super(realm, name, password, roles);
        m_UserId = userId;
    }
    
    public String getUserId(){
        return m_UserId;
    }
    
}
