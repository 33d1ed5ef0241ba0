package com.cj.weblog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Ping Tag
 */
 
public class PingTag extends BodyTagSupport {
	/**
	 * This field shadows the inherited pageContext; doEndTag writes its page attributes through
	 * this one.
	 */
	PageContext pageContext;
   //attribs
    private String endpoint = "http://rpc.weblogs.com/RPC2";
    private String name = null;
    private String url = null;
    private String idError = null;
    private String idMessage = null;
    private String proxyHost = null;
    private String proxyPort = null;
    //body
    private String sBody = null;
   /**
    * sets proxyHost
    */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

   /**
    * returns proxyHost
    */
    public String getProxyHost() {
        return proxyHost;
    }
   /**
    * sets proxyPort
    */
    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

   /**
    * returns proxyPort
    */
    public String getProxyPort() {
        return proxyPort;
    }

   /**
    * sets endpoint
    */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

   /**
    * returns endpoint
    */
    public String getEndpoint() {
        return endpoint;
    }

   /**
    * sets name
    */
    public void setName(String name) {
        this.name = name;
    }

   /**
    * returns name
    */
    public String getName() {
        return name;
    }

   /**
    * sets url
    */
    public void setUrl(String url) {
        this.url = url;
    }

   /**
    * returns url
    */
    public String getUrl() {
        return url;
    }

   /**
    * sets idError
    */
    public void setIdError(String idError) {
        this.idError = idError;
    }

   /**
    * returns idError
    */
    public String getIdError() {
        return idError;
    }

	/**
     * sets idMessage
     */
     public void setIdMessage(String idMessage) {
     this.idMessage= idMessage;
    }

   /**
    * returns idMessage
    */
    public String getIdMessage() {
        return idMessage;
    }


