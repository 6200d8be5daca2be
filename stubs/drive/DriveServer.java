// Stand-in for the Google Drive v3 server (cannot be had here): a small HTTP server on 127.0.0.1 over a folder with
// one sub-folder per Google account. The Bearer token names the account (see GoogleAuthUtil's stand-in).
//    GET drive/v3/files              lists the account's files as {"files":[{"id":...}],"nextPageToken":...},
//                                    honouring pageSize and pageToken;
//    GET drive/v3/files/{id}?alt=media returns the file's bytes.
// No Bearer token gives 401, an unknown id 404.
package drive;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveServer
{
   private static final String FILES = "/drive/v3/files";

   private final java.io.File folder;

   private final HttpServer server;

   public DriveServer(final java.io.File folder) throws IOException
   {
      this.folder = folder;
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext(FILES, this::handle);
      server.start();
   }

   public String getRootUrl()
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
   }

   public void stop()
   {
      server.stop(0);
   }

   private void handle(final HttpExchange exchange) throws IOException
   {
      try
      {
         final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
         if (authorization == null || !authorization.startsWith("Bearer "))
         {
            send(exchange, 401, "application/json", "{\"error\":{\"code\":401}}".getBytes(StandardCharsets.UTF_8));
            return;
         }
         // The token is taken as the name of an account folder, not checked as an OAuth token the
         // way Drive checks it.
         final List<String> ids = list(authorization.substring("Bearer ".length()));
         final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
         final String path = exchange.getRequestURI().getPath();
         if (path.equals(FILES) || path.equals(FILES + "/"))
         {
            // Here pageToken is a plain numeric offset into the sorted list, where Drive's page
            // tokens are opaque; the default page size of 100 matches Drive's.
            final int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
            final int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
            final int end = Math.min(ids.size(), start + size);
            final List<File> files = new ArrayList<>();
            for (final String id : ids.subList(Math.min(start, end), end))
            {
               // Each entry has only an id, while Drive by default also returns kind, name and
               // mimeType.
               files.add(new File().setId(id));
            }
            final FileList page = new FileList().setFiles(files);
            if (end < ids.size())
            {
               page.setNextPageToken(String.valueOf(end));
            }
            send(exchange, 200, "application/json",
                  JacksonFactory.getDefaultInstance().toByteArray(page));
            return;
         }
         final String id = path.substring(FILES.length() + 1);
         // Without alt=media this gives 404, where Drive would return the file's metadata.
         if (!ids.contains(id) || !"media".equals(query.get("alt")))
         {
            send(exchange, 404, "application/json", "{\"error\":{\"code\":404}}".getBytes(StandardCharsets.UTF_8));
            return;
         }
         final String account = authorization.substring("Bearer ".length());
         send(exchange, 200, "application/octet-stream",
               Files.readAllBytes(new java.io.File(new java.io.File(folder, account), id).toPath()));
      }
      finally
      {
         exchange.close();
      }
   }

   private List<String> list(final String account)
   {
      final String[] names = new java.io.File(folder, account).list();
      final List<String> ids = names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
      ids.sort(null);
      return ids;
   }

   private static Map<String, String> query(final String rawQuery)
   {
      final Map<String, String> query = new HashMap<>();
      if (rawQuery != null)
      {
         for (final String pair : rawQuery.split("&"))
         {
            final int equals = pair.indexOf('=');
            if (equals > 0)
            {
               query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                     URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
         }
      }
      return query;
   }

   private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body)
         throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(body);
      }
   }
}
