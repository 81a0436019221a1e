<!DOCTYPE html>
<html><head><title>ExistBUS login</title></head>
<body><h1>ExistBUS login</h1>
<% if (request.getAttribute("ipAddress") != null) { %><p>User already logged in from <%= request.getAttribute("ipAddress") %></p><% } %>
<form method="post" action="j_security_check">
  User <input name="j_username"> Password <input type="password" name="j_password">
  <input type="submit" value="Login">
</form></body></html>
