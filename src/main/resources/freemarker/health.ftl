<!DOCTYPE html>
<html>
<head><title>Repository connector health</title></head>
<body>
<h1>Components</h1>
<table border="1">
  <tr><th>Component</th><th>Status</th><th>Parameters</th></tr>
  <#list components as component>
  <tr>
    <td>${component.name}</td>
    <td><#if component.ok>OK<#else>Error: ${component.error!""}</#if></td>
    <td><#if component.parameters??><#list component.parameters as key, value>${key} = ${value?string}<br/></#list></#if></td>
  </tr>
  </#list>
</table>
</body>
</html>