    /**
     * Keeps the context in the field declared here, which doEndTag uses for its page-scope
     * attributes.
     */
    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }
    // body
    public int doAfterBody() {
        BodyContent bc = getBodyContent();
        if (bc != null) {
            // The body is captured once and cleared so it is not written to the page; SKIP_BODY
            // stops a second pass.
            sBody = bc.getString();
            bc.clearBody();
        }

        return SKIP_BODY;
    }


   /**
    * process end tag
    */
    public int doEndTag()
    throws JspException
    {
        StringBuffer sb = new StringBuffer("");
        //ensure non-null
        if(sBody == null)
            sBody = "";
        else 
            sBody = sBody.trim();
        // generate xml request to send
        sb.append ("<?xml version=\"1.0\"?>\n");
        sb.append ("<methodCall>\n");
        sb.append ("<methodName>weblogUpdates.ping</methodName>\n");
        sb.append ("<params>\n");
        sb.append ("<param>\n");
        // escapeXml keeps null as null, so an unset name is sent as the text "null".
        sb.append ("<value>" + escapeXml(this.name) + "</value>\n");
        sb.append ("</param>\n");
        sb.append ("<param>\n");
        sb.append ("<value>" + escapeXml(this.url) + "</value>\n");
        sb.append ("</param>\n");
        sb.append ("</params>\n");
        sb.append ("</methodCall>");
        String sXML = sb.toString();
        // post request
        String s = doPost(endpoint,sXML);
        // error, message
        boolean error = true;
        // Used when a reply arrives but holds no recognisable flerror; error stays true in that
        // case.
        String strMess = "could not parse response from " + endpoint;
        //request failed or error
        if(s == null)
        {
            error = true;
            strMess = "Could not get data from " + endpoint;
        }
        else
        { // process result
            // Raw substring match, so it finds the flag only when the tags are written with no
            // whitespace between them.
            String toFind = "flerror</name><value><boolean>";
            int istart = s.indexOf(toFind);
            // find
            if(istart > 0)
            {
                String s2 = s.substring(istart + toFind.length());
                int iend = s2.indexOf("</boolean>");
                if(iend > 0){
                    // get bool
                    String sb2Parse = s2.substring(0,iend).trim();
                    // Only "1" or "true" mean failure; any other text, e.g. "0" or "false", clears
                    // the error.
                    if((sb2Parse.equals("1"))||(sb2Parse.equals("true")))
                        error = true;
                    else
                        error = false;    
                    // find message
                    toFind = "message</name><value>";
                    // The message is searched from the start of the whole reply, not from after
                    // the flerror value.
                    istart = s.indexOf(toFind);
                    if(istart > 0){
                        String s3 = s.substring(istart + toFind.length());
                        iend = s3.indexOf("</value>");
                        if(iend > 0){
                            strMess = s3.substring(0,iend).trim();    
                        }
                    }
                }
            }
        }
        // if identifiers are passed, set them with 
        // the information we return to the page
        if(idError != null){
            // Stored as Boolean to match the java.lang.Boolean type that PingVars declares for
            // idError.
            pageContext.setAttribute(idError, new Boolean(error),PageContext.PAGE_SCOPE);
        } 
       // error message
        if(idMessage != null){
            pageContext.setAttribute(idMessage, strMess,PageContext.PAGE_SCOPE);
        } 
        // drop data
        dropData();
        //continue processing the page
        return EVAL_PAGE;
    }       


    public void release() {
        // Restores the defaults, including the endpoint, so a reused handler starts clean.
        dropData();
    }

   /**
    *   restore data to initial
    */
    private void dropData(){
        // attribs
        endpoint = "http://rpc.weblogs.com/RPC2";
        name = null;
        url = null;
        idError = null;
        idMessage = null;
        proxyHost = null;
        proxyPort = null;
        //body
        sBody = null;
    }

   /**
    * escapes XML special characters; null stays null
    */
    private static String escapeXml(String s){
        // Null passes through unchanged; the five XML special characters become entities, e.g.
        // "a&b" gives "a&amp;b".
        if(s == null)
            return null;
        StringBuffer out = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++){
            char c = s.charAt(i);
            switch(c){
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

   /**
     * post data using http
     * returns string with result
     */
    private String doPost(String strURL,String sPost){
        URL url = null;
        URLConnection conn = null;
        BufferedReader is = null;
        StringBuffer sb = new StringBuffer("");
        int iLen = 0;
        PrintWriter pwrite = null;
        Proxy proxy = null;
        // proxy
        if((proxyHost != null)&&(proxyPort!=null)&&(proxyHost.length() > 0)){
            /* set proxy settings */
            // for this connection alone, not JVM-wide; an empty host, as an unset
            // request-time value gives, means no proxy
            proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
        }
        try
        {
           // Send data
           url = new URL(strURL);
           conn = (proxy == null) ? url.openConnection() : url.openConnection(proxy);
           conn.setDoOutput(true);
           conn.setDoInput(true);
           //don't use a cached copy
           conn.setUseCaches (false);
           // info
           conn.setRequestProperty("content-type", "text/xml");
           conn.setRequestProperty("User-Agent", "Java");
           // Host
           String sHost = getHostInfo(endpoint);
           conn.setRequestProperty("Host", sHost);
           //output
           // UTF-8, which XML assumes when the declaration names no encoding
           pwrite= new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
           pwrite.print(sPost);
           // Closing the writer finishes the request body before the response is read below.
           pwrite.close();
           pwrite = null;
        }
        catch(Exception ex)
        {
            // Any failure before or during sending returns null, which doEndTag reports as "Could
            // not get data".
            return null;
        }
        try
        {
            // A content type such as "text/xml; charset=UTF-8" passes; a missing or non-text type
            // makes the ping count as failed.
            boolean mayReturn = isTextType(conn.getContentType());
            if(mayReturn == false)
                return null;
            //read from it
            try
            {
                // read as UTF-8, the encoding the request is sent in
                is = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                while ((iLen =is.read()) >= 0)
                {
                    if(mayReturn)
                        sb.append ((char)iLen);
                }
            }
            catch(Exception ex)
            {
                // close the stream opened before the failure
                if(is != null)
                    is.close();
            	return null;
            }
            // close input stream
            if(is != null)
                is.close();
        }
        catch(Exception ex)
        {
            return null;
        }
        return sb.toString();
    }

    private boolean isTextType(String strContentType){
        if(strContentType == null)
            return false;
        strContentType = strContentType.toUpperCase();
        return strContentType.startsWith("TEXT");
    }

    private String getHostInfo(String url){
        int istart = 0;
        String sRet = url;
        // strip scheme
        istart = sRet.indexOf("://");
        if(istart > 0)
            sRet = sRet.substring(istart + 3);
        // strip path
        istart = sRet.indexOf("/");
        if(istart > 0)
            sRet = sRet.substring(0,istart);
        // strip query
        istart = sRet.indexOf("?");
        if(istart > 0)
            sRet = sRet.substring(0,istart);
        // strip fragment
        istart = sRet.indexOf("#");
        if(istart > 0)
            sRet = sRet.substring(0,istart);
        // strip parameters
        istart = sRet.indexOf(";");
        if(istart > 0)
            sRet = sRet.substring(0,istart);
        return sRet;
    }



}
