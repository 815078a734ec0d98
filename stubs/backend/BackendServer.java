// Stands in for the merchant backend (<server>?cmd=...) and the error-report server that ImageLoader posts to.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public static final String BASE_PATH = "/asghdte72jdhe9jnufiveand/androidmerchant5.php";
    public static final String ERROR_PATH = "/saveerror/saveerror.php";

    public static final String MSG_NOT_VALIDATED = "Akun anda belum divalidasi, silakan hubungi kami";
    public static final String MSG_SESSION = "Sesi anda telah berakhir, silakan masuk kembali";
    public static final String MSG_PHONE_TAKEN = "Nomor telepon sudah terdaftar";
    public static final String MSG_CHECKED = "Terima kasih, data anda akan kami periksa";

    public static class Merchant {
        public String id, phone, password, name, type, categories, address, latitude, longitude;
        public String status = "0", token = "", gcm = "";
        // tp1a, tp1b .. tp7a, tp7b: HHMM numbers, Monday first; 0 and 0 is a closed day
        public String[] hours = new String[14];
        public boolean validated;
        public byte[] photo;
        public final List<Menu> menus = new ArrayList<>();
    }

    public static class Menu {
        // status: 0 unavailable, 1 available, 2 awaiting check
        public String id, name, categoryId, description, price, status;
        public byte[] photo;
    }

    public final List<Merchant> merchants = new ArrayList<>();
    public final List<Map<String, String>> errorReports = new ArrayList<>();
    public final JSONObject data;
    private final File dataDir;
    private final HttpServer server;
    private int nextId = 1;

    private BackendServer(File dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        JSONArray list = data.optJSONArray("merchants");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Merchant m = new Merchant();
            m.id = newId(o.getString("id"));
            m.phone = local(o.getString("phone"));
            m.password = o.getString("password");
            m.name = o.getString("name");
            m.type = o.getString("type");
            m.categories = o.optString("categories");
            m.address = o.optString("address");
            m.latitude = o.optString("latitude", "0");
            m.longitude = o.optString("longitude", "0");
            m.status = o.optString("open", "0");
            m.validated = o.optBoolean("validated", true);
            m.photo = readFile(o.optString("photo"));
            JSONArray hours = o.getJSONArray("hours");
            for (int h = 0; h < 14; h++) m.hours[h] = hours.getString(h);
            JSONArray menus = o.optJSONArray("menus");
            for (int k = 0; menus != null && k < menus.length(); k++) {
                JSONObject mo = menus.getJSONObject(k);
                Menu menu = new Menu();
                menu.id = newId(mo.getString("id"));
                menu.name = mo.getString("name");
                menu.categoryId = mo.getString("category");
                menu.description = mo.optString("description");
                menu.price = mo.getString("price");
                menu.status = mo.optString("status", "1");
                menu.photo = readFile(mo.optString("photo"));
                m.menus.add(menu);
            }
            merchants.add(m);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(BASE_PATH, this::handle);
        server.createContext(ERROR_PATH, this::handleErrorReport);
        server.start();
    }

    /** Loads the data file and serves on 127.0.0.1:port (0 picks a free port). */
    public static BackendServer start(File dataFile, int port) throws IOException, JSONException {
        return new BackendServer(dataFile, port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public String errorUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ERROR_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Merchant merchantByPhone(String phone) {
        for (Merchant m : merchants) if (m.phone.equals(local(phone))) return m;
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String cmd = query.getOrDefault("cmd", "");
        if (ex.getRequestMethod().equals("GET")) {
            byte[] image = image(cmd, query);
            // Not image/*: a JVM host's URLConnection.getContent() turns such answers into an
            // image producer instead of the stream loadImage reads.
            send(ex, image == null ? 404 : 200, "application/octet-stream", image == null ? new byte[0] : image);
            return;
        }
        Map<String, byte[]> form = parseMultipart(ex);
        try {
            send(ex, 200, "application/json", answer(cmd, form).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized void handleErrorReport(HttpExchange ex) throws IOException {
        Map<String, String> report = new HashMap<>();
        for (Map.Entry<String, byte[]> e : parseMultipart(ex).entrySet())
            report.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
        errorReports.add(report);
        System.out.println("Error report (tipe " + report.get("tipe") + "): " + report.get("keterangan"));
        send(ex, 200, "application/json", "{\"res_code\":\"1\"}".getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String cmd, Map<String, byte[]> f) throws JSONException {
        switch (cmd) {
            case "agshtreyri467d": {
                Merchant m = merchantByPhone(text(f, "username"));
                if (m == null || !m.password.equals(text(f, "password")))
                    return result("0", "Nomor telepon atau password salah");
                return m.validated ? signIn(m, text(f, "gcm")) : result("8", MSG_NOT_VALIDATED);
            }
            case "bslkdyt7uhjdie": {
                Merchant m = merchantByPhone(text(f, "username"));
                if (m == null) return result("0", "Nomor telepon tidak terdaftar");
                return m.validated ? result("1", "") : result("8", MSG_NOT_VALIDATED);
            }
            case "claoksmcngetyd": {
                // The phone sign-in stand-in's ID token: "phone-id-token:<+62 phone>:<random>"
                String[] idToken = text(f, "fid_token").split(":");
                Merchant m = idToken.length == 3 && idToken[0].equals("phone-id-token") ? merchantByPhone(idToken[1]) : null;
                if (m == null) return result("0", "Nomor telepon tidak terdaftar");
                return m.validated ? signIn(m, text(f, "gcm")) : result("8", MSG_NOT_VALIDATED);
            }
            case "eaplskbnmghfs":
                return categories("merchantCategories", text(f, "tipe"), "id_category_merchant");
            case "flapsortyf6jd":
                return categories("menuCategories", text(f, "tipe"), "id_category_menu");
            case "dlamcvbfghrty": {
                if (merchantByPhone(text(f, "phone")) != null) return result("0", MSG_PHONE_TAKEN);
                Merchant m = new Merchant();
                m.id = String.valueOf(nextId++);
                m.type = text(f, "tipe");
                m.password = text(f, "password");
                setProfile(m, f);
                m.token = UUID.randomUUID().toString();
                merchants.add(m);
                return result("1", "").put("id_merchant", m.id).put("token", m.token);
            }
        }
        Merchant m = null;
        for (Merchant each : merchants)
            if (each.id.equals(text(f, "id_merchant")) && !each.token.equals("") && each.token.equals(text(f, "token"))) m = each;
        // EditProfile's save handles 0 and 1 only
        if (m == null) return result(cmd.equals("slapodtryfhsw") ? "0" : "9", MSG_SESSION);
        switch (cmd) {
            case "lapsfgdre563s": {
                // Calendar counts Sunday as 1; the hours start with Monday
                int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
                String open = m.hours[day * 2], close = m.hours[day * 2 + 1];
                String openHour = open.equals("0") && close.equals("0") ? "" : hour(open) + " - " + hour(close);
                return result("1", "").put("name", m.name).put("tipe", m.type).put("address", m.address)
                        .put("open_hour", openHour).put("status", m.status);
            }
            case "qpalfdetuw73j":
                m.status = text(f, "status");
                return result("1", m.status.equals("1") ? "Merchant buka" : "Merchant tutup");
            case "zlaksmnvbgft6":
                return result("1", data.optString("latestVersion", "0"));
            case "ndlksitt647ud": {
                JSONArray rows = new JSONArray();
                JSONArray orders = data.optJSONArray("orders");
                for (int i = 0; orders != null && i < orders.length(); i++)
                    if (orders.getJSONObject(i).getString("merchant").equals(m.id))
                        rows.put(orderRow(orders.getJSONObject(i)).put("id_transaction", orders.getJSONObject(i).getString("id")));
                return result("1", "").put("data_history", rows);
            }
            case "psfgdte53hwui": {
                JSONArray orders = data.optJSONArray("orders");
                for (int i = 0; orders != null && i < orders.length(); i++) {
                    JSONObject o = orders.getJSONObject(i);
                    if (!o.getString("id").equals(text(f, "id_transaksi")) || !o.getString("merchant").equals(m.id)) continue;
                    JSONObject row = orderRow(o);
                    StringBuilder detail = new StringBuilder(row.getString("harga"));
                    JSONArray items = o.getJSONArray("items");
                    for (int k = 0; k < items.length(); k++) {
                        JSONObject item = items.getJSONObject(k);
                        detail.append('|').append(item.optString("id", String.valueOf(k + 1))).append(':').append(item.getString("qty"))
                                .append(':').append(item.getString("name").replaceAll("[:|]", "")).append(':')
                                .append(Integer.parseInt(item.getString("qty")) * Integer.parseInt(item.getString("price")));
                    }
                    return row.put("res_code", "1").put("res_message", "").put("detail", detail.toString()).put("note", o.optString("note"));
                }
                return result("0", "Pesanan tidak ditemukan");
            }
            case "rdlskmvbnfg64": {
                JSONObject res = result("1", "").put("name", m.name).put("phone", m.phone).put("kategori", m.categories)
                        .put("latitude", m.latitude).put("longitude", m.longitude).put("alamat", m.address);
                for (int h = 0; h < 14; h++) res.put("tp" + (h / 2 + 1) + (h % 2 == 0 ? "a" : "b"), m.hours[h]);
                return res;
            }
            case "slapodtryfhsw": {
                Merchant owner = merchantByPhone(text(f, "phone"));
                if (owner != null && owner != m) return result("0", MSG_PHONE_TAKEN);
                m.password = text(f, "password");
                setProfile(m, f);
                return result("1", "Profil tersimpan");
            }
            case "tpalsknvbnghy":
            case "klsfgdt45whsd": {
                JSONArray rows = new JSONArray();
                for (Menu menu : m.menus) {
                    JSONObject row = new JSONObject().put("id_menu", menu.id).put("name", menu.name)
                            .put("category", categoryName(m.type, menu.categoryId)).put("description", menu.description).put("price", menu.price);
                    if (cmd.equals("tpalsknvbnghy")) row.put("id_category", menu.categoryId).put("status", menu.status);
                    rows.put(row);
                }
                return result("1", "").put("data_menu", rows);
            }
            case "uskldfjyuri7u":
            case "galskmvbn6thd": {
                Menu menu = findMenu(m, text(f, "id_menu"));
                if (menu == null && !text(f, "id_menu").equals("")) return result("0", "Menu tidak ditemukan");
                if (menu == null) {
                    menu = new Menu();
                    menu.id = String.valueOf(nextId++);
                    m.menus.add(menu);
                }
                menu.name = text(f, "name");
                menu.categoryId = text(f, "tipe");
                menu.description = text(f, "short_desc");
                menu.price = text(f, "price");
                menu.status = "2";
                if (text(f, "ada").equals("1")) menu.photo = f.get("foto_menu");
                return result("1", "Menu tersimpan dan menunggu validasi");
            }
            case "vlasfgdte53yw":
            case "haposye67djuw": {
                Menu menu = findMenu(m, text(f, "id_menu"));
                if (menu == null) return result("0", "Menu tidak ditemukan");
                m.menus.remove(menu);
                return result("1", "Menu dihapus");
            }
            case "wpalsgdhet56w": {
                Menu menu = findMenu(m, text(f, "id_menu"));
                if (menu == null) return result("0", "Menu tidak ditemukan");
                if (Integer.parseInt(menu.status) > 1) return result("0", "Menu masih menunggu validasi");
                menu.status = text(f, "stok").equals("1") ? "1" : "0";
                return result("1", "Menu diperbarui");
            }
            case "jlskdmcgh524t":
                return result("1", MSG_CHECKED);
        }
        return result("0", "Perintah tidak dikenal");
    }

    private byte[] image(String cmd, Map<String, String> q) {
        Merchant m = null;
        for (Merchant each : merchants)
            if (each.id.equals(q.get("id_merchant")) && !each.token.equals("") && each.token.equals(q.get("token"))) m = each;
        if (m == null) return null;
        switch (cmd) {
            case "mcvbdf53ghts8":
                return m.photo;
            case "opafsgtre5ydj": {
                JSONObject driver = driver(q.getOrDefault("id_driver", ""));
                return driver == null ? null : readFile(driver.optString("photo"));
            }
            case "xpalhjdte6urk":
            case "ilaghsbncv56h": {
                Menu menu = findMenu(m, q.getOrDefault("id_menu", ""));
                return menu == null ? null : menu.photo;
            }
        }
        return null;
    }

    private JSONObject signIn(Merchant m, String gcm) throws JSONException {
        m.token = UUID.randomUUID().toString();
        m.gcm = gcm;
        return result("1", "").put("id_merchant", m.id).put("tipe", m.type).put("token", m.token).put("name", m.name);
    }

    private void setProfile(Merchant m, Map<String, byte[]> f) {
        m.categories = text(f, "kategori");
        m.name = text(f, "name");
        m.phone = local(text(f, "phone"));
        m.address = text(f, "address");
        m.latitude = text(f, "latitude");
        m.longitude = text(f, "longitude");
        if (f.containsKey("foto_merchant")) m.photo = f.get("foto_merchant");
        for (int h = 0; h < 14; h++) m.hours[h] = text(f, "tp" + (h / 2 + 1) + (h % 2 == 0 ? "a" : "b"));
    }

    private JSONObject orderRow(JSONObject o) throws JSONException {
        int total = 0;
        JSONArray items = o.getJSONArray("items");
        for (int k = 0; k < items.length(); k++)
            total += Integer.parseInt(items.getJSONObject(k).getString("qty")) * Integer.parseInt(items.getJSONObject(k).getString("price"));
        JSONObject driver = driver(o.optString("driver"));
        return new JSONObject().put("tanggal", o.getString("date")).put("tipe", o.getString("type")).put("status", o.getString("status"))
                .put("id_driver", driver == null ? "" : driver.getString("id")).put("nama_driver", driver == null ? "" : driver.getString("name"))
                .put("nama_user", o.optString("user")).put("harga", String.valueOf(total));
    }

    private JSONObject driver(String id) {
        JSONArray drivers = data.optJSONArray("drivers");
        for (int i = 0; drivers != null && i < drivers.length(); i++)
            if (drivers.optJSONObject(i).optString("id").equals(id)) return drivers.optJSONObject(i);
        return null;
    }

    private JSONObject categories(String kind, String type, String idKey) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray list = data.optJSONObject(kind) == null ? null : data.optJSONObject(kind).optJSONArray(type);
        for (int i = 0; list != null && i < list.length(); i++)
            rows.put(new JSONObject().put(idKey, list.getJSONObject(i).getString("id")).put("name", list.getJSONObject(i).getString("name")));
        return result("1", "").put("data_category", rows);
    }

    private String categoryName(String type, String id) throws JSONException {
        JSONArray rows = categories("menuCategories", type, "id").getJSONArray("data_category");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("id").equals(id)) return rows.getJSONObject(i).getString("name");
        return "";
    }

    private static Menu findMenu(Merchant m, String id) {
        for (Menu menu : m.menus) if (menu.id.equals(id)) return menu;
        return null;
    }

    private String newId(String id) {
        nextId = Math.max(nextId, Integer.parseInt(id) + 1);
        return id;
    }

    private byte[] readFile(String path) {
        if (path.equals("")) return null;
        File file = new File(path).isAbsolute() ? new File(path) : new File(dataDir, path);
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private static String local(String phone) {
        return phone.startsWith("+62") ? "0" + phone.substring(3) : phone;
    }

    private static String hour(String hhmm) {
        String h = String.format("%04d", Integer.parseInt(hhmm));
        return h.substring(0, 2) + "." + h.substring(2, 4);
    }

    private static JSONObject result(String code, String message) throws JSONException {
        return new JSONObject().put("res_code", code).put("res_message", message);
    }

    private static String text(Map<String, byte[]> form, String name) {
        return form.containsKey(name) ? new String(form.get(name), StandardCharsets.UTF_8) : "";
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> res = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) res.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return res;
    }

    /** Splits a multipart/form-data body into its parts' contents, by part name. */
    private static Map<String, byte[]> parseMultipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) return parts;
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("; name=\"([^\"]*)\"");
        int pos = indexOf(all, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= all.length && all[pos + delimiter.length] != '-') {
            int start = pos + delimiter.length + 2;
            int next = indexOf(all, delimiter, start);
            if (next < 0) break;
            String part = new String(all, start, next - start, StandardCharsets.ISO_8859_1);
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(all, start + headersEnd + 4, next));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) if (data[i + k] != pattern[k]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
