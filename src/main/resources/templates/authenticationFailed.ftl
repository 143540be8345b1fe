<!DOCTYPE html>
<html>
<head><title>Sign-in failed</title></head>
<body>
<p>Sign-in failed.</p>
<p><a href="/LoginManual.do">Back to the login page</a></p>
</body>
</html>
