<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.util.List,oracle.spatial.wfs.beans.Feature,oracle.spatial.wfs.console.*" %>
<%!
  static String esc(Object o) {
    if (o == null) return "";
    return o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
%>
<% String root = application.getRealPath("/"); %>
<!DOCTYPE html>
<html>
<head>
<title>WFS administration</title>
<style>
  body { font-family: sans-serif; margin: 1em 2em; }
  table { border-collapse: collapse; } td, th { border: 1px solid #999; padding: 2px 6px; font-size: 90%; }
  textarea { width: 100%; font-family: monospace; } pre { background: #eee; padding: 4px; white-space: pre-wrap; }
</style>
<script>
// Posts the fields to WFSConsole and shows the outcome header and the answer.
function post(fields, target) {
  var body = new URLSearchParams(fields);
  fetch('WFSConsole', {method: 'POST', body: body}).then(function (r) {
    var pos = r.headers.get('logPosition');
    if (pos !== null && document.getElementById('logPosition')) document.getElementById('logPosition').value = pos;
    return r.text().then(function (t) {
      document.getElementById(target || 'answer').textContent =
        'outcome: ' + r.headers.get('outcome') + (t ? '\n' + t : '');
    });
  });
  return false;
}
function xmlText(s) { return (s || '').replace(/&/g, '&amp;').replace(/</g, '&lt;'); }
// Builds the publish request of PublishInfo from the publish form.
function publish(action) {
  var f = document.forms.publish, xml = '<publish><feature action="' + action + '">';
  if (!f.description.value.trim() && f.version.value == '1.1.0')
    f.description.value = '<FeatureType xmlns="http://www.opengis.net/wfs" xmlns:' + f.alias.value + '="' + f.url.value
      + '"><Name>' + f.alias.value + ':' + f.name.value + '</Name><Title>' + f.name.value + '</Title><DefaultSRS>EPSG:'
      + f.srid.value + '</DefaultSRS></FeatureType>';
  ['owner', 'table', 'name', 'url', 'alias', 'srid', 'column', 'objectType', 'version', 'columnNames',
   'mandatoryColumns', 'description', 'xsd'].forEach(function (n) {
    xml += '<' + n + '>' + xmlText(f[n].value) + '</' + n + '>';
  });
  xml += '<featureConstructor>' + (f.description.value.trim() ? 'FALSE' : 'TRUE') + '</featureConstructor>';
  xml += '</feature></publish>';
  return post({request: 'PublishFeature', xmlRequest: xml}, 'publishAnswer');
}
function fill(owner, table, srid, column, type, name, url, alias, version, columns) {
  var f = document.forms.publish;
  f.owner.value = owner; f.table.value = table; f.srid.value = srid; f.column.value = column;
  f.objectType.value = type || 'TABLE'; f.name.value = name || table; f.url.value = url || 'http://www.example.com/myns';
  f.alias.value = alias || 'myns'; f.version.value = version || '1.0.0'; f.columnNames.value = columns;
}
</script>
</head>
<body>
<h1>WFS administration</h1>

<h2>Tables and feature types</h2>
<table>
<tr><th>owner</th><th>table</th><th>type</th><th>spatial column</th><th>SRID</th><th>published as</th><th>version</th><th>columns</th><th></th></tr>
<% List<Feature> tables = MetaDataHandler.getDatabaseTablesMetaDataList();
   for (Feature f : tables) {
     StringBuilder cols = new StringBuilder();
     for (String[] c : f.getMetaData()) cols.append(cols.length() > 0 ? "," : "").append(c[0]);
     String args = "'" + esc(f.getTableOwner()) + "','" + esc(f.getTableName()) + "','" + esc(f.getSrid()) + "','"
       + esc(f.getSpatialColumnName()) + "','" + esc(f.getObjectType()) + "','" + esc(f.getFeatureTypeName()) + "','"
       + esc(f.getNamespaceURL()) + "','" + esc(f.getNamespaceAlias()) + "','" + esc(f.getWfsVersion()) + "','" + cols + "'"; %>
<tr><td><%= esc(f.getTableOwner()) %></td><td><%= esc(f.getTableName()) %></td><td><%= esc(f.getObjectType()) %></td>
<td><%= esc(f.getSpatialColumnName()) %></td><td><%= esc(f.getSrid()) %></td>
<td><%= f.isPublished() ? esc(f.getNamespaceAlias() + ":" + f.getFeatureTypeName() + " (" + f.getNamespaceURL() + ")") : "" %></td>
<td><%= esc(f.getWfsVersion()) %></td>
<td><% for (String[] c : f.getMetaData()) { %><%= esc(c[0] + " " + c[2] + " " + c[1]) %><br><% } %></td>
<td><button onclick="fill(<%= args %>)">select</button></td></tr>
<% } %>
</table>

<h2>Publish / unpublish</h2>
<form name="publish" onsubmit="return publish('PublishFeature')">
<% for (String n : new String[] {"owner", "table", "name", "url", "alias", "srid", "column", "objectType", "version",
                                 "columnNames", "mandatoryColumns"}) { %>
<label><%= n %> <input name="<%= n %>" size="30"></label><br>
<% } %>
description (empty: a default wfs:FeatureType)<br><textarea name="description" rows="4"></textarea><br>
xsd (empty: default schema)<br><textarea name="xsd" rows="3"></textarea><br>
<button type="submit">Publish</button> <button type="button" onclick="publish('UnpublishFeature')">Unpublish</button>
</form>
<pre id="publishAnswer"></pre>

<h2>Published feature types</h2>
<pre><%= esc(FeatureHandler.getPublishedFeatures()) %></pre>

<h2>Configuration files</h2>
<% for (String service : new String[] {"WS", "WFS"}) { %>
<form onsubmit="return post({request: 'SaveConfigurationFile', Service: '<%= service %>', fileTxt: this.fileTxt.value, restartNeeded: this.restart.checked})">
<b><%= service %>Config.xml</b><br>
<textarea name="fileTxt" rows="10"><%= esc(ConfigurationFileHandler.getConfigurationFile(root, service)) %></textarea><br>
<label><input type="checkbox" name="restart"> restart after saving</label>
<button type="submit">Save</button>
<button type="button" onclick="post({request: 'RestoreBackup', Service: '<%= service %>'})">Restore backup</button>
</form>
<% } %>

<h2>Capabilities templates</h2>
<% for (String version : new String[] {"1.0.0", "1.1.0"}) {
     String cap = CapabilitiesFileHandler.getCapabilitiesFile(version);
     if (cap.startsWith("Error")) cap = CapabilitiesFileHandler.getCapabilitiesTemplateFile(root, version); %>
<form onsubmit="return post({request: 'SaveCapabilitiesFile', version: '<%= version %>', fileTxt: this.fileTxt.value})">
<b>WFS <%= version %></b> (cached template, or the template file when none is cached)<br>
<textarea name="fileTxt" rows="10"><%= esc(cap) %></textarea><br>
<button type="submit">Save</button>
</form>
<% } %>

<h2>Server and log</h2>
<button onclick="post({request: 'RestartServer'})">Restart</button>
<form onsubmit="return post({request: 'Log', fileName: this.fileName.value, logPosition: this.logPosition.value})">
log file <input name="fileName" value="wfs_0.log"> from position <input id="logPosition" name="logPosition" value="0" size="8">
<button type="submit">Show</button>
</form>
<form method="post" action="WFSConsole"><input type="hidden" name="request" value="downloadLog">
log file <input name="fileName" value="wfs_0.log"> <button type="submit">Download zipped</button>
</form>
<pre id="answer"></pre>
</body>
</html>
