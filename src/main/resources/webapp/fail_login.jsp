<!DOCTYPE html>
<html><head><title>ExistBUS login failed</title></head>
<body><h1>Login failed</h1><a href="login.jsp">Try again</a></body></html>
