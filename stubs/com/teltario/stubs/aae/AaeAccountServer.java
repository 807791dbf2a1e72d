// Stand-in for the vendor account server (AAE) that the home cloud sign-in and requests talk to (it can't be
// reached here). A small HTTP server on 127.0.0.1; the host mapping HttpOperation.setServerAddress(host, url)
// points the code's hosts (aae-spweb.asuscloud.com, the service area host this server names, the device manager
// host it names, portal.vendor.example) at it.
// Working replacement: the accounts it is given (addAccount, or the portal's /ws/regist) with their password;
// /aae/getservicearea and /aae/login check them, login registers the signing-in device (by its MD5 MAC) and hands
// out the account's cusid, a user ticket, the device's id and a device ticket; /aae/updateprofile keeps the
// device's profile; /ws/login checks a password.
// Plain stand-in for the device manager (it commands the user's devices, which are not here): /aae/listattachablearea
// and /aae/listprofile answer the areas and devices registered with addDevice, in the state given there;
// /aae/wakeupdevice wakes nothing (it answers for the user's own devices, the device keeps its state).
// No SIP, STUN or TURN server is named at login (there is no tunnel here).
package com.teltario.stubs.aae;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AaeAccountServer {
    // status values of the AAE answers (AAEConstData)
    private static final int SUCCESS = 0;
    private static final int AUTH_FAILED = 1;
    private static final int INVALID_SERVICE_ID = 2;
    private static final int NO_DEVICE_EXIST = 3;
    private static final int NO_USER_EXIST = 5;
    private static final int INVALID_XML = 7;

    private final HttpServer mServer;
    private final String mServiceAreaHost;
    private final String mDeviceManagerHost;
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();

    private static class Account {
        String login;
        String password;
        String ssoFlag;
        String country;
        final String cusId = UUID.randomUUID().toString().replace("-", "");
        final List<String> userTickets = new ArrayList<String>();
        /** the devices signed in with this account, by their MD5 MAC */
        final Map<String, Device> devices = new LinkedHashMap<String, Device>();
        /** the device manager's areas (stand-in), by area guid */
        final Map<String, Area> areas = new LinkedHashMap<String, Area>();
    }

    private static class Device {
        final String id = UUID.randomUUID().toString();
        String ticket;
        final Map<String, String> profile = new LinkedHashMap<String, String>();
    }

    private static class Area {
        String guid;
        final String accessCode = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        final String id = UUID.randomUUID().toString();
        String name;
        int status;
    }

    /**
     * Starts on 127.0.0.1 (port 0 picks a free port); serviceAreaHost is the host getservicearea names for its
     * accounts, deviceManagerHost the one listattachablearea names for their areas.
     */
    public AaeAccountServer(int port, String serviceAreaHost, String deviceManagerHost) throws IOException {
        mServiceAreaHost = serviceAreaHost;
        mDeviceManagerHost = deviceManagerHost;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    /** Scheme, host and port, the URL the hosts are mapped to. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** An account with its password, as the portal's registration keeps it (single sign-on flags "0,1"). */
    public synchronized void addAccount(String login, String password) {
        register(login, password, "0,1", null);
    }

    /** Device manager stand-in: an area (a device of the user's) with its device's name and state (2 online, 0 offline, 4 NIC alive). */
    public synchronized void addDevice(String login, String deviceId, String name, int status) {
        Area area = new Area();
        area.guid = deviceId;
        area.name = name;
        area.status = status;
        mAccounts.get(login).areas.put(deviceId, area);
    }

    /** The profile a signed-in device reported (updateprofile), or null. */
    public synchronized Map<String, String> getProfile(String login, String deviceId) {
        Account account = mAccounts.get(login);
        if (account != null) {
            for (Device device : account.devices.values()) {
                if (device.id.equals(deviceId)) {
                    return new LinkedHashMap<String, String>(device.profile);
                }
            }
        }
        return null;
    }

    private boolean register(String login, String password, String ssoFlag, String country) {
        if (login == null || login.isEmpty() || password == null || mAccounts.containsKey(login)) {
            return false;
        }
        Account account = new Account();
        account.login = login;
        account.password = password;
        account.ssoFlag = ssoFlag;
        account.country = country;
        mAccounts.put(login, account);
        return true;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String answer;
        try {
            synchronized (this) {
                if (path.startsWith("/ws/")) {
                    answer = portal(path, body);
                } else {
                    Element request = parse(body);
                    String call = path.startsWith("/aae/") ? path.substring(5) : path;
                    if (request == null) {
                        answer = answer(call, INVALID_XML, "");
                    } else if ("getservicearea".equals(call)) {
                        answer = getServiceArea(request);
                    } else if ("login".equals(call)) {
                        answer = login(request);
                    } else if ("updateprofile".equals(call)) {
                        answer = updateProfile(request);
                    } else if ("listattachablearea".equals(call)) {
                        answer = listAttachableArea(request);
                    } else if ("listprofile".equals(call)) {
                        answer = listProfile(request);
                    } else if ("wakeupdevice".equals(call)) {
                        answer = wakeupDevice(request);
                    } else {
                        answer = null;
                    }
                }
            }
        } catch (Exception e) {
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** 0 when the login is known and the password is its own, else the AAE status. */
    private int check(String login, String password) {
        Account account = mAccounts.get(login);
        if (account == null) {
            return NO_USER_EXIST;
        }
        return account.password.equals(password) ? SUCCESS : AUTH_FAILED;
    }

    private String getServiceArea(Element request) {
        int status = check(text(request, "userid"), text(request, "passwd"));
        return answer("getservicearea", status, status == SUCCESS ? element("servicearea", mServiceAreaHost) : "");
    }

    private String login(Element request) {
        String login = text(request, "userid");
        int status = check(login, text(request, "passwd"));
        if (status != SUCCESS) {
            return answer("login", status, "");
        }
        Account account = mAccounts.get(login);
        String mac = text(request, "devicemd5mac");
        Device device = account.devices.get(mac);
        if (device == null) {
            device = new Device();
            account.devices.put(mac, device);
        }
        device.ticket = UUID.randomUUID().toString().replace("-", "");
        device.profile.put("devicename", text(request, "devicename"));
        device.profile.put("devicetype", text(request, "devicetype"));
        device.profile.put("permission", text(request, "permission"));
        String userTicket = UUID.randomUUID().toString().replace("-", "");
        account.userTickets.add(userTicket);
        return answer("login", SUCCESS, element("cusid", account.cusId) + element("userticket", userTicket)
                + element("deviceid", device.id) + element("deviceticket", device.ticket)
                + element("ssoflag", account.ssoFlag));
    }

    private Account byCusId(String cusId) {
        for (Account account : mAccounts.values()) {
            if (account.cusId.equals(cusId)) {
                return account;
            }
        }
        return null;
    }

    /** The account whose user ticket this is, or null. */
    private Account byUserTicket(Element request) {
        Account account = byCusId(text(request, "cusid"));
        return account != null && account.userTickets.contains(text(request, "userticket")) ? account : null;
    }

    /** The signed-in device whose id and ticket these are, or null. */
    private Device byDeviceTicket(Account account, Element request) {
        if (account != null) {
            for (Device device : account.devices.values()) {
                if (device.id.equals(text(request, "deviceid")) && device.ticket.equals(text(request, "deviceticket"))) {
                    return device;
                }
            }
        }
        return null;
    }

    private String updateProfile(Element request) {
        Device device = byDeviceTicket(byCusId(text(request, "cusid")), request);
        if (device == null) {
            return answer("updateprofile", AUTH_FAILED, "");
        }
        NodeList profiles = request.getElementsByTagName("profile");
        if (profiles.getLength() > 0) {
            NodeList fields = profiles.item(0).getChildNodes();
            for (int i = 0; i < fields.getLength(); i++) {
                Node field = fields.item(i);
                if (field.getNodeType() == Node.ELEMENT_NODE) {
                    device.profile.put(field.getNodeName(), field.getTextContent().trim());
                }
            }
        }
        return answer("updateprofile", SUCCESS, "");
    }

    private String listAttachableArea(Element request) {
        Account account = byUserTicket(request);
        if (account == null) {
            return answer("listattachablearea", INVALID_SERVICE_ID, "");
        }
        StringBuilder areas = new StringBuilder();
        for (Area area : account.areas.values()) {
            areas.append("<attachablearea>").append(element("areaguid", area.guid))
                    .append(element("accesscode", area.accessCode)).append(element("devicemanagerhost", mDeviceManagerHost))
                    .append(element("owneruserid", account.login)).append(element("attachableareaid", area.id))
                    .append("</attachablearea>");
        }
        return answer("listattachablearea", SUCCESS, areas.toString());
    }

    private String listProfile(Element request) {
        Account account = byUserTicket(request);
        if (account == null) {
            return answer("listprofile", AUTH_FAILED, "");
        }
        String deviceId = text(request, "deviceid");
        String areaGuid = text(request, "areaguid");
        StringBuilder profiles = new StringBuilder();
        for (Area area : account.areas.values()) {
            if ((deviceId == null || deviceId.isEmpty() || deviceId.equals(area.guid))
                    && (areaGuid == null || areaGuid.isEmpty() || areaGuid.equals(area.guid))) {
                profiles.append("<profile>").append(element("deviceid", area.guid))
                        .append(element("devicestatus", String.valueOf(area.status)))
                        .append(element("devicename", area.name)).append("</profile>");
            }
        }
        return answer("listprofile", SUCCESS, profiles.toString());
    }

    private String wakeupDevice(Element request) {
        Account account = byCusId(text(request, "cusid"));
        if (byDeviceTicket(account, request) == null) {
            return answer("wakeupdevice", AUTH_FAILED, "");
        }
        if (!account.areas.containsKey(text(request, "todeviceid"))) {
            return answer("wakeupdevice", NO_DEVICE_EXIST, element("errordesc", "no such device"));
        }
        return answer("wakeupdevice", SUCCESS, "");
    }

    /** The portal's web services: a form with AppID, AppKey, ApiID and ParaJson (login, passwd, ...). */
    private String portal(String path, String body) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject para = new JSONObject(form.containsKey("ParaJson") ? form.get("ParaJson") : "{}");
        String login = para.optString("login", null);
        String password = para.optString("passwd", null);
        int code;
        if ("/ws/regist".equals(path)) {
            code = register(login, password, para.optString("sso_flag", null), para.optString("country", null))
                    ? SUCCESS : AUTH_FAILED;
        } else if ("/ws/login".equals(path)) {
            code = check(login, password);
        } else {
            return null;
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><WSResult>" + element("ResultCode", String.valueOf(code))
                + element("ResultDesc", code == SUCCESS ? "OK" : code == NO_USER_EXIST ? "no such user"
                        : "/ws/regist".equals(path) ? "account exists" : "wrong password")
                + "</WSResult>";
    }

    private static String answer(String call, int status, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + call + ">" + element("status", String.valueOf(status))
                + content + element("time", String.valueOf(System.currentTimeMillis())) + "</" + call + ">";
    }

    private static String element(String name, String value) {
        if (value == null) {
            return "";
        }
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static Element parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of the request's first element of that name (at any depth), or null. */
    private static String text(Element request, String name) {
        NodeList list = request.getElementsByTagName(name);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** java -cp target/classes com.teltario.stubs.aae.AaeAccountServer PORT SERVICE_AREA_HOST DEVICE_MANAGER_HOST */
    public static void main(String[] args) throws IOException {
        AaeAccountServer server = new AaeAccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "aae-area.example", args.length > 2 ? args[2] : "aae-devicemanager.example");
        System.out.println("AAE account server on " + server.getBaseUrl());
    }
}
