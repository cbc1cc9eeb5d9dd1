/*
 * ApiStandIn: a stand-in for the app's API server (which can't be had), for tests and local runs.
 *
 * The app keeps its own URLs (http://<domain>/Android-Service.asmx/<Endpoint> and
 * http://<domain>/Android-Service-BBPS.asmx/GetBBPSReport); it reaches this server through the
 * HTTP proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so requests arrive in
 * absolute form and are dispatched on the last segment of the path, whatever the host or prefix.
 * Bodies are application/x-www-form-urlencoded, answers JSON. Every answer is computed from the
 * accounts, sessions, orders, ledger and fund requests held here, seeded in the constructor.
 */
package com.jj.recharge.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ApiStandIn {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final DateTimeFormatter TX_DIGITS = DateTimeFormatter.ofPattern("yyMMddHHmmss");

    private static final String[] ZONES = {"Andhra Pradesh", "Bihar", "Delhi NCR", "Karnataka", "Maharashtra",
            "Mumbai", "Tamil Nadu"};
    private static final String[] PLAN_TYPES = {"Full Talktime", "Top Up", "Data", "Unlimited", "Combo", "SMS",
            "Roaming", "ISD", "Validity", "Best Offer"};
    /** Per plan type (same order as PLAN_TYPES): rows of {amount, validity, description}. */
    private static final String[][][] PLAN_ROWS = {
            {{"100", "Unlimited", "Full talktime of Rs 100"}, {"500", "Unlimited", "Full talktime of Rs 500"},
                    {"1000", "Unlimited", "Full talktime of Rs 1000"}},
            {{"10", "Unlimited", "Talktime of Rs 7.47"}, {"20", "Unlimited", "Talktime of Rs 14.95"},
                    {"50", "Unlimited", "Talktime of Rs 39.37"}},
            {{"19", "1 Day", "1GB high-speed data"}, {"65", "Existing plan", "4GB high-speed data"},
                    {"181", "30 Days", "1GB/day high-speed data"}},
            {{"299", "28 Days", "Unlimited calls, 1.5GB/day, 100 SMS/day"},
                    {"479", "56 Days", "Unlimited calls, 1.5GB/day, 100 SMS/day"},
                    {"719", "84 Days", "Unlimited calls, 1.5GB/day, 100 SMS/day"}},
            {{"155", "24 Days", "Unlimited calls, 1GB data, 300 SMS"},
                    {"265", "28 Days", "Unlimited calls, 1GB/day, 100 SMS/day"},
                    {"395", "56 Days", "Unlimited calls, 6GB data, 1000 SMS"}},
            {{"22", "28 Days", "100 local and national SMS"}, {"44", "28 Days", "250 local and national SMS"},
                    {"88", "56 Days", "600 local and national SMS"}},
            {{"133", "1 Day", "International roaming: 100 min calls, 500MB data"},
                    {"648", "7 Days", "International roaming: 200 min calls, 2GB data"},
                    {"2997", "30 Days", "International roaming: 500 min calls, 5GB data"}},
            {{"49", "28 Days", "ISD calls to USA and Canada at 50p/min"},
                    {"99", "28 Days", "ISD calls to UAE and Saudi Arabia at Rs 1/min"},
                    {"149", "28 Days", "ISD calls to UK, Singapore and Australia at Rs 1.5/min"}},
            {{"29", "7 Days", "Validity extension"}, {"49", "14 Days", "Validity extension"},
                    {"99", "28 Days", "Validity extension with Rs 50 talktime"}},
            {{"349", "28 Days", "Unlimited calls, 2.5GB/day, 100 SMS/day, OTT subscription"},
                    {"599", "56 Days", "Unlimited calls, 2GB/day, 100 SMS/day, OTT subscription"},
                    {"839", "84 Days", "Unlimited calls, 2GB/day, 100 SMS/day, OTT subscription"}}};
    private static final String[] PACKS = {"Monthly Pack", "Quarterly Pack", "Half Yearly Pack", "Yearly Pack"};
    private static final int[] PACK_MONTHS = {1, 3, 6, 12};

    private static final class Account {
        final String userName, password, role, memberId, name, mobile;
        final int whiteLabel;
        boolean verified;
        String otp, device;                     // device: the one the last credential step came from
        double balance;
        final List<Order> orders = new ArrayList<>();
        final List<LedgerEntry> ledger = new ArrayList<>();
        final List<Map<String, Object>> fundRequests = new ArrayList<>();
        final Set<String> refNos = new HashSet<>();
        final Set<Integer> complaints = new HashSet<>();

        Account(String userName, String password, String role, String memberId, String name, String mobile,
                int whiteLabel, boolean verified, String otp) {
            this.userName = userName;
            this.password = password;
            this.role = role;
            this.memberId = memberId;
            this.name = name;
            this.mobile = mobile;
            this.whiteLabel = whiteLabel;
            this.verified = verified;
            this.otp = otp;
        }
    }

    private static final class Order {
        int id;
        String number, provider, type, transId, status;
        LocalDateTime date;
        double amount;
    }

    private static final class LedgerEntry {
        final LocalDateTime date;
        final String particulars;
        final double debit, credit, balance;

        LedgerEntry(LocalDateTime date, String particulars, double debit, double credit, double balance) {
            this.date = date;
            this.particulars = particulars;
            this.debit = debit;
            this.credit = credit;
            this.balance = balance;
        }
    }

    /** A parsed form body; an absent field reads as "". */
    private static final class Form extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;

        @Override
        public String get(Object key) {
            String value = super.get(key);
            return value == null ? "" : value;
        }
    }

    private interface Call {
        Object answer(Account account, Form form);
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final LocalDateTime started = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    private final Map<String, Integer> domains = new HashMap<>();           // domain -> IsWhiteLabel
    private final Map<String, Account> accounts = new LinkedHashMap<>();    // by user name
    private final Map<String, Account> sessions = new HashMap<>();          // by token
    private final List<String[]> operators = new ArrayList<>();             // {name, code, type}
    private final List<String[]> plans = new ArrayList<>();                 // {operator, zone, type, amount, validity, description}
    private final List<String[]> dthPlans = new ArrayList<>();              // {operator, pack, amount, validity, description}
    private final List<Map<String, Object>> commissions = new ArrayList<>();
    private final List<String[]> banks = new ArrayList<>();                 // {value, name, branch, ifsc, account no, account name}
    private final Map<String, Call> calls = new HashMap<>();               // endpoints that need a session
    private int nextOrderId = 1001;
    private int nextReceiptId = 5001;
    private HttpServer server;

    public ApiStandIn() {
        domains.put("jjrecharge.com", 0);
        domains.put("demo.jjrecharge.com", 1);

        addAccount(new Account("retailer", "pass123", "Retailer", "RT1001", "Ravi Traders", "9876543210", 0, true, null), 5000.00);
        addAccount(new Account("newretailer", "pass123", "Retailer", "RT1002", "Sai Mobiles", "9876501234", 0, false, "482913"), 1000.00);
        addAccount(new Account("whitelabel", "pass123", "Retailer", "RT1003", "Metro Recharge Point", "9988776655", 1, true, null), 2500.00);

        String[][] ops = {{"Airtel", "AT", "Prepaid"}, {"Jio", "JO", "Prepaid"}, {"Vi", "VI", "Prepaid"},
                {"BSNL", "BS", "Prepaid"}, {"Airtel Postpaid", "ATP", "Postpaid"}, {"Jio Postpaid", "JOP", "Postpaid"},
                {"Vi Postpaid", "VIP", "Postpaid"}, {"Tata Play", "TP", "DTH"}, {"Dish TV", "DT", "DTH"}};
        for (String[] op : ops) {
            operators.add(op);
            String rate = op[2].equals("Prepaid") ? "2.50%" : op[2].equals("Postpaid") ? "1.00%" : "3.00%";
            commissions.add(row("OpType", op[2], "OperatorName", op[0], "Commission", rate));
        }

        // Prepaid plans: 2 or 3 per operator, zone and type; bigger packs are a little cheaper on some operators.
        String[] prepaid = {"Airtel", "Jio", "Vi", "BSNL"};
        int[] discount = {0, 10, 20, 40};
        for (int o = 0; o < prepaid.length; o++) {
            for (int z = 0; z < ZONES.length; z++) {
                for (int t = 0; t < PLAN_TYPES.length; t++) {
                    int count = 2 + (o + z + t) % 2;
                    for (int i = 0; i < count; i++) {
                        String[] r = PLAN_ROWS[t][i];
                        int amount = Integer.parseInt(r[0]);
                        if (amount >= 150 && t != 0) amount -= discount[o];
                        plans.add(new String[]{prepaid[o], ZONES[z], PLAN_TYPES[t], String.valueOf(amount), r[1], r[2]});
                    }
                }
            }
        }

        // DTH packs: the monthly price times the months, half-yearly and yearly packs with a discount.
        Object[][] dthBase = {{"Tata Play", "Hindi Smart Basic", 249, 210}, {"Tata Play", "Hindi Mega HD", 449, 320},
                {"Dish TV", "Super Family", 269, 230}, {"Dish TV", "Titanium HD", 529, 350}};
        for (Object[] base : dthBase) {
            int monthly = (Integer) base[2];
            for (int p = 0; p < PACKS.length; p++) {
                int m = PACK_MONTHS[p];
                int price = monthly * m - (m >= 6 ? monthly * m / 12 : 0);
                dthPlans.add(new String[]{(String) base[0], PACKS[p], String.valueOf(price),
                        m + (m == 1 ? " Month" : " Months"), base[1] + ": " + base[3] + " channels"});
            }
        }

        banks.add(new String[]{"1", "State Bank of India", "MG Road, Bengaluru", "SBIN0001234", "30012345678", "JJ Recharge Pvt Ltd"});
        banks.add(new String[]{"2", "HDFC Bank", "Connaught Place, New Delhi", "HDFC0000123", "50200012345678", "JJ Recharge Pvt Ltd"});

        // The retailer's earlier fund requests, from before the opening balance: answered, or still waiting.
        String[] decided = {"Approved", "Declined", "Pending"};
        for (int i = 0; i < decided.length; i++) {
            LocalDateTime day = started.minusDays(30 - i);
            accounts.get("retailer").refNos.add("UTR900" + i);
            accounts.get("retailer").fundRequests.add(row("ReceiptID", nextReceiptId++, "Payer", "Retailer",
                    "Bank", "State Bank of India", "ACNo", "30012345678", "DepositType", "NEFT", "RequestDate", DAY.format(day),
                    "ActionDate", i < 2 ? STAMP.format(day.plusHours(3)) : "", "PayerRemark", "Wallet top-up",
                    "Status", decided[i], "Amount", 1500.5 * (i + 1)));
        }

        calls.put("CheckLogin", (a, f) -> envelope(1, "Session active", null));
        calls.put("GetCommission", (a, f) -> listAnswer(commissions));
        calls.put("GetOperators", (a, f) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (String[] op : operators) rows.add(row("OperatorName", op[0], "OpCode", op[1], "Type", op[2]));
            return listAnswer(rows);
        });
        calls.put("Recharge", this::recharge);
        calls.put("GetPlans", this::prepaidPlans);
        calls.put("GetDTHPlans", this::dthPacks);
        calls.put("RechargeHistory", this::history);
        calls.put("Complain", this::complain);
        calls.put("GetLedger", this::ledger);
        calls.put("BankDetails", this::bankDetails);
        calls.put("RequestFund", this::requestFund);
        calls.put("FundReport", (a, f) -> {
            List<Map<String, Object>> rows = new ArrayList<>(a.fundRequests);
            Collections.reverse(rows);
            return listAnswer(rows);
        });
        calls.put("GetBBPSReport", this::bbpsReport);
    }

    private void addAccount(Account account, double openingBalance) {
        account.balance = openingBalance;
        account.ledger.add(new LedgerEntry(started, "Opening Balance", 0, openingBalance, openingBalance));
        accounts.put(account.userName, account);
    }

    // ---- server and test hooks ----

    public static ApiStandIn start(int port) throws IOException {
        ApiStandIn standIn = new ApiStandIn();
        standIn.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("API stand-in on 127.0.0.1:" + standIn.port());
    }

    /** Signs a verified account in as Login would and returns the session token. */
    public synchronized String openSession(String userName) {
        Account a = account(userName);
        if (!a.verified) throw new IllegalStateException(userName + " is not verified");
        return newSession(a);
    }

    /** Drops every session; the next call of any signed-in endpoint answers IsAppOut true. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public synchronized String device(String userName) {
        return account(userName).device;
    }

    public synchronized double balance(String userName) {
        return account(userName).balance;
    }

    private Account account(String userName) {
        Account a = accounts.get(userName);
        if (a == null) throw new IllegalArgumentException("No account " + userName);
        return a;
    }

    private String newSession(Account a) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        return token;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Object answer = answer(path.substring(path.lastIndexOf('/') + 1), parseForm(exchange.getRequestBody()));
            byte[] body = (answer == null ? "{\"Status\":0,\"Msg\":\"Not found\"}" : gson.toJson(answer))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static Form parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        Form form = new Form();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    /** The answer for an endpoint, or null when the endpoint is unknown. */
    private Object answer(String endpoint, Form f) {
        switch (endpoint) {
            case "CheckDomain": return checkDomain(f.get("Domain"));
            case "GetConfiguration": return configuration(f.get("DeviceId"));
            case "Login": return login(f);
            default: break;
        }
        Call call = calls.get(endpoint);
        if (call == null) return null;
        boolean byName = endpoint.equals("CheckLogin") || endpoint.equals("GetCommission");
        Account a = sessions.get(f.get("Token"));
        if (a == null || !(byName ? a.userName : a.memberId).equals(f.get(byName ? "UserName" : "UserId"))) {
            Map<String, Object> expired = envelope(0, "Session expired, please login again", null);
            expired.put("IsAppOut", true);
            return expired;
        }
        return call.answer(a, f);
    }

    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return row;
    }

    private static Map<String, Object> envelope(int status, String msg, List<?> dataList) {
        return row("Status", status, "Msg", msg, "IsAppOut", false, "DataList", dataList);
    }

    private static Map<String, Object> listAnswer(List<?> rows) {
        return envelope(1, rows.isEmpty() ? "No record found" : "Success", rows);
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String money(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    // ---- open endpoints ----

    private Object checkDomain(String domain) {
        String name = domain.trim().toLowerCase();
        Integer whiteLabel = domains.get(name);
        if (whiteLabel == null) {
            return row("Status", 0, "Msg", "Domain not registered", "ServiceURL", "", "BBPSURL", "", "IsWhiteLabel", 0);
        }
        return row("Status", 1, "Msg", "Domain verified", "ServiceURL", "http://" + name + "/Android-Service.asmx",
                "BBPSURL", "http://" + name + "/Android-Service-BBPS.asmx", "IsWhiteLabel", whiteLabel);
    }

    private Object configuration(String deviceId) {
        if (deviceId.isEmpty()) return row("Status", 0, "Msg", "Device id is required");
        return row("Status", 1, "CompanyName", "JJ Recharge", "Email", "support@jjrecharge.com", "Mobile", "9123456780",
                "Logo1", "", "BGImg", "", "BodyColor", "1E88E5", "TextColor", "FFFFFF", "BgColor", "F5F5F5",
                "BgTextColor", "212121");
    }

    private Object login(Form f) {
        Account a = accounts.get(f.get("UserName"));
        if (a == null || !a.password.equals(f.get("Password"))) return loginAnswer(0, "Invalid user id or password", null, "");
        if (!a.role.equals(f.get("Role"))) return loginAnswer(0, "Invalid role for this user", null, "");
        if (f.get("Step").equals("1")) {
            if (a.otp == null || !a.otp.equals(f.get("DeviceId"))) return loginAnswer(0, "Invalid OTP", null, "");
            a.verified = true;
            a.otp = null;
        } else {
            a.device = f.get("DeviceId");
            if (!a.verified) return loginAnswer(1, "OTP sent to your registered mobile", a, "");
        }
        return loginAnswer(1, "Login successful", a, newSession(a));
    }

    private static Object loginAnswer(int status, String msg, Account a, String token) {
        return row("Status", status, "Msg", msg, "IsVerified", a != null && a.verified,
                "IsWhiteLabel", a == null ? 0 : a.whiteLabel, "Name", a == null ? "" : a.name,
                "MemberID", a == null ? "" : a.memberId, "Mobile", a == null ? "" : a.mobile,
                "CompanyNews", a == null ? "" : "Welcome to JJ Recharge", "AC", token);
    }

    // ---- signed-in endpoints ----

    private Object recharge(Account a, Form f) {
        String[] op = null;
        for (String[] candidate : operators) if (candidate[1].equals(f.get("OpCode"))) op = candidate;
        if (op == null) return envelope(0, "Invalid operator", null);
        String number = f.get("Number");
        if (!number.matches("[6-9][0-9]{9}")) return envelope(0, "Invalid number", null);
        String amountText = f.get("Amount");
        if (!amountText.matches("[0-9]+(\\.[0-9]{1,2})?") || Double.parseDouble(amountText) < 10) {
            return envelope(0, "Invalid amount", null);
        }
        double amount = Double.parseDouble(amountText);
        Order order = new Order();
        order.id = nextOrderId++;
        order.number = number;
        order.provider = op[0];
        order.type = op[2];
        order.date = LocalDateTime.now();
        order.amount = amount;
        a.orders.add(order);
        if (amount > a.balance) {
            order.status = "Failure";
            order.transId = "";
            return envelope(0, "Insufficient balance", null);
        }
        order.status = "Success";
        order.transId = "TX" + TX_DIGITS.format(order.date) + order.id;
        a.balance = round2(a.balance - amount);
        String what = op[2].equals("Postpaid") ? "Bill payment" : "Recharge";
        a.ledger.add(new LedgerEntry(order.date, what + " " + number + " (" + op[0] + "), Order ID " + order.id,
                amount, 0, a.balance));
        return envelope(1, "Recharge of Rs " + money(amount) + " for " + number + " successful. Order ID " + order.id, null);
    }

    private Object prepaidPlans(Account a, Form f) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] p : plans) {
            if ((f.get("Operator").isEmpty() || p[0].equals(f.get("Operator"))) && p[1].equals(f.get("Zone"))
                    && p[2].equals(f.get("Type"))) {
                rows.add(row("Amount", p[3], "Validity", p[4], "Description", p[5]));
            }
        }
        return listAnswer(rows);
    }

    private Object dthPacks(Account a, Form f) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] p : dthPlans) {
            if ((f.get("Operator").isEmpty() || p[0].equals(f.get("Operator"))) && p[1].equals(f.get("PackType"))) {
                rows.add(row("Amount", p[2], "Validity", p[3], "Description", p[4]));
            }
        }
        return listAnswer(rows);
    }

    /** The account's orders, newest first, filtered by status (any case) and by number or order id. */
    private static List<Order> orders(Account a, Form f, String type) {
        List<Order> result = new ArrayList<>();
        String status = f.get("Status"), number = f.get("Number");
        for (int i = a.orders.size() - 1; i >= 0; i--) {
            Order o = a.orders.get(i);
            if ((type == null || o.type.equals(type)) && (status.isEmpty() || o.status.equalsIgnoreCase(status))
                    && (number.isEmpty() || o.number.equals(number) || String.valueOf(o.id).equals(number))) {
                result.add(o);
            }
        }
        return result;
    }

    private Object history(Account a, Form f) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Order o : orders(a, f, null)) {
            rows.add(row("OrderID", o.id, "MobileNo", o.number, "Provider", o.provider, "Type", o.type, "Via", "App",
                    "RollbackDate", null, "TransID", o.transId, "Status", o.status, "Date", STAMP.format(o.date),
                    "Amount", o.amount));
        }
        return listAnswer(rows);
    }

    private Object bbpsReport(Account a, Form f) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Order o : orders(a, f, "Postpaid")) {
            rows.add(row("OrderID", o.id, "ConsumerNumber", o.number, "OperatorName", o.provider,
                    "TransactionID", o.transId, "Status", o.status, "Date", STAMP.format(o.date),
                    "BillAmount", o.amount, "RDebit", o.status.equals("Success") ? o.amount : 0.0));
        }
        return listAnswer(rows);
    }

    private Object complain(Account a, Form f) {
        Order order = null;
        for (Order o : a.orders) if (String.valueOf(o.id).equals(f.get("OrderId"))) order = o;
        if (order == null) return envelope(0, "Order not found", null);
        if (!order.status.equals("Success")) return envelope(0, "Complaint allowed only for successful recharge", null);
        if (!a.complaints.add(order.id)) return envelope(0, "Complaint already registered for order " + order.id, null);
        return envelope(1, "Complaint registered for order " + order.id, null);
    }

    private Object ledger(Account a, Form f) {
        LocalDate from, to;
        try {
            from = LocalDate.parse(f.get("FromDate"), DAY);
            to = LocalDate.parse(f.get("ToDate"), DAY);
        } catch (DateTimeParseException e) {
            return envelope(0, "Invalid date", null);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (LedgerEntry e : a.ledger) {
            LocalDate day = e.date.toLocalDate();
            if (!day.isBefore(from) && !day.isAfter(to)) {
                rows.add(row("Date", STAMP.format(e.date), "Particulars", e.particulars, "Debit", e.debit,
                        "Credit", e.credit, "Balance", e.balance));
            }
        }
        return listAnswer(rows);
    }

    private String[] bank(String value) {
        for (String[] b : banks) if (b[0].equals(value)) return b;
        return null;
    }

    private Object bankDetails(Account a, Form f) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (f.get("Bank").isEmpty()) {
            for (String[] b : banks) rows.add(row("Text", b[1] + " - " + b[4], "Value", b[0]));
            return listAnswer(rows);
        }
        String[] b = bank(f.get("Bank"));
        if (b == null) return envelope(0, "Bank not found", null);
        rows.add(row("BankName", b[1], "BranchAddress", b[2], "IFSCCode", b[3], "AccountNo", b[4], "AccountName", b[5]));
        return listAnswer(rows);
    }

    private Object requestFund(Account a, Form f) {
        if (!f.get("Amount").matches("0*[1-9][0-9]{0,8}")) return envelope(0, "Invalid amount", null);
        for (String field : new String[]{"RequestTo", "PaymentMode", "DepositDate", "RefNo"}) {
            if (f.get(field).isEmpty()) return envelope(0, field + " is required", null);
        }
        if (!a.refNos.add(f.get("RefNo"))) return envelope(0, "Reference number already used", null);
        String[] bank = bank(f.get("Bank"));
        int id = nextReceiptId++;
        a.fundRequests.add(row("ReceiptID", id, "Payer", f.get("RequestTo"), "Bank", bank != null ? bank[1] : f.get("BankName"),
                "ACNo", f.get("AccountNo"), "DepositType", f.get("PaymentMode"), "RequestDate", f.get("DepositDate"),
                "ActionDate", "", "PayerRemark", f.get("Remark"), "Status", "Pending",
                "Amount", Double.parseDouble(f.get("Amount"))));
        return envelope(1, "Fund request submitted successfully. Receipt ID " + id, null);
    }
}
