/*
 * Replaces the container's default error report with a serialized Result body for error responses
 * that have no content yet. report decides whether to act and picks the format from the Accept
 * header; reportInJSON writes the Result with Jackson and reportInXML with JAXB. Both build the
 * Result from the response status, its status message and the throwable, with null data.
 */
package com.elranix.krest.container.error;

import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;

import java.io.IOException;
import java.io.Writer;

import javax.xml.bind.JAXB;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;
import org.codehaus.jackson.map.ObjectMapper;

public class ServiceCustomError extends ErrorReportValve {
    
    /**
     * Write failures of any kind are logged through the container logger when one exists and are
     * not rethrown.
     */
    protected void reportInJSON(Response response, Throwable throwable){
        
        Result<Object> res = new Result<Object>(response.getStatus(), 
                StatusCode.getStatusMessage(response.getStatus()), null, throwable);
        ObjectMapper map = new ObjectMapper();
        
        try{
            response.setContentType("application/json;charset=UTF-8");
            Writer write = response.getWriter();
            map.writeValue(write, res);
        }catch(IOException ex){
            if(null != this.getContainer().getLogger()){
                this.getContainer().getLogger().error(ex);
            }            
        }catch(Exception ex){
            if(null != this.getContainer().getLogger()){
                this.getContainer().getLogger().error(ex);
            }            
        }
    }
    
    protected void reportInXML(Response response, Throwable throwable){
        
        Result<Object> res = new Result<Object>(response.getStatus(), 
                StatusCode.getStatusMessage(response.getStatus()), null, throwable);
        
        try{
            response.setContentType("application/xml;charset=UTF-8");
            Writer write = response.getWriter();
            JAXB.marshal(res, write);
        }catch(IOException ex){
            if(null != this.getContainer().getLogger()){
                this.getContainer().getLogger().error(ex);
            }            
        }catch(Exception ex){
            if(null != this.getContainer().getLogger()){
                this.getContainer().getLogger().error(ex);
            }            
        }
    }
    
    @Override
    protected void report(Request request, Response response, Throwable throwable) {
        int responseCode = response.getStatus();
        
        // If an error has occurred that prevented the response from being
        // generated then there will be no content-length header
        if (responseCode < 400 || response.getContentLength() > 0) {            
            return;
        }else{
            String accept = request.getHeader("accept");
            
            // With no Accept header, XML is the default.
            if(null == accept){
                reportInXML(response, throwable);
                return;
            }
            
            System.out.println("Accept: " + accept);
            System.out.println(request.getContentType());
            // Any Accept value containing the lowercase text json selects JSON, for example
            // application/vnd.api+json; a value with JSON in capitals falls through to XML.
            if(accept.contains("application/json") || accept.contains("json")){
                reportInJSON(response, throwable);   
            }else{
                reportInXML(response, throwable);
            }
        }
    }

}
