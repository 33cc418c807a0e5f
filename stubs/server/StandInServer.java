// Stand-in for the seller server (Values.URLS), which can't be had here: a small working server on
// Java-WebSocket that keeps sellers, members, checks, returns and push ids, and answers every
// method the app sends in the reply shapes of BaseResponse. Sellers and members come from
// stubs/server-data.json; the logo that LogoUrl names is served over http. The member's phone is
// not here: "confirm ID" or "reject ID" typed on standard input (or confirm(id, ok)) stands in for
// it, and "version V" publishes a newer client version. PORT speaks TLS with the key in
// stubs/server.p12, whose certificate the app ships as assets/es-b.cer, and relays each connection
// to the websocket server on a loopback port.
package server;

import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.websocket.Methods;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.CancelRequestModel;
import com.bellera.websocket.request.models.ConfirmVendorModel;
import com.bellera.websocket.request.models.HandUidRequestModel;
import com.bellera.websocket.request.models.LoginRequestModel;
import com.bellera.websocket.request.models.ReturnRequestModel;
import com.bellera.websocket.request.models.SaveCheckModel;
import com.bellera.websocket.request.models.SendPushIdRequestModel;
import com.bellera.websocket.request.models.UpdateAmountModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.CheckStatusResponseModel;
import com.bellera.websocket.response.models.HandShakeResponseModel;
import com.bellera.websocket.response.models.IntResponseModel;
import com.bellera.websocket.response.models.LoginResponseModel;
import com.bellera.websocket.response.models.ScanListModel;
import com.bellera.websocket.response.models.VersionModelResponseModel;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer extends WebSocketServer {
    public static final int PORT = 8096;
    public static final int LOGO_PORT = 8097;
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

    static class Seller {
        String login, password, uid, currency, company, logo;
    }

    static class Member {
        String qr, phone;
    }

    static class Data {
        String version;
        List<Seller> sellers;
        List<Member> members;
    }

    /**
     * A check waits for the member (confirmed null) until confirmed or rejected; an open one can
     * still be changed or canceled.
     */
    public static class Check {
        public int id;
        public float sum;
        public Boolean confirmed;
        public boolean canceled;
        Seller seller;
        Member member;
        Date date = new Date();

        boolean isOpen() {
            return !canceled && !Boolean.TRUE.equals(confirmed);
        }
    }

    private final Data data;
    private final byte[] logo;
    private final List<Check> checks = new ArrayList<Check>();
    public final List<ReturnRequestModel> returns = new ArrayList<ReturnRequestModel>();
    public final Map<String, String> pushIds = new HashMap<String, String>();
    private final Map<String, WebSocket> sellerConnections = new HashMap<String, WebSocket>();
    private final CountDownLatch started = new CountDownLatch(1);
    private HttpServer logoServer;
    private ServerSocket tlsServer;

    public StandInServer(File dataFile) throws Exception {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        data = GsonHelper.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), Data.class);
        logo = Files.readAllBytes(new File(dataFile.getParentFile(), "logo.png").toPath());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dataFile.getParentFile(), "server.p12"))) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        tlsServer = tls.getServerSocketFactory().createServerSocket();
        tlsServer.setReuseAddress(true);
        setReuseAddr(true);
    }

    /**
     * Starts the websocket and the logo server and returns once both listen.
     */
    public static StandInServer launch(File dataFile) throws Exception {
        final StandInServer server = new StandInServer(dataFile);
        server.logoServer = HttpServer.create(new InetSocketAddress(LOGO_PORT), 0);
        server.logoServer.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, server.logo.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(server.logo);
            }
        });
        server.logoServer.start();
        server.start();
        server.started.await();
        server.tlsServer.bind(new InetSocketAddress(PORT));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.tlsServer.accept();
                    Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
                    relay(client, plain);
                    relay(plain, client);
                }
            } catch (IOException closed) {
            }
        }, "stand-in TLS accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /**
     * Copies what one socket reads to the other until either side ends, then closes both.
     */
    private static void relay(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    out.flush();
                }
            } catch (IOException ended) {
            }
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }, "stand-in TLS relay");
        copy.setDaemon(true);
        copy.start();
    }

    public void shutdown() throws Exception {
        tlsServer.close();
        logoServer.stop(0);
        stop(1000);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = launch(new File(args.length > 0 ? args[0] : "stubs/server-data.json"));
        System.out.println("Stand-in server on wss port " + PORT + ", logo on http port " + LOGO_PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(server.command(line.trim()));
        }
        server.shutdown();
    }

    /**
     * "confirm ID", "reject ID" or "version V"; returns what it did.
     */
    public String command(String line) {
        String[] words = line.split("\\s+");
        try {
            if (words.length == 2 && (words[0].equals("confirm") || words[0].equals("reject"))) {
                return confirm(Integer.parseInt(words[1]), words[0].equals("confirm")) ? "pushed" : "no open check " + words[1];
            } else if (words.length == 2 && words[0].equals("version")) {
                publishVersion(words[1]);
                return "version " + words[1];
            }
        } catch (NumberFormatException ignored) {
        }
        return "commands: confirm ID | reject ID | version V";
    }

    /**
     * The member's answer to a waiting check, pushed to its seller as ConfirmCheck.
     */
    public synchronized boolean confirm(int checkId, boolean ok) {
        Check check = findCheck(checkId);
        if (check == null || !check.isOpen() || check.confirmed != null) {
            return false;
        }
        check.confirmed = ok;
        CheckStatusResponseModel status = new CheckStatusResponseModel();
        status.Id = check.id;
        status.IsConfirm = ok;
        status.Summ = check.sum;
        status.ClientSumm = check.sum;
        status.CountConfirm = ok ? 1 : 0;
        WebSocket conn = sellerConnections.get(check.seller.uid);
        if (conn != null && conn.isOpen()) {
            conn.send(ok(Methods.ConfirmCheck, status));
        }
        return true;
    }

    public synchronized void publishVersion(String version) {
        data.version = version;
        broadcast(versionMessage());
    }

    public synchronized List<Check> checks() {
        return new ArrayList<Check>(checks);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send(versionMessage());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sellerConnections.values().remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("stand-in server: " + ex);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        BaseRequest<?> request = GsonHelper.fromJson(message, BaseRequest.class);
        if (request == null) {
            conn.send(error(0, "Unreadable request"));
            return;
        }
        Methods method;
        try {
            method = Methods.valueOfInteger(request.MethodId);
        } catch (RuntimeException e) {
            conn.send(error(request.MethodId, "Unknown method"));
            return;
        }
        String reply;
        switch (method) {
            case Login:
                reply = login(conn, GsonHelper.fromJson(message, BaseRequest.SetLoginRequest.class).Request);
                break;
            case HandShake:
                reply = handShake(conn, GsonHelper.fromJson(message, BaseRequest.HandShake.class).Request);
                break;
            case SaveCheck:
            case SaveCheckFromNumber:
                reply = saveCheck(conn, method, GsonHelper.fromJson(message, BaseRequest.SetSaveCheckRequest.class).Request);
                break;
            case UpdateSummCheck:
                reply = updateCheck(conn, GsonHelper.fromJson(message, BaseRequest.SetUpdateAmountModel.class).Request);
                break;
            case VendorCancelCheck:
                reply = cancelCheck(conn, GsonHelper.fromJson(message, BaseRequest.SetCancelModel.class).Request);
                break;
            case ListScan:
                reply = listScan(conn, GsonHelper.fromJson(message, BaseRequest.SetScanListModel.class).Request);
                break;
            case SendPushId:
                reply = sendPushId(conn, GsonHelper.fromJson(message, BaseRequest.SendPushId.class).Request);
                break;
            case Return:
                reply = saveReturn(conn, GsonHelper.fromJson(message, BaseRequest.ReturnRequest.class).Request);
                break;
            case GetVersion:
                reply = versionMessage();
                break;
            default:
                reply = error(method.getId(), "The server does not take this method");
        }
        conn.send(reply);
    }

    private String login(WebSocket conn, LoginRequestModel request) {
        for (Seller seller : data.sellers) {
            if (request != null && seller.login.equals(request.Login) && seller.password.equals(request.Pass)) {
                sellerConnections.put(seller.uid, conn);
                LoginResponseModel model = new LoginResponseModel();
                model.Uid = seller.uid;
                model.CurrISO = seller.currency;
                return ok(Methods.Login, model);
            }
        }
        return error(Methods.Login.getId(), "Wrong login or password");
    }

    private String handShake(WebSocket conn, HandUidRequestModel request) {
        Seller seller = seller(conn, request == null ? null : request.Uid);
        if (seller == null) {
            return error(Methods.HandShake.getId(), "Unknown seller");
        }
        HandShakeResponseModel model = new HandShakeResponseModel();
        model.Uid = seller.uid;
        model.CompanyName = seller.company;
        model.LogoUrl = seller.logo;
        model.IsActive = true;
        return ok(Methods.HandShake, model);
    }

    private String saveCheck(WebSocket conn, Methods method, SaveCheckModel request) {
        Seller seller = seller(conn, request == null ? null : request.Uid);
        if (seller == null) {
            return error(method.getId(), "Unknown seller");
        }
        String data = request.CheckData == null ? "" : request.CheckData;
        int bar = data.lastIndexOf('|');
        String key = bar < 0 ? data : data.substring(0, bar);
        Member member = null;
        for (Member m : this.data.members) {
            if (key.equals(method == Methods.SaveCheck ? m.qr : m.phone)) {
                member = m;
            }
        }
        if (member == null) {
            return error(method.getId(), "Unknown member");
        }
        float sum = bar < 0 ? -1 : parseAmount(data.substring(bar + 1));
        if (sum <= 0) {
            return error(method.getId(), "Bad amount");
        }
        Check check = new Check();
        check.id = checks.size() + 1;
        check.seller = seller;
        check.member = member;
        check.sum = sum;
        checks.add(check);
        IntResponseModel model = new IntResponseModel();
        model.ValueInt = check.id;
        return ok(method, model);
    }

    private String updateCheck(WebSocket conn, UpdateAmountModel request) {
        Seller seller = seller(conn, request == null ? null : request.Uid);
        Check check = request == null ? null : findCheck(request.CheckId);
        if (seller == null || check == null || check.seller != seller || !check.isOpen()) {
            return error(Methods.UpdateSummCheck.getId(), "No open check");
        }
        if (request.Summ <= 0) {
            return error(Methods.UpdateSummCheck.getId(), "Bad amount");
        }
        check.sum = request.Summ;
        check.confirmed = null;
        return ok(Methods.UpdateSummCheck, true);
    }

    private String cancelCheck(WebSocket conn, CancelRequestModel request) {
        Seller seller = seller(conn, request == null ? null : request.Uid);
        Check check = request == null ? null : findCheck(request.CheckId);
        boolean canceled = seller != null && check != null && check.seller == seller && check.isOpen();
        if (canceled) {
            check.canceled = true;
        }
        return ok(Methods.VendorCancelCheck, canceled);
    }

    private String listScan(WebSocket conn, ConfirmVendorModel request) {
        Seller seller = seller(conn, request == null ? null : request.Uid);
        if (seller == null) {
            return error(Methods.ListScan.getId(), "Unknown seller");
        }
        List<ScanListModel> rows = new ArrayList<ScanListModel>();
        for (Check check : checks) {
            if (check.seller == seller && !check.canceled) {
                ScanListModel row = new ScanListModel();
                row.Id = check.id;
                row.DateTransaction = check.date;
                row.Summ = check.sum;
                row.Type = "purchase";
                row.Currency = seller.currency;
                row.IsVerified = Boolean.TRUE.equals(check.confirmed);
                rows.add(row);
            }
        }
        return ok(Methods.ListScan, rows);
    }

    private String sendPushId(WebSocket conn, SendPushIdRequestModel request) {
        Seller seller = seller(conn, request == null ? null : request.Uid);
        if (seller == null || request.PushId == null || request.PushId.isEmpty()) {
            return error(Methods.SendPushId.getId(), "Unknown seller or push id");
        }
        pushIds.put(seller.uid, request.PushId);
        return ok(Methods.SendPushId, true);
    }

    private String saveReturn(WebSocket conn, ReturnRequestModel request) {
        Seller seller = seller(conn, request == null ? null : request.Uid);
        if (seller == null) {
            return error(Methods.Return.getId(), "Unknown seller");
        }
        if (request.DatePurchase == null || request.TotalPurchase < 0 || request.TotalReturn < 0) {
            return error(Methods.Return.getId(), "Bad return");
        }
        if (request.TotalReturn > request.TotalPurchase) {
            return error(Methods.Return.getId(), "The return is above the purchase");
        }
        returns.add(request);
        return ok(Methods.Return, true);
    }

    /**
     * The seller with that uid, whose connection this becomes, or null.
     */
    private Seller seller(WebSocket conn, String uid) {
        for (Seller seller : data.sellers) {
            if (seller.uid.equals(uid)) {
                sellerConnections.put(uid, conn);
                return seller;
            }
        }
        return null;
    }

    private Check findCheck(int id) {
        for (Check check : checks) {
            if (check.id == id) {
                return check;
            }
        }
        return null;
    }

    private static float parseAmount(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String versionMessage() {
        VersionModelResponseModel model = new VersionModelResponseModel();
        model.VersionClient = data.version;
        return ok(Methods.GetVersion, model);
    }

    private static String ok(Methods method, Object context) {
        BaseResponse<Object> response = new BaseResponse<Object>();
        response.MethodId = method.getId();
        response.Status = ResponseStatusEnum.Ok.getId();
        response.Context = context;
        return GsonHelper.toJson(response);
    }

    private static String error(int methodId, String message) {
        BaseResponse<Object> response = new BaseResponse<Object>();
        response.MethodId = methodId;
        response.Status = ResponseStatusEnum.Error.getId();
        response.ErrorCode = 1;
        response.Message = message;
        return GsonHelper.toJson(response);
    }
}
