<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<%-- The manager page of the GuessingServlet (op=manage): the status of the VariantGuess pool. --%>
<html>
<head><title>Guessing manager</title></head>
<body>
<h1>Guessing manager</h1>
<ul>
<% for (String s : (List<String>) request.getAttribute("vpstatus")) { %>
<li><%= s %></li>
<% } %>
</ul>
<p><a href="Guessing?op=dophaseout">phase out</a> (unload the grammars) |
<a href="Guessing?op=endphaseout">end phase out</a> (reload them) |
<a href="Guessing">main page</a></p>
</body>
</html>
