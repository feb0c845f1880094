<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><% response.setStatus(503); %><!DOCTYPE html>
<html>
<head><title>Service Unavailable</title></head>
<body>
<h1>ZENTEREL EMERGENCY</h1>
<p>The service is under maintenance.</p>
</body>
</html>
