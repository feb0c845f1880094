<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><% response.setStatus(500); %><!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>ZENTEREL ERROR</h1>
<p>The request could not be processed.</p>
</body>
</html>
