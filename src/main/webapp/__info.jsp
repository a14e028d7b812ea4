<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The view NEROne.doGet forwards to: the version, build date and resources date it sets. --%>
<html>
<head><title>NEROne</title></head>
<body>
<h1>NEROne</h1>
<table>
<tr><td>version</td><td><%= request.getAttribute("version") %></td></tr>
<tr><td>built</td><td><%= request.getAttribute("date") == null ? "" : request.getAttribute("date") %></td></tr>
<tr><td>resources</td><td><%= request.getAttribute("resources") %></td></tr>
</table>
</body>
</html>
