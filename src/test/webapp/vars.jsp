<%@ taglib uri="urn:com.cj.weblog" prefix="weblog" %>
<weblog:ping endpoint="${param.endpoint}" name="Only message" url="http://only.example/"
             idMessage="message">hidden body</weblog:ping>
message=<%= message %>
<weblog:ping endpoint="${param.endpoint}" name="" url="http://only.example/"
             idError="error">hidden body</weblog:ping>
error=<%= error %>
