/*
 * Stand-in for the regional school reading-library sites (http://reading.<region>/r/reading/search/...,
 * http://book.<region>/... for gen.go.kr and ice.go.kr), which this machine can't reach.
 * A plain HTTP server that answers their five endpoints from stubs/library.txt, as the app's screens read them.
 * The app reaches it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>): the request line
 * carries the absolute URL and the Host header names the site. Start alone: java stubs/LibraryServer.java [port]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LibraryServer implements Runnable {
    final ServerSocket serverSocket;
    final List<String[]> schools = new ArrayList<>(), books = new ArrayList<>();
    final Map<String, String> sessionSchool = new ConcurrentHashMap<>();

    public LibraryServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] field = line.split("\\|");
            if (field[0].equals("school")) schools.add(field);
            if (field[0].equals("book")) books.add(field);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        LibraryServer server = new LibraryServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "stubs/library.txt");
        System.out.println("Stand-in library server on 127.0.0.1:" + server.port());
        server.run();
    }

    @Override
    public void run() {
        while (true) {
            try (Socket client = serverSocket.accept()) {
                answer(client.getInputStream(), client.getOutputStream());
            } catch (Exception e) {
                if (serverSocket.isClosed()) return;
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) if (b != '\r') line.write(b);
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    void answer(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
        String host = "", session = "";
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            String lower = header.toLowerCase();
            if (lower.startsWith("host:")) host = header.substring(5).trim().split(":")[0];
            if (lower.startsWith("cookie:") && header.contains("JSESSIONID=")) {
                session = header.substring(header.indexOf("JSESSIONID=") + 11).split(";")[0].trim();
            }
        }
        if (target.startsWith("http://")) target = target.substring(target.indexOf('/', 7));
        String path = target.split("\\?")[0];
        Map<String, String> query = new HashMap<>();
        if (target.contains("?")) {
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }

        String cookieHeader = "";
        StringBuilder body = new StringBuilder();
        String school = sessionSchool.get(session);
        boolean known = false;
        for (String[] s : schools) known |= s[1].equals(host);

        if (!known) return; // no such site: the connection closes unanswered, as an unknown host fails
        switch (path.startsWith("/r/reading/search/") ? path.substring(18) : path) {
            case "schoolListData.jsp": {
                String word = query.getOrDefault("schoolSearch", "");
                int count = 0;
                for (String[] s : schools) {
                    if (!s[1].equals(host) || !s[4].contains(word)) continue;
                    count++;
                    body.append("<tr><td>").append(s[3]).append("</td><td><a href=\"schoolCodeSetting.jsp?schoolCode=")
                        .append(s[2]).append("\">").append(s[4]).append("</a></td></tr>\n");
                }
                body.insert(0, "<p class=\"guide\">검색 결과 <span class=\"color\">" + count + "</span>건</p>\n<table>\n");
                body.append("</table>\n");
                break;
            }
            case "schoolCodeSetting.jsp": {
                String id = UUID.randomUUID().toString().replace("-", "");
                sessionSchool.put(id, query.getOrDefault("schoolCode", ""));
                cookieHeader = "Set-Cookie: JSESSIONID=" + id + "; Path=/\r\n";
                body.append("ok\n");
                break;
            }
            case "schoolBestBookData.jsp": {
                List<String[]> loaned = new ArrayList<>();
                for (String[] b : books) if (b[1].equals(school) && Integer.parseInt(b[7]) > 0) loaned.add(b);
                loaned.sort((a, b) -> Integer.parseInt(b[7]) - Integer.parseInt(a[7]));
                body.append("<table>\n<tbody>\n");
                for (int rank = 1; rank <= Math.min(10, loaned.size()); rank++) {
                    String[] b = loaned.get(rank - 1);
                    body.append("<tr><td>").append(rank).append("</td><td>").append(bookLink(b))
                        .append("</td><td>").append(b[7]).append("</td></tr>\n");
                }
                body.append("</tbody>\n</table>\n");
                break;
            }
            case "schoolSearchResult.jsp": {
                String word = query.getOrDefault("searchCon1", "");
                body.append("<table>\n<tbody>\n");
                for (String[] b : books) {
                    if (b[1].equals(school) && (b[3].contains(word) || b[4].contains(word) || b[5].contains(word))) {
                        body.append("<tr><td>").append(bookLink(b)).append("</td></tr>\n");
                    }
                }
                body.append("</tbody>\n</table>\n");
                break;
            }
            case "schoolBookInfo.jsp": {
                body.append("<table>\n");
                for (String[] b : books) {
                    if (!b[2].equals(query.get("bookCode"))) continue;
                    String[] name = {"서명", "저자", "출판사", "발행년도"};
                    for (int i = 0; i < name.length; i++) {
                        body.append("<tr><th>").append(name[i]).append("</th><td>").append(b[3 + i]).append("</td></tr>\n");
                    }
                }
                body.append("</table>\n");
                break;
            }
            default:
                respond(out, "404 Not Found", "", "no such page: " + path);
                return;
        }
        respond(out, "200 OK", cookieHeader, body.toString());
    }

    static String bookLink(String[] b) {
        return "<a href=\"javascript:bookInfo('" + b[2] + "')\">" + b[3] + "<br />" + b[4] + " / " + b[5] + "</a>";
    }

    static void respond(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + bytes.length
                + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }
}
