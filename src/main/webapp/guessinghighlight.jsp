<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,it.jrc.rss.RSS,it.jrc.rss.RSSItem,it.jrc.rss.SimpleElement,it.jrc.rss.SimpleAttribute" %>
<%-- The result page of the test form with "show the guesses on a page": per item its text and
     its guesses (emm:guess) and the grammar's matches (emm:extractg). --%>
<%!
    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
%>
<html>
<head><title>Guessing result</title></head>
<body>
<h1>Guessing result</h1>
<p>source: <%= esc((String) request.getAttribute("source")) %>, language used:
<%= esc((String) request.getAttribute("usedlanguage")) %>, in <%= request.getAttribute("duration") %></p>
<% for (RSSItem rssi : ((RSS) request.getAttribute("rss")).getItems()) { %>
<h2><%= esc(rssi.getTitle()) %></h2>
<p><%= esc(rssi.getText()) %></p>
<% for (String name : new String[] { "emm:guess", "emm:extractg" }) {
       List<SimpleElement> lse = rssi.getElements(name);
       if (lse == null) { continue; } %>
<table border="1">
<tr><th><%= name %></th><th>attributes</th></tr>
<% for (SimpleElement se : lse) { %>
<tr><td><b><%= esc(se.getValue()) %></b></td><td>
<% for (SimpleAttribute sa : se.getAttributes()) { %><%= esc(sa.name) %>=<%= esc(sa.value) %> <% } %>
</td></tr>
<% } %>
</table>
<% } %>
<% } %>
<p><a href="Guessing">main page</a></p>
</body>
</html>
