<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Client start file unavailable</title></head>
<body>
<p>The client start file cannot be served: no application launch is waiting in this session, or its file was already served.</p>
</body>
</html>
