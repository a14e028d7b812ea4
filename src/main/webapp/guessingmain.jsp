<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The main page of the GuessingServlet (no op): the test form and the links to the manager. --%>
<html>
<head><title>Guessing</title></head>
<body>
<h1>Guessing</h1>
<p><a href="Guessing?op=manage">manage</a></p>
<form action="Guessing" method="post" enctype="multipart/form-data">
<p><input type="radio" name="guessingtestsource" value="rss" checked="checked"/> RSS file
<input type="file" name="guessingtestrssxml"/></p>
<p><input type="radio" name="guessingtestsource" value="free"/> free text in language
<input type="text" name="guessingtestfreelang" value="en" size="3"/><br/>
<textarea name="guessingtestfreetext" rows="8" cols="80"></textarea></p>
<p><input type="checkbox" name="guessingtestvisual"/> show the guesses on a page (else the RSS as XML)</p>
<p><input type="submit" value="guess"/></p>
</form>
</body>
</html>
