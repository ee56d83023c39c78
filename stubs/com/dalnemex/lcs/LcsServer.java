/*
 * Stand-in for the product's license / remote-configuration server (LCS). A small HTTP server on
 * loopback: it reads each request's body (the CenLCSMessage JSON the app POSTs) and always refuses
 * it with a "responseTypeFail" answer (title, message and cancel text, Content-Type
 * application/json). A body not enclosed in braces gets 400. The bodies received are kept for
 * whoever started the server.
 *
 * Start: java -cp target/classes com.dalnemex.lcs.LcsServer [port]   (default 8080; 0: any free)
 * The app reaches it through the "com.dalnemex.remoteConfigUrl" preference, e.g.
 * http://127.0.0.1:8080/
 */
package com.dalnemex.lcs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LcsServer
{
    public static final String kFailTitle = "License refused";
    public static final String kFailMessage = "The license server refused this device.";
    public static final String kFailCancel = "Close";

    private static final String kRefusal = "{\"responseType\":\"responseTypeFail\","
            + "\"responseFailTitle\":\"" + kFailTitle + "\","
            + "\"responseFailMessage\":\"" + kFailMessage + "\","
            + "\"responseFailCancel\":\"" + kFailCancel + "\"}";

    private final HttpServer server;
    private final List<String> requests = new ArrayList<String>();

    private LcsServer(HttpServer server)
    {
        this.server = server;
    }

    /**
     * Starts the server on 127.0.0.1; port 0 lets the system choose one (see getPort).
     */
    public static LcsServer start(int port) throws IOException
    {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final LcsServer lcs = new LcsServer(httpServer);

        httpServer.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                lcs.handle(exchange);
            }
        });
        httpServer.start();
        return lcs;
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /**
     * The request bodies received so far, oldest first.
     */
    public synchronized List<String> getRequests()
    {
        return new ArrayList<String>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String body = readBody(exchange.getRequestBody());
            synchronized (this)
            {
                requests.add(body);
            }

            String trimmed = body.trim();
            if (!trimmed.startsWith("{") || !trimmed.endsWith("}"))
            {
                exchange.sendResponseHeaders(400, -1);
                return;
            }

            byte[] answer = kRefusal.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream os = exchange.getResponseBody();
            os.write(answer);
            os.close();
        }
        finally
        {
            exchange.close();
        }
    }

    private static String readBody(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;

        while ((count = is.read(buffer)) != -1)
        {
            bos.write(buffer, 0, count);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException
    {
        LcsServer lcs = start((args.length > 0) ? Integer.parseInt(args[0]) : 8080);
        System.out.println("LCS stand-in refusing every request at " + lcs.getUrl());
    }
}
