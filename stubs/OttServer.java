/*
 * Stand-in for the OTT update server, which can't be had here (JDK's com.sun.net.httpserver).
 * Run: java stubs/OttServer.java <folder> <port>. For series S the folder holds S.properties
 * (versionName, versionCode, updateType, apkNewContent, updateDate) and the APK S.apk.
 *   GET /ott/check?apkSeries=S&... -> that version as JSON with OttInfo's field names; 404 if unknown
 *   GET /ott/S.apk                 -> the APK's bytes
 */
package com.ralveria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.stream.Collectors;

public class OttServer {
  public static void main(String[] args) throws IOException {
    start(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("OttServer on port " + args[1] + " serving " + args[0]);
  }

  public static HttpServer start(File folder, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/ott/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring("/ott/".length());
      if (name.equals("check")) {
        check(exchange, folder);
      } else {
        File apk = new File(folder, name);
        reply(exchange, name.endsWith(".apk") && apk.isFile() ? Files.readAllBytes(apk.toPath()) : null);
      }
    });
    server.start();
    return server;
  }

  private static void check(HttpExchange exchange, File folder) throws IOException {
    String series = "";
    for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
      if (pair.startsWith("apkSeries=")) {
        series = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
      }
    }
    File props = new File(folder, series + ".properties");
    File apk = new File(folder, series + ".apk");
    if (!props.isFile() || !apk.isFile()) {
      reply(exchange, null);
      return;
    }
    Properties version = new Properties();
    try (FileReader reader = new FileReader(props, StandardCharsets.UTF_8)) {
      version.load(reader);
    }
    byte[] bytes = Files.readAllBytes(apk.toPath());
    try {
      version.setProperty("fileHash", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
    version.setProperty("apkSize", String.valueOf(bytes.length));
    version.setProperty("apkSeries", series);
    version.setProperty("apkPath", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ott/" + apk.getName());
    // every value as a JSON string; the app reads versionCode and updateType as numbers
    reply(exchange, version.stringPropertyNames().stream()
        .map(key -> quote(key) + ":" + quote(version.getProperty(key)))
        .collect(Collectors.joining(",", "{", "}")).getBytes(StandardCharsets.UTF_8));
  }

  /** 200 with the body, or 404 when it is null. */
  private static void reply(HttpExchange exchange, byte[] body) throws IOException {
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body == null ? new byte[0] : body);
    }
  }

  private static String quote(String text) {
    return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
  }
}
