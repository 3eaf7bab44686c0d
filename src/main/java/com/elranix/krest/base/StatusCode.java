/*
 * Maps an HTTP error status code to its reason phrase through one static switch. The private
 * constructor means callers outside the class cannot create an instance, so all use goes through
 * the static method.
 */
package com.elranix.krest.base;

/**
 * The standard reason phrases of the HTTP error status codes.
 */
public final class StatusCode {
    
    /**
     * The private constructor keeps callers outside the class from creating instances of what is
     * only a holder for a static lookup.
     */
    private StatusCode(){
    }
    
    /**
     * Return the reason phrase of the given 4xx or 5xx status code, or null
     * when the code has none.
     */
    public static String getStatusMessage(int status){
        // Each listed code returns its phrase at once, and any other code falls to the default
        // null. For example, 404 gives "Not Found", while 200, 301, 418 or a negative value give
        // null, so callers must handle a missing phrase.
        switch(status){
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 412: return "Precondition Failed";
            case 413: return "Payload Too Large";
            case 414: return "URI Too Long";
            case 415: return "Unsupported Media Type";
            case 416: return "Range Not Satisfiable";
            case 417: return "Expectation Failed";
            // The codes from 418 through 425 have no case here, so they yield null like any
            // unlisted code.
            case 426: return "Upgrade Required";
            case 428: return "Precondition Required";
            case 429: return "Too Many Requests";
            case 431: return "Request Header Fields Too Large";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            case 505: return "HTTP Version Not Supported";
            case 511: return "Network Authentication Required";
            // Null rather than an exception, so an unknown code never stops the caller.
            default: return null;
        }
    }
    
}
