/*
 * Checks the error bodies Tomcat writes for a missing page and a failed login, with the format
 * chosen by the request's Accept header. Each request goes over a raw socket with exactly the
 * given headers, and the tests match fragments of the full response text instead of parsing it.
 */
package com.elranix.krest.container.error;

import static com.elranix.krest.container.KrestTomcat.get;
import static com.elranix.krest.container.KrestTomcat.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.krest.container.KrestTomcat;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceCustomErrorTest {
    
    @BeforeClass
    public static void startTomcat() throws Exception {
        KrestTomcat.start();
    }
    
    @Test
    public void writesJsonWhenAcceptAsksForIt() throws Exception {
        // /missing has no page, so the JSON body starts with the status and then its reason
        // phrase, followed by more fields.
        String notFound = get("/missing", "Accept: application/json");
        assertEquals(404, status(notFound));
        assertTrue(notFound, notFound.contains("{\"status\":404,\"message\":\"Not Found\","));
        
        // A request to the protected path with no Authorization header fails the login with 401
        // "Unauthorized".
        String failedLogin = get("/secure/page", "Accept: application/json");
        assertEquals(401, status(failedLogin));
        assertTrue(failedLogin, failedLogin.contains("{\"status\":401,\"message\":\"Unauthorized\","));
    }
    
    @Test
    public void writesXmlWhenAcceptHasNoJson() throws Exception {
        // An Accept value with no JSON type gives the XML form, with a result root element.
        String response = get("/missing", "Accept: application/xml");
        assertEquals(404, status(response));
        assertTrue(response, response.contains("<result>"));
        assertTrue(response, response.contains("<status>404</status>"));
        assertTrue(response, response.contains("<message>Not Found</message>"));
    }
    
    @Test
    public void writesXmlWhenThereIsNoAccept() throws Exception {
        // With no Accept header at all, the tests expect XML as the default.
        String response = get("/missing");
        assertEquals(404, status(response));
        assertTrue(response, response.contains("<status>404</status>"));
    }
    
}
