/*
 * Stand-in for the game's server, which cannot be had. It speaks the client's TCP protocol
 * (see the shared protocol notes): 8-byte header [int total length][FF FF][u16 type], payload
 * starting with the sender's 12-byte ID, one reply per request with type = request + 1,
 * written in a single write. Everything clients send is kept in memory, keyed by the ID, and
 * every answer is computed from that store. Billing (132 buy hearts, 138 revive) always answers
 * "not paid"; only paid(int) decides that, so a test may subclass it.
 *
 * Run: java stubs/StandInServer.java [port]      (listens on 127.0.0.1, default port 20511)
 * In-process: StandInServer s = new StandInServer(0).start(); s.getPort(); ... s.close();
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class StandInServer {
    public static final int DEFAULT_PORT = 20511;
    static final Charset RAW = Charset.forName("ISO-8859-1"); // byte-preserving: names are echoed as sent
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final int FRIEND_CHARM = 10, EVENT_ITEM = 1, EVENT_PRICE = 100, EVENT_CHARM = 100;
    static final int MAX_ROWS = 10;

    // Notice texts (UTF-8 on the wire; the client decodes with its default charset).
    static final String T_LOVER_NAME = "\u604b\u4eba\u540d\uff1a";                // lover name:
    static final String T_ACCEPTED = "\u63a5\u53d7\u4e86\u604b\u4eba\u7533\u8bf7\u3002"; // accepted the application
    static final String T_REJECTED = "\u62d2\u7edd\u4e86\u604b\u4eba\u7533\u8bf7\u3002"; // rejected the application
    static final String T_BROKE_UP = "\u65ad\u7edd\u4e86\u604b\u4eba\u5173\u7cfb\u3002"; // ended the lover relation
    static final String T_FRIEND = "\u6210\u4e3a\u4e86\u670b\u53cb\u3002";               // became friends
    static final String T_EVENT = "\u9b45\u529b +" + EVENT_CHARM;                        // charm +100
    static final String T_EVENT_DONE = "\u5df2\u7ecf\u53c2\u52a0\u4e86\u3002";           // already taken part

    /** Everything kept about one ID. */
    static final class User {
        final String id;
        String alias;                 // null until registered (122)
        int regOrder;
        final byte[] avatar = new byte[8];
        byte[] settings;              // the 3 bytes of 142, null until sent
        int charm;
        byte[] oneLiner;
        final TreeMap<Integer, int[]> stages = new TreeMap<Integer, int[]>(); // key 11..16 -> {best, second}
        boolean hiddenFlag;           // trailing flag byte of 100
        final Set<String> friends = new LinkedHashSet<String>();
        String lover, coupleName;
        long loverSinceDay;
        final LinkedHashMap<String, String> applications = new LinkedHashMap<String, String>(); // applicant -> couple name
        final List<Note> notes = new ArrayList<Note>();   // ascending id
        final ArrayDeque<int[]> giftKinds = new ArrayDeque<int[]>();   // {kind, amount}
        final ArrayDeque<String> giftFrom = new ArrayDeque<String>();
        final ArrayDeque<byte[]> notices = new ArrayDeque<byte[]>();
        int flags;                    // 900 poll bits
        int visits, visitsToday;
        long visitDay;
        boolean eventDone;

        User(String id) { this.id = id; }
    }

    static final class Note {
        final int id; final long time; final String from; final byte[] text;
        Note(int id, long time, String from, byte[] text) { this.id = id; this.time = time; this.from = from; this.text = text; }
    }

    /** Little builder for big-endian replies. */
    static final class Buf extends ByteArrayOutputStream {
        Buf b(int v) { write(v & 0xFF); return this; }
        Buf i(int v) { b(v >> 24).b(v >> 16).b(v >> 8).b(v); return this; }
        Buf raw(byte[] a) { write(a, 0, a.length); return this; }
        Buf name(String s) { // 12 bytes, NUL padded
            byte[] a = s == null ? new byte[0] : s.getBytes(RAW);
            for (int k = 0; k < 12; k++) b(k < a.length ? a[k] : 0);
            return this;
        }
    }

    private final int requestedPort;
    private volatile ServerSocket server;
    private final Map<String, User> users = new HashMap<String, User>();
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private int nextNoteId = 1, nextRegOrder = 1;
    private Thread acceptThread;
    /** Print one line per request to stderr (on when run from the command line). */
    public volatile boolean verbose;

    public StandInServer(int port) { this.requestedPort = port; }

    public StandInServer() { this(DEFAULT_PORT); }

    /** Binds 127.0.0.1:port (0 = any free port) and returns once the socket listens. */
    public synchronized StandInServer start() throws IOException {
        if (server != null) return this;
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        server = ss;
        acceptThread = new Thread(new Runnable() { public void run() { acceptLoop(); } }, "standin-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    /** The bound port (the requested one before start). */
    public int getPort() {
        ServerSocket ss = server;
        return ss != null ? ss.getLocalPort() : requestedPort;
    }

    public synchronized void close() {
        ServerSocket ss = server;
        if (ss == null) return;
        try { ss.close(); } catch (IOException ignored) { }
        synchronized (sockets) {
            for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
            sockets.clear();
        }
    }

    /** Billing answer for 132 (buy hearts) and 138 (revive). The stand-in never takes money. */
    protected boolean paid(int type) { return false; }

    private void acceptLoop() {
        int n = 0;
        while (!server.isClosed()) {
            final Socket s;
            try { s = server.accept(); } catch (IOException e) { break; }
            final int conn = ++n;
            sockets.add(s);
            Thread t = new Thread(new Runnable() { public void run() { serve(s, conn); } }, "standin-conn-" + conn);
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s, int conn) {
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[8];
            while (true) {
                try { in.readFully(head); } catch (EOFException e) { break; }
                int len = readInt(head, 0);
                int type = (head[6] & 0xFF) << 8 | head[7] & 0xFF;
                if ((head[4] & 0xFF) != 0xFF || (head[5] & 0xFF) != 0xFF || len < 8 || len > 65536) break;
                byte[] req = new byte[len - 8];
                in.readFully(req);
                byte[] reply;
                synchronized (users) { reply = handle(type, req); }
                Buf pkt = new Buf();
                pkt.i(reply.length + 8).b(0xFF).b(0xFF).b((type + 1) >> 8).b(type + 1).raw(reply);
                out.write(pkt.toByteArray());
                out.flush();
                if (verbose) System.err.println("[standin] conn " + conn + " id=" + str(req, 0) + " req " + type
                        + " -> " + (type + 1) + " " + reply.length + " bytes, status " + (reply[0] & 0xFF));
            }
        } catch (IOException e) {
            if (verbose) System.err.println("[standin] conn " + conn + ": " + e);
        } finally {
            sockets.remove(s);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    // ---------------------------------------------------------------- request dispatch

    /** Computes the reply payload for one request; the caller holds the store lock. */
    protected byte[] handle(int type, byte[] p) {
        User me = user(str(p, 0));
        switch (type) {
            case 200: return one(readInt(p, 12) >= 5 ? 1 : 2);  // 2 = "new version needed"
            case 100: return save(me, p);
            case 122: return register(me, str(p, 12));
            case 142: return settings(me, p);
            case 148: { Buf o = new Buf(); record(o, me); return o.toByteArray(); }
            case 102: return giftInbox(me);
            case 104: { byte[] n = me.notices.poll(); return n != null ? n : new byte[3]; }
            case 900: { int f = me.flags; me.flags = 0; return new Buf().b(1).b(f).toByteArray(); }
            case 106: return list(me, u8(p, 12), u8(p, 13), str(p, 14), readInt(p, 26));
            case 108: return profile(me, str(p, 12));
            case 116: return randomUser(me);
            case 118: return apply(me, str(p, 12), str(p, 24));
            case 114: return accept(me, str(p, 12));
            case 136: return reject(me, str(p, 12));
            case 120: return breakUp(me, str(p, 12));
            case 144: return addFriend(me, str(p, 12));
            case 146: return removeFriend(me, str(p, 12));
            case 126: return readNote(me, str(p, 12), readInt(p, 24), u8(p, 28));
            case 128: return deleteNote(me, readInt(p, 12));
            case 130: return writeNote(me, str(p, 12), bytes(p, 26, u8(p, 25)));
            case 140: { int n = u8(p, 12); me.oneLiner = n == 0 ? null : bytes(p, 13, n); return one(1); }
            case 134: return gift(me, str(p, 12), str(p, 24), u8(p, 36), readInt(p, 37));
            case 150: return wear(me, p);
            case 152: { int n = readInt(p, 12); if (n <= 0) return one(0); me.charm += 100 * n; return one(1); }
            case 154: return event(me);
            case 156: return buyEvent(me, readInt(p, 12));
            case 132: case 138: return one(paid(type) ? 1 : 0);
            default: throw new IllegalArgumentException("no such request: " + type); // the connection closes
        }
    }

    // ---------------------------------------------------------------- session / registration

    private byte[] save(User me, byte[] p) {
        int n = u8(p, 12), off = 13;
        for (int k = 0; k < n && off + 10 <= p.length; k++, off += 10) {
            int key = u8(p, off), best = readInt(p, off + 2), second = readInt(p, off + 6);
            int[] old = me.stages.get(key);
            me.stages.put(key, new int[] { old == null ? best : Math.max(old[0], best), second });
        }
        if (off < p.length) me.hiddenFlag = p[off] == 1;
        Buf o = new Buf();
        record(o, me);
        o.raw(me.settings != null ? me.settings : new byte[] { 0, 1, 1 });
        o.b(me.alias == null ? 3 : me.settings == null ? 2 : 0); // 3 = new user, 2 = questions only, 0 = known
        o.b(me.stages.size());                      // the stored stages come back, then the trailing flag
        for (Map.Entry<Integer, int[]> e : me.stages.entrySet()) o.b(e.getKey()).b(1).i(e.getValue()[0]).i(e.getValue()[1]);
        o.b(me.hiddenFlag ? 1 : 0);
        return o.toByteArray();
    }

    private byte[] register(User me, String alias) {
        if (alias.trim().length() == 0) alias = me.alias != null ? me.alias : me.id; // an empty alias: the ID stands in
        User other = byAlias(alias);
        if (other != null && other != me) return one(3);                          // alias in use
        if (me.alias == null) me.regOrder = nextRegOrder++;
        me.alias = alias;
        return one(1);
    }

    private byte[] settings(User me, byte[] p) {
        me.settings = new byte[] { (byte) u8(p, 12), (byte) u8(p, 13), (byte) u8(p, 14) };
        if (me.settings[0] == 1 || me.settings[0] == 2) me.avatar[0] = me.settings[0]; // gender answer, as the client sets seedBytes[0]
        return one(1);
    }

    private byte[] wear(User me, byte[] p) {
        for (int k = 0; k < 8; k++) me.avatar[k] = (byte) u8(p, 12 + k);
        return one(1);
    }

    // ---------------------------------------------------------------- records

    static int level(User u) { return Math.min(9, Math.max(0, u.charm / 1000)); }

    static long today() { return System.currentTimeMillis() / 86400000L; }

    private User loverOf(User u) { return u.lover == null ? null : users.get(u.lover); }

    /** Record header: 48 bytes, or 76 with the lover block. */
    private void record(Buf o, User u) {
        o.name(u.id).name(u.alias == null ? "" : u.alias).b(level(u)).i(u.charm).b(0).b(0);
        byte[] a = u.avatar.clone();
        a[7] = 1;                                   // marks the user's own avatar
        o.raw(a);
        User l = loverOf(u);
        byte[] b = l == null ? new byte[8] : l.avatar.clone();
        b[7] = 0;
        o.raw(b);
        if (l == null) o.b(0);
        else o.b(1).name(l.id).name(u.coupleName).i((int) (today() - u.loverSinceDay) + 1);
    }

    /** Body after the record (108, 116): status, one-liner, visits, notes, stage scores. */
    private void body(Buf o, User u, boolean self) {
        o.b(self ? 1 : 0);
        if (u.oneLiner == null) o.b(0); else o.b(u.oneLiner.length).raw(u.oneLiner);
        if (u.visitDay != today()) u.visitsToday = 0;
        int notesToday = 0;
        for (Note n : u.notes) if (n.time / 86400000L == today()) notesToday++;
        o.i(u.visits).i(u.visitsToday).i(u.notes.size()).i(notesToday);
        o.b(u.stages.size());
        for (Map.Entry<Integer, int[]> e : u.stages.entrySet())
            o.b(e.getKey()).b(1).i(e.getValue()[0]).i(e.getValue()[1]);
    }

    private byte[] profile(User me, String target) {
        User t = target.length() == 0 ? me : users.get(target);
        if (t == null || (t.alias == null && t != me)) return one(0);
        if (t != me) {
            if (t.visitDay != today()) { t.visitDay = today(); t.visitsToday = 0; }
            t.visits++;
            t.visitsToday++;
        }
        Buf o = new Buf().b(1);
        record(o, t);
        body(o, t, t == me);
        return o.toByteArray();
    }

    private byte[] randomUser(User me) {
        List<User> pool = new ArrayList<User>();
        for (User u : users.values()) if (u != me && u.alias != null && u.lover == null) pool.add(u);
        User pick = pool.isEmpty() ? null : pool.get((int) (Math.random() * pool.size()));
        Buf o = new Buf().b(pick == null ? 0 : 1);  // the client parses the record even with status 0
        User r = pick == null ? me : pick;
        record(o, r);
        body(o, r, r == me);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- rankings and lists

    static int score(User u, int board) {
        if (board == 100) return u.charm;
        if (board == 10) { int s = 0; for (int[] v : u.stages.values()) s += v[0]; return s; }
        int[] v = u.stages.get(board);
        return v == null ? 0 : v[0];
    }

    private byte[] list(User me, int zone, final int board, String search, int start) {
        Buf o = new Buf();
        if (zone == 2) {                            // received lover applications, newest first
            List<String> ids = new ArrayList<String>(me.applications.keySet());
            Collections.reverse(ids);
            int count = Math.min(MAX_ROWS, ids.size());
            o.b(1).b(0).b(board).i(0).i(me.charm).i(ids.size()).i(0).b(count);
            for (int k = 0; k < count; k++) entry(o, user(ids.get(k)), me.applications.get(ids.get(k)), k + 1, user(ids.get(k)).charm);
            return o.toByteArray();
        }
        List<User> pool = new ArrayList<User>();
        if (zone == 1) {
            if (me.alias != null) pool.add(me);
            for (String f : me.friends) { User u = users.get(f); if (u != null && u.alias != null) pool.add(u); }
        } else {
            for (User u : users.values()) if (u.alias != null) pool.add(u);
        }
        if (board >= 11 && board <= 16)             // stage boards: only who has played that stage
            for (Iterator<User> it = pool.iterator(); it.hasNext(); ) if (!it.next().stages.containsKey(board)) it.remove();
        Collections.sort(pool, new Comparator<User>() {
            public int compare(User a, User b) {
                int d = Integer.compare(score(b, board), score(a, board));
                return d != 0 ? d : Integer.compare(a.regOrder, b.regOrder);
            }
        });
        int total = pool.size(), sum = 0;
        for (User u : pool) sum += score(u, board);
        if (search.length() > 0) {                  // search by alias (or ID): page starts at the hit
            start = 0;
            for (int k = 0; k < total; k++) if (search.equals(pool.get(k).alias) || search.equals(pool.get(k).id)) { start = k + 1; break; }
            if (start == 0) return one(0);          // "no search result"
        } else if (start > total && total > 0) {
            return one(0);                          // rank beyond the list
        }
        if (start < 1) start = 1;
        int count = Math.max(0, Math.min(MAX_ROWS, total - start + 1));
        o.b(1).b(0).b(board).i(pool.indexOf(me) + 1).i(score(me, board)).i(total).i(sum).b(count);
        for (int k = 0; k < count; k++) {
            User u = pool.get(start - 1 + k);
            entry(o, u, null, start + k, score(u, board));
        }
        return o.toByteArray();
    }

    /** 61-byte list entry. */
    private void entry(Buf o, User u, String extra, int rank, int score) {
        byte[] a = u.avatar.clone();
        a[7] = 1;
        User l = loverOf(u);
        byte[] b = l == null ? new byte[8] : l.avatar.clone();
        b[7] = 0;
        o.b(0).name(u.id).name(extra).name(u.alias == null ? u.id : u.alias).raw(a).raw(b).i(rank).i(score);
    }

    // ---------------------------------------------------------------- lovers

    private byte[] apply(User me, String target, String coupleName) {
        if (target.length() == 0 || target.equals(me.id)) return one(0);   // "cannot apply to yourself"
        if (coupleName.trim().length() == 0) return one(3);                  // unusable lover name
        User t = user(target);
        if (me.lover != null || t.lover != null) return one(4);             // already lovers
        for (User u : users.values()) u.applications.remove(me.id);          // a new application cancels the old one
        t.applications.put(me.id, coupleName);
        t.flags |= 8;
        t.notices.add(notice(2, display(me), concat(T_LOVER_NAME.getBytes(UTF8), coupleName.getBytes(RAW))));
        return one(t.alias != null ? 1 : 2);
    }

    private byte[] accept(User me, String applicant) {
        String name = me.applications.get(applicant);
        User a = users.get(applicant);
        if (name == null || a == null || me.lover != null || a.lover != null) return one(0);
        me.lover = a.id; a.lover = me.id;
        me.coupleName = a.coupleName = name;
        me.loverSinceDay = a.loverSinceDay = today();
        me.applications.clear(); a.applications.clear();
        for (User u : users.values()) { u.applications.remove(me.id); u.applications.remove(a.id); }
        a.flags |= 1;
        a.notices.add(notice(3, display(me), T_ACCEPTED.getBytes(UTF8)));
        return one(1);
    }

    private byte[] reject(User me, String applicant) {
        if (me.applications.remove(applicant) != null)
            user(applicant).notices.add(notice(1, display(me), T_REJECTED.getBytes(UTF8)));
        return one(1);
    }

    private byte[] breakUp(User me, String lover) {
        if (me.lover == null) return one(1);
        if (lover.length() > 0 && !lover.equals(me.lover)) return one(0);
        User l = loverOf(me);
        me.lover = null; me.coupleName = null;
        if (l != null) {
            l.lover = null; l.coupleName = null;
            l.flags |= 1;
            l.notices.add(notice(1, display(me), T_BROKE_UP.getBytes(UTF8)));
        }
        return one(1);
    }

    // ---------------------------------------------------------------- friends

    private byte[] addFriend(User me, String id) {
        User named = byAlias(id);                                             // the game asks for an alias
        if (named != null) id = named.id;
        if (id.length() == 0 || id.equals(me.id)) return one(0);
        if (me.friends.contains(id)) return one(3);
        User f = user(id);
        me.friends.add(id); f.friends.add(me.id);
        me.charm += FRIEND_CHARM; f.charm += FRIEND_CHARM;
        if (f.alias == null) return one(2);                                   // friends once they register
        f.flags |= 2;
        f.notices.add(notice(4, display(me), T_FRIEND.getBytes(UTF8)));
        return one(1);
    }

    private byte[] removeFriend(User me, String id) {
        User f = users.get(id);
        if (me.friends.remove(id)) me.charm = Math.max(0, me.charm - FRIEND_CHARM);
        if (f != null && f.friends.remove(me.id)) { f.charm = Math.max(0, f.charm - FRIEND_CHARM); f.flags |= 2; }
        return one(1);
    }

    // ---------------------------------------------------------------- notes

    private byte[] writeNote(User me, String to, byte[] text) {
        User r = to.length() == 0 ? me : user(to);
        r.notes.add(new Note(nextNoteId++, System.currentTimeMillis(), me.id, text));
        if (r != me) r.flags |= 16;
        return one(1);
    }

    /** dir 0 = newest, 1 = next older than noteId, 2 = next newer (falls back to the other side). */
    private byte[] readNote(User me, String owner, int noteId, int dir) {
        User o = owner.length() == 0 ? me : users.get(owner);
        if (o == null || o.notes.isEmpty()) return one(0);                     // "no notes"
        List<Note> ns = o.notes;
        int older = -1, newer = -1;
        for (int k = 0; k < ns.size(); k++) {
            if (ns.get(k).id < noteId) older = k;
            if (ns.get(k).id > noteId && newer < 0) newer = k;
        }
        int k = dir == 1 ? (older >= 0 ? older : newer) : dir == 2 ? (newer >= 0 ? newer : older) : -1;
        if (k < 0) k = ns.size() - 1;
        Note n = ns.get(k);
        User from = user(n.from);
        Buf b = new Buf().b(1).i(n.id).raw(new SimpleDateFormat("yyMMddHHmm").format(new Date(n.time)).getBytes(RAW));
        b.b(0).b(0).b(0).name(from.id).name(display(from)).i(k + 1).i(ns.size()).b(n.text.length).raw(n.text);
        return b.toByteArray();
    }

    private byte[] deleteNote(User me, int noteId) {
        for (User u : users.values())
            for (Iterator<Note> it = u.notes.iterator(); it.hasNext(); ) {
                Note n = it.next();
                if (n.id == noteId && (u == me || n.from.equals(me.id))) it.remove();
            }
        return one(1);
    }

    // ---------------------------------------------------------------- gifts, shop, event

    private byte[] gift(User me, String id, String alias, int kind, int amount) {
        if ((kind != 1 && kind != 2) || amount <= 0) return one(0);
        User r;
        int status = 1;
        if (id.length() > 0) {
            r = user(id);
            if (r.alias == null) status = 2;                                   // delivered once they register
        } else {
            r = alias.length() > 0 ? byAlias(alias) : null;
            if (r == null) return one(3);                                      // not a user
        }
        r.giftKinds.add(new int[] { kind, amount });
        r.giftFrom.add(display(me));
        r.flags |= 4;
        return one(status);
    }

    private byte[] giftInbox(User me) {
        int[] g = me.giftKinds.poll();
        if (g == null) return new byte[17];
        return new Buf().b(g[0]).name(me.giftFrom.poll()).i(g[1]).toByteArray();
    }

    private byte[] event(User me) {
        byte[] t = (me.eventDone ? T_EVENT_DONE : T_EVENT).getBytes(UTF8);
        return new Buf().b(me.eventDone ? 1 : 2).i(me.eventDone ? 0 : EVENT_ITEM).i(me.eventDone ? 0 : EVENT_PRICE)
                .b(t.length).raw(t).toByteArray();
    }

    private byte[] buyEvent(User me, int item) {
        if (item != EVENT_ITEM || me.eventDone) return one(2);
        me.eventDone = true;
        me.charm += EVENT_CHARM;
        return one(1);
    }

    // ---------------------------------------------------------------- helpers

    private User user(String id) {
        User u = users.get(id);
        if (u == null) users.put(id, u = new User(id));
        return u;
    }

    private User byAlias(String alias) {
        for (User u : users.values()) if (alias.equals(u.alias)) return u;
        return null;
    }

    static String display(User u) { return u.alias != null ? u.alias : u.id; }

    static byte[] notice(int status, String title, byte[] text) {
        byte[] t = title.getBytes(RAW);
        int tl = Math.min(255, t.length), xl = Math.min(255, text.length);
        Buf o = new Buf().b(status).b(tl);
        o.write(t, 0, tl);
        o.b(xl).write(text, 0, xl);
        return o.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) { return new Buf().raw(a).raw(b).toByteArray(); }

    static byte[] one(int v) { return new byte[] { (byte) v }; }

    static int u8(byte[] p, int off) { return off < p.length ? p[off] & 0xFF : 0; }

    static int readInt(byte[] p, int off) { return u8(p, off) << 24 | u8(p, off + 1) << 16 | u8(p, off + 2) << 8 | u8(p, off + 3); }

    static byte[] bytes(byte[] p, int off, int n) {
        byte[] r = new byte[Math.max(0, Math.min(n, p.length - off))];
        System.arraycopy(p, Math.min(off, p.length), r, 0, r.length);
        return r;
    }

    /** A 12-byte name field, up to the first NUL, as byte-preserving text. */
    static String str(byte[] p, int off) {
        int n = 0;
        while (n < 12 && off + n < p.length && p[off + n] != 0) n++;
        return new String(p, Math.min(off, p.length), n, RAW);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.verbose = true;
        s.start();
        System.out.println("stand-in server listening on 127.0.0.1:" + s.getPort());
        s.acceptThread.join();
    }
}
