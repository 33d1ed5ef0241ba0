<%@ taglib uri="urn:com.cj.weblog" prefix="weblog" %>
<weblog:ping endpoint="${param.endpoint}" name="${param.name}" url="${param.url}"
             proxyHost="${param.proxyHost}" proxyPort="${param.proxyPort}"
             idError="error" idMessage="message"/>
<%= error %>|<%= message %>
