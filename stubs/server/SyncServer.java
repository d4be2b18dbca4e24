// A stand-in for the business server the app syncs with (JSON-RPC). It keeps records per model in memory,
// starting from seed.json, formats relations from schema.json and answers only from that data and what clients write.
// Run with the JDK alone: java stubs/server/SyncServer.java [port]  (default 8069, binds 127.0.0.1).
// The data files are read from -Dsylaria.server.dir (default: stubs/server, relative to the working directory).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Pattern;

public class SyncServer {

    /** An error answered as a JSON-RPC error object. */
    static class RpcError extends RuntimeException {
        RpcError(String message) {
            super(message);
        }
    }

    private final Map<String, Object> mSchema;                        // model -> {field -> type | {type, relation, inverse}}
    private final Map<String, TreeMap<Long, Map<String, Object>>> mData = new HashMap<>();
    private final Map<String, Long> mNextId = new HashMap<>();
    /**
     * Sessions exist only in memory: they never time out, and all of them are lost when the
     * process stops, so clients must authenticate again after a restart.
     */
    private final Map<String, Long> mSessions = new HashMap<>();      // session id -> uid
    private final String mDatabase;
    private final Map<String, Object> mPasswords;

    @SuppressWarnings("unchecked")
    SyncServer(Path dir) throws IOException {
        mSchema = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("schema.json")));
        mSchema.remove("_comment");
        Map<String, Object> seed = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("seed.json")));
        mDatabase = (String) seed.get("database");
        mPasswords = (Map<String, Object>) seed.get("passwords");
        String now = now();
        for (String model : mSchema.keySet())
            mData.put(model, new TreeMap<>());
        for (Map.Entry<String, Object> e : ((Map<String, Object>) seed.get("records")).entrySet()) {
            TreeMap<Long, Map<String, Object>> table = table(e.getKey());
            for (Object o : (List<Object>) e.getValue()) {
                Map<String, Object> rec = new LinkedHashMap<>((Map<String, Object>) o);
                long id = ((Number) rec.get("id")).longValue();
                rec.put("id", id);
                rec.putIfAbsent("create_date", now);
                rec.putIfAbsent("write_date", now);
                table.put(id, rec);
            }
        }
        for (Map.Entry<String, TreeMap<Long, Map<String, Object>>> e : mData.entrySet())
            mNextId.put(e.getKey(), e.getValue().isEmpty() ? 1L : e.getValue().lastKey() + 1);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8069;
        SyncServer server = new SyncServer(Path.of(System.getProperty("sylaria.server.dir", "stubs/server")));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.start();   // default executor: one dispatcher thread, so requests are handled one at a time
        System.out.println("SyncServer listening on http://127.0.0.1:" + port);
    }

    // ---------------------------------------------------------------- HTTP / JSON-RPC

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) throws IOException {
        Object id = null;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("jsonrpc", "2.0");
        try {
            if (!"POST".equals(ex.getRequestMethod()))
                throw new RpcError("Only POST is served");
            Map<String, Object> req = (Map<String, Object>) Json.parse(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            id = req.get("id");
            Map<String, Object> params = (Map<String, Object>) req.getOrDefault("params", new HashMap<>());
            String path = ex.getRequestURI().getPath();
            Object result;
            if (path.equals("/web/session/authenticate")) {
                result = authenticate(params, ex);
            } else if (path.equals("/web/dataset/call_kw") || path.startsWith("/web/dataset/call_kw/")) {
                Long uid = mSessions.get(sessionId(ex, params));
                if (uid == null)
                    throw new RpcError("Session expired");
                result = callKw((String) params.get("model"), (String) params.get("method"),
                        (List<Object>) params.getOrDefault("args", new ArrayList<>()),
                        (Map<String, Object>) params.getOrDefault("kwargs", new HashMap<>()), uid);
            } else {
                throw new RpcError("Unknown route " + path);
            }
            answer.put("id", id);
            answer.put("result", result);
        } catch (RuntimeException e) {
            // Changes made before the error stay in place, because nothing here is rolled back as
            // the imitated server's transactions would be.
            String msg = e instanceof RpcError ? e.getMessage() : e.toString();
            if (!(e instanceof RpcError))
                e.printStackTrace();
            answer.put("id", id);
            answer.put("error", Map.of("code", 200, "message", msg, "data", Map.of("message", msg)));
        }
        byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sessionId(HttpExchange ex, Map<String, Object> params) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("session_id"))
                    return kv[1];
            }
        return (String) params.get("session_id");
    }

    private Object authenticate(Map<String, Object> params, HttpExchange ex) {
        String login = (String) params.get("login");
        Object password = login == null ? null : mPasswords.get(login);
        Map<String, Object> user = null;
        for (Map<String, Object> u : table("res.users").values())
            if (Objects.equals(u.get("login"), login))
                user = u;
        if (!Objects.equals(mDatabase, params.get("db")) || user == null || password == null
                || !password.equals(params.get("password")))
            throw new RpcError("Access Denied");
        String session = UUID.randomUUID().toString().replace("-", "");
        long uid = (Long) user.get("id");
        mSessions.put(session, uid);
        ex.getResponseHeaders().add("Set-Cookie", "session_id=" + session + "; Path=/");
        // Only these keys are answered, while the imitated server's session info carries more,
        // such as the user context.
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("uid", uid);
        r.put("name", user.get("name"));
        r.put("username", login);
        r.put("db", mDatabase);
        r.put("company_id", user.getOrDefault("company_id", false));
        r.put("partner_id", user.getOrDefault("partner_id", false));
        r.put("session_id", session);
        return r;
    }

    // ---------------------------------------------------------------- ORM methods

    @SuppressWarnings("unchecked")
    private Object callKw(String model, String method, List<Object> args, Map<String, Object> kw, long uid) {
        // The uid goes unused, so no access rights or record rules are checked: every session
        // reads and writes every record.
        table(model);
        switch (method == null ? "" : method) {
            case "search_read": {
                List<Object> domain = args.isEmpty() ? (List<Object>) kw.get("domain") : (List<Object>) args.get(0);
                List<Long> ids = search(model, domain, (String) kw.get("order"), num(kw.get("offset")), num(kw.get("limit")));
                List<Object> fields = args.size() > 1 ? (List<Object>) args.get(1) : (List<Object>) kw.get("fields");
                return read(model, ids, fields);
            }
            case "read":
                return read(model, ids(args.get(0)), args.size() > 1 ? (List<Object>) args.get(1) : (List<Object>) kw.get("fields"));
            case "create":
                return create(model, (Map<String, Object>) args.get(0));
            case "write":
                for (long id : ids(args.get(0)))
                    write(model, id, (Map<String, Object>) args.get(1));
                return true;
            case "unlink":
                for (long id : ids(args.get(0)))
                    if (table(model).remove(id) == null)
                        throw missing(model, id);
                return true;
            default:
                // Only the five methods above are served; any other call, such as name_search or
                // fields_get, is refused.
                throw new RpcError("Method " + method + " is not served by this stand-in");
        }
    }

    private List<Long> search(String model, List<Object> domain, String order, int offset, int limit) {
        List<Object> dom = domain == null ? List.of() : domain;
        boolean activeTest = field(model, "active") != null && !mentions(dom, "active");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> rec : table(model).values())
            if ((!activeTest || !Boolean.FALSE.equals(rec.getOrDefault("active", true))) && matches(model, rec, dom))
                found.add(rec);
        if (order != null && !order.isBlank())
            found.sort(comparator(order));
        List<Long> ids = new ArrayList<>();
        for (int i = offset; i < found.size() && (limit <= 0 || ids.size() < limit); i++)
            ids.add((Long) found.get(i).get("id"));
        return ids;
    }

    private static boolean mentions(List<Object> domain, String field) {
        for (Object t : domain)
            if (t instanceof List && field.equals(((List<?>) t).get(0)))
                return true;
        return false;
    }

    private static Comparator<Map<String, Object>> comparator(String order) {
        Comparator<Map<String, Object>> result = null;
        for (String part : order.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<Map<String, Object>> c = (a, b) -> compare(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && p[1].equalsIgnoreCase("desc"))
                c = c.reversed();
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    /** Orders unset (false/null) values last; numbers numerically, everything else as text. */
    private static int compare(Object a, Object b) {
        boolean na = a == null || Boolean.FALSE.equals(a), nb = b == null || Boolean.FALSE.equals(b);
        if (na || nb)
            return na == nb ? 0 : na ? 1 : -1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @SuppressWarnings("unchecked")
    private List<Object> read(String model, List<Long> ids, List<Object> fields) {
        List<String> names = new ArrayList<>();
        if (fields == null || fields.isEmpty()) {
            for (String f : schemaFields(model).keySet())
                if (!f.startsWith("_"))
                    names.add(f);
        } else {
            for (Object f : fields)
                names.add((String) f);
        }
        List<Object> out = new ArrayList<>();
        for (long id : ids) {
            Map<String, Object> rec = table(model).get(id);
            // Ids with no record are skipped silently, whereas the imitated server's read raises a
            // missing-record error.
            if (rec == null)
                continue;
            if (fields == null || fields.isEmpty())
                for (String f : rec.keySet())
                    if (!names.contains(f))
                        names.add(f);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", id);
            for (String f : names)
                row.put(f, value(model, rec, f));
            row.put("display_name", displayName(model, rec));
            row.putIfAbsent("create_date", rec.get("create_date"));
            row.putIfAbsent("write_date", rec.get("write_date"));
            out.add(row);
        }
        return out;
    }

    /** A field's value as read over the wire: many2one [id, name] or false, x2many id lists, unset -> false. */
    @SuppressWarnings("unchecked")
    private Object value(String model, Map<String, Object> rec, String f) {
        if (f.equals("display_name"))
            return displayName(model, rec);
        // A field absent from the schema is not refused: it reads as its stored value or false,
        // while the imitated server rejects unknown field names.
        Object spec = field(model, f);
        String type = type(spec);
        Object v = rec.get(f);
        if (type.equals("one2many")) {
            Map<String, Object> s = (Map<String, Object>) spec;
            return search((String) s.get("relation"), List.of(List.of(s.get("inverse"), "=", rec.get("id"))), null, 0, 0);
        }
        if (type.equals("many2many")) {   // ids of records still there
            List<Long> ids = ids(v instanceof List ? v : List.of());
            ids.removeIf(x -> !table(relation(spec)).containsKey(x));
            return ids;
        }
        if (type.equals("many2one")) {
            if (!(v instanceof Number))
                return false;
            Map<String, Object> target = table(relation(spec)).get(((Number) v).longValue());
            return target == null ? false : List.of(target.get("id"), displayName(relation(spec), target));
        }
        if (v == null)
            return type.equals("integer") || type.equals("float") ? 0 : false;
        return v;
    }

    private String displayName(String model, Map<String, Object> rec) {
        Object recName = schemaFields(model).getOrDefault("_rec_name", "name");
        Object v = rec.get(recName);
        return v == null || Boolean.FALSE.equals(v) ? model + "," + rec.get("id") : String.valueOf(v);
    }

    private long create(String model, Map<String, Object> vals) {
        long id = mNextId.merge(model, 1L, Long::sum) - 1;
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", id);
        rec.put("create_date", now());
        table(model).put(id, rec);
        if (field(model, "active") != null)
            rec.put("active", true);
        write(model, id, vals);
        return id;
    }

    @SuppressWarnings("unchecked")
    private void write(String model, long id, Map<String, Object> vals) {
        Map<String, Object> rec = table(model).get(id);
        if (rec == null)
            throw missing(model, id);
        // Values are stored as sent, with no type conversion and no check for unknown, required or
        // read-only fields, all of which the imitated server enforces.
        for (Map.Entry<String, Object> e : vals.entrySet()) {
            String f = e.getKey();
            Object v = e.getValue(), spec = field(model, f);
            if (f.equals("id") || f.equals("display_name"))
                continue;
            switch (type(spec)) {
                case "many2one":
                    rec.put(f, v instanceof List ? ((List<Object>) v).get(0) : v instanceof Number ? ((Number) v).longValue() : false);
                    break;
                case "many2many":
                    List<Long> cur = new ArrayList<>(ids(rec.getOrDefault(f, new ArrayList<>())));
                    applyCommands(cur, v, relation(spec), null, 0);
                    rec.put(f, cur);
                    break;
                case "one2many":
                    Map<String, Object> s = (Map<String, Object>) spec;
                    // For a one2many the id list starts empty and is then thrown away, so [5] and
                    // [6,0,ids] only link the listed children. The imitated server also detaches
                    // or deletes the children left out.
                    applyCommands(new ArrayList<>(), v, relation(spec), (String) s.get("inverse"), id);
                    break;
                default:
                    rec.put(f, v);
            }
        }
        rec.put("write_date", now());
    }

    /**
     * Applies x2many write commands ([6,0,ids], [4,id], [3,id], [5], [0,0,vals], [1,id,vals], [2,id]) or a plain
     * id list. For a one2many (inverse != null) links are made by setting the child's inverse many2one.
     */
    @SuppressWarnings("unchecked")
    private void applyCommands(List<Long> ids, Object value, String relation, String inverse, long parentId) {
        if (!(value instanceof List))
            value = List.of();
        List<Object> cmds = (List<Object>) value;
        if (!cmds.isEmpty() && cmds.stream().allMatch(c -> c instanceof Number))
            cmds = List.of(List.of(6, 0, cmds));
        for (Object o : cmds) {
            List<Object> c = (List<Object>) o;
            int op = ((Number) c.get(0)).intValue();
            long target = c.size() > 1 && c.get(1) instanceof Number ? ((Number) c.get(1)).longValue() : 0;
            Map<String, Object> vals = c.size() > 2 && c.get(2) instanceof Map ? new HashMap<>((Map<String, Object>) c.get(2)) : null;
            if (inverse != null && vals != null)
                vals.put(inverse, parentId);
            switch (op) {
                case 0:
                    target = create(relation, vals);
                    ids.add(target);
                    break;
                case 1:
                    write(relation, target, vals);
                    break;
                case 2:
                    table(relation).remove(target);
                    ids.remove(target);
                    break;
                case 3:
                    ids.remove(target);
                    if (inverse != null)
                        write(relation, target, map(inverse, false));
                    break;
                case 4:
                    if (!ids.contains(target))
                        ids.add(target);
                    if (inverse != null)
                        write(relation, target, map(inverse, parentId));
                    break;
                case 5:
                    ids.clear();
                    break;
                case 6:
                    ids.clear();
                    ids.addAll(ids(c.get(2)));
                    if (inverse != null)
                        for (long child : ids)
                            write(relation, child, map(inverse, parentId));
                    break;
                default: throw new RpcError("Unknown x2many command " + op);
            }
        }
    }

    // ---------------------------------------------------------------- domains

    /** Evaluates a domain: prefix '&', '|', '!' operators, implicit AND between consecutive terms. */
    private boolean matches(String model, Map<String, Object> rec, List<Object> domain) {
        Deque<Boolean> stack = new ArrayDeque<>();
        for (int i = domain.size() - 1; i >= 0; i--) {
            Object t = domain.get(i);
            if ("!".equals(t))
                stack.push(!stack.pop());
            else if ("&".equals(t))
                stack.push(stack.pop() & stack.pop());
            else if ("|".equals(t))
                stack.push(stack.pop() | stack.pop());
            else if (t instanceof List)
                stack.push(term(model, rec, (List<?>) t));
            else
                throw new RpcError("Bad domain term " + Json.write(t));
        }
        boolean all = true;
        while (!stack.isEmpty())
            all &= stack.pop();
        return all;
    }

    @SuppressWarnings("unchecked")
    private boolean term(String model, Map<String, Object> rec, List<?> t) {
        String path = (String) t.get(0), op = ((String) t.get(1)).toLowerCase(Locale.ROOT);
        Object want = t.get(2);
        String f = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        Object spec = field(model, f);
        String type = type(spec);
        if (path.contains(".")) {   // dotted path through a many2one
            Object v = rec.get(f);
            Map<String, Object> target = v instanceof Number ? table(relation(spec)).get(((Number) v).longValue()) : null;
            String rest = path.substring(f.length() + 1);
            return target != null && term(relation(spec), target, List.of(rest, op, want));
        }
        Object have = f.equals("display_name") ? displayName(model, rec) : rec.get(f);
        if (type.equals("one2many"))
            have = value(model, rec, f);
        if (have instanceof List) {   // x2many: a match on any id; '=' false means empty
            List<Object> list = (List<Object>) have;
            if (want == null || Boolean.FALSE.equals(want))
                return op.equals("=") == list.isEmpty();
            boolean negative = op.equals("!=") || op.startsWith("not ");
            String positive = op.equals("!=") ? "=" : negative ? op.substring(4) : op;
            boolean any = false;
            for (Object v : list)
                any |= compareOp(v, positive, want);
            return negative != any;
        }
        if (type.equals("many2one") && !(want instanceof Number || want instanceof Boolean || want == null)
                && !(want instanceof List && !((List<?>) want).isEmpty() && ((List<?>) want).get(0) instanceof Number)) {
            Object v = have;   // a name given for a many2one: compare with the target's display name
            Map<String, Object> target = v instanceof Number ? table(relation(spec)).get(((Number) v).longValue()) : null;
            have = target == null ? null : displayName(relation(spec), target);
        }
        return compareOp(have, op, want);
    }

    private static boolean compareOp(Object have, String op, Object want) {
        switch (op) {
            case "=": return same(have, want);
            case "!=": case "<>": return !same(have, want);
            case "in": return inList(have, want);
            case "not in": return !inList(have, want);
            case "like": case "ilike": case "not like": case "not ilike": case "=like": case "=ilike": {
                if (have == null || Boolean.FALSE.equals(have))
                    return op.startsWith("not");
                String pattern = op.startsWith("=") ? String.valueOf(want) : "%" + want + "%";
                StringBuilder re = new StringBuilder();
                for (char ch : pattern.toCharArray())
                    re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
                int flags = op.contains("ilike") ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
                boolean m = Pattern.compile(re.toString(), flags | Pattern.DOTALL).matcher(String.valueOf(have)).matches();
                return op.startsWith("not") != m;
            }
            case "<": case ">": case "<=": case ">=": {
                if (have == null || Boolean.FALSE.equals(have) || want == null || Boolean.FALSE.equals(want))
                    return false;
                int c = compare(have, want);
                return op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
            }
            // Operators not handled above, such as child_of or =?, are refused, though the
            // imitated server accepts them.
            default: throw new RpcError("Unknown domain operator " + op);
        }
    }

    private static boolean same(Object a, Object b) {
        boolean na = a == null || Boolean.FALSE.equals(a), nb = b == null || Boolean.FALSE.equals(b);
        if (na || nb)
            return na == nb;
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        if (a instanceof Number || b instanceof Number)
            return String.valueOf(a).equals(String.valueOf(b).replaceAll("\\.0$", ""));
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean inList(Object have, Object want) {
        if (!(want instanceof List))
            return same(have, want);
        for (Object w : (List<?>) want)
            if (same(have, w))
                return true;
        return false;
    }

    // ---------------------------------------------------------------- helpers

    private TreeMap<Long, Map<String, Object>> table(String model) {
        TreeMap<Long, Map<String, Object>> t = mData.get(model);
        if (t == null)
            throw new RpcError("Object " + model + " doesn't exist");
        return t;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> schemaFields(String model) {
        return (Map<String, Object>) mSchema.getOrDefault(model, Map.of());
    }

    private Object field(String model, String name) {
        return schemaFields(model).get(name);
    }

    @SuppressWarnings("unchecked")
    private static String type(Object spec) {
        if (spec instanceof Map)
            return (String) ((Map<String, Object>) spec).get("type");
        return spec == null ? "" : (String) spec;
    }

    @SuppressWarnings("unchecked")
    private static String relation(Object spec) {
        return (String) ((Map<String, Object>) spec).get("relation");
    }

    private static RpcError missing(String model, long id) {
        return new RpcError("Record does not exist or has been deleted. (Record: " + model + "(" + id + ",))");
    }

    private static Map<String, Object> map(String k, Object v) {
        Map<String, Object> m = new HashMap<>();
        m.put(k, v);
        return m;
    }

    private static List<Long> ids(Object o) {
        List<Long> out = new ArrayList<>();
        if (o instanceof Number)
            out.add(((Number) o).longValue());
        else if (o instanceof List)
            for (Object x : (List<?>) o)
                out.add(((Number) x).longValue());
        return out;
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // ---------------------------------------------------------------- JSON

    /** A tiny JSON reader/writer: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long, reals -> Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length())
                throw new RpcError("Trailing characters in JSON at " + p.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }

        private Object value() {
            ws();
            if (i >= s.length())
                throw new RpcError("Unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    ws();
                    String k = (String) value();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}')
                    throw new RpcError("Expected } at " + (i - 1));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']')
                    throw new RpcError("Expected ] at " + (i - 1));
                return l;
            }
            if (c == '"')
                return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return true;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return false;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
                i++;
            String n = s.substring(start, i);
            if (n.isEmpty())
                throw new RpcError("Unexpected character in JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c)
                throw new RpcError("Expected " + c + " at " + (i - 1));
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n':
                        b.append('\n');
                        break;
                    case 't':
                        b.append('\t');
                        break;
                    case 'r':
                        b.append('\r');
                        break;
                    case 'b':
                        b.append('\b');
                        break;
                    case 'f':
                        b.append('\f');
                        break;
                    case 'u':
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default:
                        b.append(e);
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null)
                b.append("null");
            else if (v instanceof String)
                quote((String) v, b);
            else if (v instanceof Number || v instanceof Boolean)
                b.append(v);
            else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object o : (Collection<?>) v) {
                    b.append(sep);
                    write(o, b);
                    sep = ",";
                }
                b.append(']');
            } else
                quote(String.valueOf(v), b);
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\')
                    b.append('\\').append(c);
                else if (c == '\n')
                    b.append("\\n");
                else if (c == '\r')
                    b.append("\\r");
                else if (c == '\t')
                    b.append("\\t");
                else if (c < 0x20)
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            }
            b.append('"');
        }
    }
}
