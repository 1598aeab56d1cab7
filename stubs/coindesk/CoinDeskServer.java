// Stand-in for the CoinDesk price API (api.coindesk.com/v1/bpi), which these machines can't reach
// (stubs/, see README). An HTTPS server on 127.0.0.1 that works out its answers from prices.csv
// beside it: the current price from the latest close, the history from the last 31 closes, each in
// the asked currency. The app reaches it through settings only: a hosts file maps api.coindesk.com
// here, and the trust store is the keystore that it serves with.
package coindesk;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CoinDeskServer {

    private static final Pattern CURRENT_PRICE = Pattern.compile("/v1/bpi/currentprice/(\\w+)\\.json");
    private static final String HISTORY = "/v1/bpi/historical/close.json";
    private static final String DISCLAIMER = "Worked out by the CoinDesk stand-in from stubs/coindesk/prices.csv.";
    private static final int HISTORY_DAYS = 31;
    private static HttpsServer server;

    /** code to {description, units of it for one USD} */
    private final Map<String, String[]> currencies = new LinkedHashMap<>();
    /** yyyy-MM-dd to the close in USD, in date order */
    private final TreeMap<String, Double> closes = new TreeMap<>();

    private CoinDeskServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] fields = line.split(",");
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            } else if (Character.isDigit(line.charAt(0))) {
                closes.put(fields[0], Double.valueOf(fields[1]));
            } else {
                currencies.put(fields[0], new String[]{fields[1], fields[2]});
            }
        }
    }

    /**
     * Starts the stand-in once per process on 127.0.0.1:443 (run as root), serving the data of
     * stubs/coindesk/prices.csv with the keystore named by javax.net.ssl.trustStore.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        final CoinDeskServer api = new CoinDeskServer("stubs/coindesk/prices.csv");
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", api::handle);
        https.start();
        server = https;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Matcher currentPrice = CURRENT_PRICE.matcher(path);
        JsonObject answer = null;
        if (currentPrice.matches()) {
            answer = currentPrice(currentPrice.group(1).toUpperCase());
        } else if (path.equals(HISTORY)) {
            answer = history(query != null && query.startsWith("currency=") ? query.substring(9) : "USD");
        }
        byte[] body = (answer == null ? "Sorry, that currency or path is not supported." : answer.toString())
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject currentPrice(String code) {
        if (!currencies.containsKey(code)) {
            return null;
        }
        double usd = closes.lastEntry().getValue();
        JsonObject bpi = new JsonObject();
        for (String each : new String[]{"USD", code}) {
            // Every rate is the one USD close scaled by a fixed per-USD factor from prices.csv,
            // e.g. 52,432.76 × 0.9215 = 48,316.7883 EUR, so the currencies never move against each
            // other, as real exchange rates do.
            double rate = usd * Double.parseDouble(currencies.get(each)[1]);
            JsonObject entry = new JsonObject();
            entry.addProperty("code", each);
            entry.addProperty("rate", new DecimalFormat("#,##0.0000", DecimalFormatSymbols.getInstance(Locale.US)).format(rate));
            entry.addProperty("description", currencies.get(each)[0]);
            entry.addProperty("rate_float", rate);
            bpi.add(each, entry);
        }
        return answer(bpi);
    }

    private JsonObject history(String code) {
        if (!currencies.containsKey(code)) {
            return null;
        }
        double perUsd = Double.parseDouble(currencies.get(code)[1]);
        JsonObject bpi = new JsonObject();
        for (Map.Entry<String, Double> close : closes.descendingMap().entrySet()) {
            if (bpi.size() == HISTORY_DAYS) {
                break;
            }
            bpi.addProperty(close.getKey(), Math.round(close.getValue() * perUsd * 10000) / 10000.0);
        }
        return answer(bpi);
    }

    private static JsonObject answer(JsonObject bpi) {
        SimpleDateFormat updated = new SimpleDateFormat("MMM d, yyyy HH:mm:ss z", Locale.US);
        updated.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject time = new JsonObject();
        // The updated stamp is the time of each request, not the time of the price.
        time.addProperty("updated", updated.format(new Date()));
        JsonObject answer = new JsonObject();
        answer.add("time", time);
        answer.addProperty("disclaimer", DISCLAIMER);
        answer.add("bpi", bpi);
        return answer;
    }
}
