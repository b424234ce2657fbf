<!DOCTYPE html>
<html>
<head><title>Repository connector resources</title></head>
<body>
<h1>Resources</h1>
<table border="1">
  <tr><th>Repository</th><th>Path</th><th>Dalverix URI</th><th>Last modified</th><th>Locales</th></tr>
  <#list resources as resource>
  <tr>
    <td>${resource.repositoryKey}</td>
    <td>${resource.repositoryPath}</td>
    <td>${resource.dalverixUri}</td>
    <td><#if resource.lastModified??>${resource.lastModified?datetime}</#if></td>
    <td><#list resource.localesMapping as dalverixId, customId>${dalverixId} = ${customId!""}<br/></#list></td>
  </tr>
  </#list>
</table>
</body>
</html>
