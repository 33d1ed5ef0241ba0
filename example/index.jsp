<%@ taglib uri="urn:com.cj.weblog" prefix="weblog" %>
<html>
<body>
<h1>Ping a weblog update server</h1>
<form method="get">
  Name <input name="name">
  URL <input name="url">
  <input type="submit" value="Ping">
</form>
<% if (request.getParameter("name") != null) { %>
<weblog:ping endpoint="${initParam.endpoint}" name="${param.name}" url="${param.url}"
             idError="error" idMessage="message">This body is read and dropped.</weblog:ping>
<p>Error: <%= error %></p>
<p>Message: <%= message %></p>
<% } %>
</body>
</html>
