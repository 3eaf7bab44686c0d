package com.elranix.krest.base;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of a service response: its status, message and data, and the text
 * of the error that caused it, if any. Written as JSON by Jackson and as XML
 * by JAXB.
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class Result<T> {
    private int status;
    private String message;
    private T data;
    private String error;
    
    // JAXB needs a no-arg constructor
    protected Result(){
    }
    
    public Result(int status, String message, T data, Throwable throwable){
        this.status = status;
        this.message = message;
        this.data = data;
        // Only the throwable's message is kept, never its stack trace. A null throwable leaves
        // error null.
        this.error = (null == throwable) ? null : throwable.getMessage();
    }
    
    public int getStatus(){
        return status;
    }
    
    public String getMessage(){
        return message;
    }
    
    public T getData(){
        return data;
    }
    
    public String getError(){
        return error;
    }

}
