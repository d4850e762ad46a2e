package com.solsatra.shell;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the game's online server, which can't be had here. It listens on this machine,
 * prints each request (method, path, query, User-Agent) and answers with a new session id.
 * Run: java -cp target/classes com.solsatra.shell.OnlineServer [port]
 */
public final class OnlineServer
{
    public static HttpServer start(int port) throws IOException
    {
        AtomicInteger sessions = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " query="
                    + exchange.getRequestURI().getQuery() + " agent=" + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] answer = ("session-" + sessions.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
