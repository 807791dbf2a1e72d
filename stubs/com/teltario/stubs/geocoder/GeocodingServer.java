// Stand-in for the geocoding service that the device's geocoder asks for the address of a place
// (it can't be reached here). A small HTTP server on this machine that keeps the places it is
// given: PUT /place?lat=..&lng=.. stores an address (its body: lines "field=value", the fields
// locale, countryCode, countryName, adminArea, subAdminArea, locality, featureName), GET
// /reverse?lat=..&lng=.. returns the stored place nearest to the point within 5 km in the same
// form, or 404. The gallery's setting key_geocoder_host (default shared preferences, e.g.
// http://127.0.0.1:8081) points ReverseGeocoder at it.
package com.teltario.stubs.geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeocodingServer {
    private static final double MAX_DISTANCE_KM = 5.0;

    private final HttpServer mServer;
    private final List<Place> mPlaces = new ArrayList<>();

    private static class Place {
        final double lat;
        final double lng;
        final byte[] address;

        Place(double lat, double lng, byte[] address) {
            this.lat = lat;
            this.lng = lng;
            this.address = address;
        }
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public GeocodingServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    /** Scheme, host and port, the value for the gallery's geocoder host setting. */
    public String getHost() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lng = Double.parseDouble(query.get("lng"));
            if ("PUT".equals(exchange.getRequestMethod()) && "/place".equals(path)) {
                byte[] address = readAll(exchange.getRequestBody());
                synchronized (mPlaces) {
                    mPlaces.add(new Place(lat, lng, address));
                }
                exchange.sendResponseHeaders(201, -1);
            } else if ("GET".equals(exchange.getRequestMethod()) && "/reverse".equals(path)) {
                Place nearest = null;
                double best = MAX_DISTANCE_KM;
                synchronized (mPlaces) {
                    for (Place place : mPlaces) {
                        double distance = distanceKm(lat, lng, place.lat, place.lng);
                        if (distance <= best) {
                            best = distance;
                            nearest = place;
                        }
                    }
                }
                if (nearest == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                    exchange.sendResponseHeaders(200, nearest.address.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(nearest.address);
                    }
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (NullPointerException | NumberFormatException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** java -cp target/classes com.teltario.stubs.geocoder.GeocodingServer PORT */
    public static void main(String[] args) throws IOException {
        GeocodingServer server = new GeocodingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getHost());
    }
}
