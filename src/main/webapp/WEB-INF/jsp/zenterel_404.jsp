<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><% response.setStatus(404); %><!DOCTYPE html>
<html>
<head><title>Not Found</title></head>
<body>
<h1>ZENTEREL 404</h1>
<p>The page was not found.</p>
</body>
</html>
