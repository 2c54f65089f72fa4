#!/usr/bin/env python3
"""Stand-in for the MobiPlay棋牌 platform's servers.

This is not the platform: the lobby, game server, HTTP gateway and address lookup are a game's
servers and are not rebuilt. It is a plain stand-in that does their work in memory so that the
client can be run and tested on this machine: accounts, the version check, profiles, tips and the
horoscope on the lobby port; rooms, tables and seats, players' cards and a Chinese chess table
(two players, clocks, resign, draw and undo, chat, rejoin) on a game server port for each room;
and on the HTTP port, reached through the http proxy setting, the address lookup, image updates
and the gateway that carries the same words for the CMWAP modes. It reads the command words from
the client's own resource /a, so both ends agree. No persistence, no admin.

    python3 stubs/platform.py [--lobby 20000] [--game 20001] [--http 8081]

(the rooms' game servers take the ports from --game on.)
"""
import argparse
import datetime
import http.server
import os
import socketserver
import struct
import threading
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
SEP = "\034"


def read_words(path=os.path.join(HERE, "..", "src", "main", "resources", "a")):
    with open(path, "rb") as f:
        (n,) = struct.unpack(">H", f.read(2))
        text = f.read(n).decode("utf-8")
    return [text[i:i + 3] for i in range(0, len(text), 3)]


W = read_words()
(DESC, VERSION, GAMES, RESULT, LOGIN, REGISTER, PROFILE, ACTIONS_WORD, BOARD, PIECES, NOTE, IDLE, TURN,
 MOVE, CHAT, INFO, _UNUSED, CLOSED, TIP, ROOM, TIMEOUT, CLOCK, SHEET, SCORE, ASK, CLOCKS) = W


def frame(text):
    """writeUTF of the text, every byte after the length XORed with the low length byte."""
    data = text.encode("utf-8")
    n = len(data)
    key = (n & 0xff) or (n >> 8)
    return struct.pack(">H", n) + bytes(b ^ key for b in data)


def unframe(head, body):
    key = head[1] or head[0]
    return bytes(b ^ key for b in body).decode("utf-8")


def messages(text):
    """'WORD fields\\r' messages as [word, field, ...] lists, as the client splits them."""
    out = []
    for line in text.split("\r")[:-1]:
        out.append([line[:3]] + line[4:].split(SEP))
    return out


def msg(word, *fields):
    return word + " " + SEP.join(str(f) for f in fields) + "\r"


TIPS = [("按*键可以查看提示的详细内容", 101, "提示会在屏幕底部滚动显示, 在主界面、游戏列表和房间里按*键查看详细内容."),
        ("进入房间后可以选择座位", 102, "在房间里用方向键或两位数字选择桌子, 按确定键选择座位."),
        ("星座运势每天更新", 103, "主界面最后一个图标是星座运势, 按您的生日显示今天的运势.")]
BIOGRAPHY = "MobiPlay棋牌是一个手机上的棋牌游戏平台."
SAYINGS = ["棋如人生, 落子无悔.", "胜不骄, 败不馁.", "观棋不语真君子."]
STAMPS = [1, 2, 2, 2]  # client version stamp, then tips, biography, sayings
SIGNS = [(120, "摩羯座"), (219, "水瓶座"), (321, "双鱼座"), (420, "白羊座"), (521, "金牛座"), (622, "双子座"),
         (723, "巨蟹座"), (823, "狮子座"), (923, "处女座"), (1024, "天秤座"), (1123, "天蝎座"),
         (1222, "射手座"), (1232, "摩羯座")]


def sign_of(birthday):
    md = int(birthday[4:8])
    return next(name for end, name in SIGNS if md < end)


class Platform:
    """The platform's state: accounts and what the lobby answers."""

    def __init__(self, game_port):
        self.lock = threading.RLock()
        self.accounts = {}
        self.next_id = 100001
        self.sessions, self.next_sid = {}, 0
        self.rooms = [Room(self, "1", "新手房", "适合初学者", 0, 40, game_port),
                      Room(self, "2", "高手房", "高手切磋, 每局消耗点券", 5, 40, game_port + 1),
                      Room(self, "3", "单人房", "只能进一人", 0, 1, game_port + 2)]

    def game_list(self):
        # the list opens on its second game
        fields = [2, 10301, "斗地主", 36, 3, 1, "1", "新手房", "需要下载", "127.0.0.1", self.rooms[0].port, 0, 0, 40,
                  10001, "中国象棋", 35, 2, len(self.rooms)]
        for r in self.rooms:
            fields += [r.key, r.name, r.hint, "127.0.0.1", r.port, r.cost, len(r.players), r.capacity]
        return msg(GAMES, 4, *fields)

    def card(self, a):
        online = int(datetime.datetime.now().timestamp() - a["since"])
        return msg(INFO, 1, a["id"], a["nick"], a["avatar"], a["gender"], a["signature"], 0, a["level"], online,
                   0, "棋童", a["score"], 100, a["wins"], a["losses"], a["draws"], a["birthday"])

    def info(self, m):
        """INF and TIP requests, asked on the login and the game connection alike."""
        word, f = m[0], m[1:]
        if word == TIP:
            detail = next((d for _, i, d in TIPS if str(i) == f[1]), "")
            return [msg(TIP, 1, detail)]
        kind = f[0]
        if kind == "1":
            a = self.accounts.get(f[1])
            return [(self.profile if f[2] == "0" else self.card)(a)] if a else []
        if kind == "11":
            a = self.accounts.get(f[2])
            return [msg(INFO, 11, 1, "", a["location"])] if a else []
        if kind == "12":
            sign = sign_of(f[2])
            today = datetime.date.today()
            seed = (today.toordinal() + len(sign)) % 5
            return [msg(INFO, 12, f[1], sign + "\n" + today.strftime("%Y年%m月%d日"),
                        "综合运势：" + "★" * (seed + 1), "爱情运势：" + "★" * (5 - seed),
                        "工作运势：" + "★" * (seed % 3 + 2),
                        "今日运势\n" + sign + "的朋友今天适合下棋, 心平气和会有好结果.",
                        "幸运数字：%d" % (seed + 3), "幸运颜色：蓝色", "速配星座：" + SIGNS[seed][1])]
        return []

    def profile(self, a):
        return msg(INFO, 1, a["id"], a["nick"], a["avatar"], a["gender"], a["signature"], a["level"],
                   "棋童", 0, 1800, 0, a["location"], a["birthday"])

    def lobby(self, m):
        """One request message -> the answer texts (the version check's answer is several)."""
        word, f = m[0], m[1:]
        with self.lock:
            if word == VERSION:
                out = [msg(VERSION, 3, IMAGE_URL, "png", *IMAGES), msg(VERSION, 7, *STAMPS)]
                if int(f[3]) != STAMPS[1]:
                    out.append(msg(VERSION, 4, *[x for t, i, _ in TIPS for x in (t, i)]))
                if int(f[4]) != STAMPS[2]:
                    out.append(msg(VERSION, 5, BIOGRAPHY))
                if int(f[5]) != STAMPS[3]:
                    out.append(msg(VERSION, 6, *SAYINGS))
                return out
            if word == REGISTER:
                nick, pw, gender, birthday, phone, _ref, avatar = f[:7]
                if not nick or len(pw) < 6 or len(phone) != 11 or not phone.startswith("13"):
                    return [msg(REGISTER, 2, "注册资料不完整")]
                aid = str(self.next_id)
                self.next_id += 1
                self.accounts[aid] = dict(id=aid, nick=nick, pw=pw, gender=gender, birthday=birthday,
                                          avatar=int(avatar), signature="", level=1, location="北京",
                                          score=100, wins=0, losses=0, draws=0, since=0)
                return [msg(REGISTER, 1, aid, nick, pw)]
            if word == LOGIN:
                a = self.accounts.get(f[0])
                if a is None or a["pw"] != f[1]:
                    return [msg(LOGIN, 2, "TQ号或密码错误")]
                a["since"] = datetime.datetime.now().timestamp()
                return [msg(LOGIN, 1, a["id"], a["nick"], a["pw"]), self.game_list()]
            if word in (INFO, TIP):
                return self.info(m)
            if word == PROFILE:
                a = self.accounts.get(f[1])
                if a is None or a["pw"] != f[3]:
                    return [msg(PROFILE, 4, "密码错误")]
                nick, new_pw, gender, birthday, avatar, signature = f[2], f[4], f[5], f[6], f[9], f[10]
                if nick:
                    a["nick"] = nick
                if new_pw:
                    a["pw"] = new_pw
                if gender:
                    a["gender"] = gender
                if birthday:
                    a["birthday"] = birthday
                if avatar:
                    a["avatar"] = int(avatar)
                if not (nick or gender or avatar):
                    a["signature"] = signature
                return [msg(PROFILE, 3)]
        return []

def rank(a):
    return a["score"] // 10


class Player:
    """One client on a game connection; what is sent to it goes out as one frame."""

    def __init__(self, wfile):
        self.wfile = wfile
        self.lock = threading.Lock()
        self.account = None
        self.table = self.seat = None
        self.closed = False

    def send(self, *texts):
        data = "".join(texts)
        if data:
            with self.lock:
                try:
                    self.wfile.write(frame(data))
                    self.wfile.flush()
                except OSError:
                    self.closed = True


class Room:
    """A room of the game server: its players, and tables of two seats."""

    TABLES = 12
    SEATS = 2

    def __init__(self, platform, key, name, hint, cost, capacity, port):
        self.platform, self.key, self.name, self.hint = platform, key, name, hint
        self.cost, self.capacity, self.port = cost, capacity, port
        self.players = []
        self.seats = [[None] * self.SEATS for _ in range(self.TABLES)]
        self.ready = [[False] * self.SEATS for _ in range(self.TABLES)]
        self.playing = [False] * self.TABLES
        self.games = {}

    def broadcast(self, text, but=None):
        for p in list(self.players):
            if p is not but:
                p.send(text)

    def tables_msgs(self):
        out = []
        for t, row in enumerate(self.seats):
            if any(row):
                fields = []
                for s, q in enumerate(row):
                    if q:
                        fields += [q.account["id"], q.account["avatar"], rank(q.account), s, int(self.ready[t][s])]
                out.append(msg(ROOM, 2, t + 1, int(self.playing[t]), *fields))
        return out

    def seat_msg(self, state, p, table, seat):
        a = p.account
        return msg(ROOM, 3, state, a["id"], a["avatar"], rank(a), table + 1, seat)

    def request(self, p, m):
        with self.platform.lock:
            self.dispatch(p, m)

    def dispatch(self, p, m):
        word, f = m[0], m[1:]
        if word == LOGIN:
            a = self.platform.accounts.get(f[0])
            if a is None or a["pw"] != f[1]:
                p.send(msg(LOGIN, 2, "TQ号或密码错误"))
                p.closed = True
                return
            game = next((g for g in self.games.values() if f[3:4] == ["1"] and a in g.accounts), None)
            if f[3:4] == ["1"] and game is None:
                p.send(msg(LOGIN, 2, "没有未完成的游戏"))
                p.closed = True
                return
            p.account = a
            self.players.append(p)
            p.send(msg(LOGIN, 1, a["id"], a["nick"], a["pw"], rank(a)), msg(ROOM, 1, self.TABLES, self.SEATS),
                   *self.tables_msgs())
            if game:
                seat = game.accounts.index(a)
                self.seats[game.table][seat] = p
                p.table, p.seat = game.table, seat
                p.send(msg(LOGIN, 3, game.table + 1, seat))
                game.deal(p)
        elif p.account is None:
            return
        elif word == ROOM:
            action = f[1]
            if action == "4":
                self.leave(p)
                p.closed = True
                return
            table, seat = int(f[2]) - 1, int(f[3])
            if action == "2":
                if self.seats[table][seat] is not None or p.table is not None:
                    p.send(msg(ROOM, 4, 0))
                    return
                self.seats[table][seat] = p
                self.ready[table][seat] = False
                p.table, p.seat = table, seat
                p.send(msg(LOGIN, 3, table + 1, seat), self.seat_msg(2, p, table, seat), msg(ROOM, 4, 1))
                self.broadcast(self.seat_msg(2, p, table, seat), but=p)
            elif action == "1" and p.table == table and p.seat == seat:
                self.vacate(p)
            elif action == "3" and p.table == table and p.seat == seat:
                self.ready[table][seat] = True
                self.broadcast(self.seat_msg(3, p, table, seat))
                if all(self.seats[table]) and all(self.ready[table]):
                    self.playing[table] = True
                    self.games[table] = Chess(self, table)
        elif word in (INFO, TIP):
            p.send(*self.platform.info(m))
        elif p.table in self.games:
            self.games[p.table].request(p, word, f)

    def vacate(self, p):
        if p.table is not None:
            t, s = p.table, p.seat
            p.table = p.seat = None
            if t in self.games:
                self.games[t].end(1 - s, "对方离开了游戏")
            self.seats[t][s] = None
            self.ready[t][s] = False
            self.broadcast(self.seat_msg(1, p, t, s))

    def leave(self, p, dropped=False):
        """Leaves the room; a dropped connection keeps its seat in a game for the player's rejoin."""
        if not (dropped and p.table in self.games):
            self.vacate(p)
        if p in self.players:
            self.players.remove(p)

GLYPHS = "帅仕相马车炮兵"
BACK_ROW = [4, 3, 2, 1, 0, 1, 2, 3, 4]
ACTIONS = [(2, "认输"), (4, "求和"), (6, "悔棋"), (8, "玩家"), (10, "战况"), (16, "聊天")]
SECONDS = 600


class Chess:
    """A Chinese chess table: 90 points as pieces of kind 3 in a 10 x 9 grid, red (seat 0) below.

    No rule engine: only the side to move moves its own pieces, and taking the general ends it."""

    def __init__(self, room, table):
        self.room, self.table = room, table
        self.accounts = [p.account for p in room.seats[table]]
        self.board = [None] * 90
        for c in range(9):
            self.board[c] = (1, BACK_ROW[c])
            self.board[81 + c] = (0, BACK_ROW[c])
        for c in (1, 7):
            self.board[18 + c], self.board[63 + c] = (1, 5), (0, 5)
        for c in range(0, 9, 2):
            self.board[27 + c], self.board[54 + c] = (1, 6), (0, 6)
        self.turn, self.history, self.asked, self.over = 0, [], None, False
        for p in room.seats[table]:
            self.deal(p)

    def players(self):
        return self.room.seats[self.table]

    def code(self, i):
        piece = self.board[i]
        return 0 if piece is None else 11001 + 7 * piece[0] + piece[1]

    def point(self, i):
        piece = self.board[i]
        return [i, 3, 1, self.code(i), 8, int(piece is not None), 5, 0]

    def deal(self, p):
        """The whole game to one player: board, sheet, pieces, clock, actions, start, focus, turn."""
        top = 20 + p.font_height // 2 + 1
        own = [i for i in range(90) if self.board[i]]
        p.send(msg(BOARD, 1, 11102, 0, 0), msg(BOARD, 6, 10001), msg(SHEET, 11001, 0, 2, 11100, 2, 11101, 14),
               msg(PIECES, 0, 90), msg(PIECES, 3, 1, 1, 0, 89, 14, top - 8, 14 + 8 * 17, 0, 17, 18),
               msg(PIECES, 2, 0, 89, 6, 3, 8, 0),
               msg(PIECES, 1, len(own), *[x for i in own for x in self.point(i)]),
               msg(NOTE, 1, 0), msg(CLOCK, 2, 3, 172), msg(CLOCKS, 11001 + 7 * p.seat, 11008 - 7 * p.seat),
               msg(ACTIONS_WORD, 0, 0, *[x for i, label in ACTIONS for x in (i, 0, label)]),
               msg(ROOM, 5, 0, 0, SECONDS), msg(NOTE, 2, 85 if p.seat == 0 else 4),
               msg(TURN, int(self.turn == p.seat)))

    def other(self, p):
        return self.players()[1 - p.seat]

    def request(self, p, word, f):
        if self.over:
            return
        if word == MOVE:
            a, b = int(f[0]), int(f[1])
            mover = self.board[a]
            if self.turn != p.seat or mover is None or mover[0] != p.seat or (self.board[b] or (None,))[0] == p.seat:
                p.send(msg(PIECES, 1, 1, a, 1, 5, 0), msg(TURN, 1))
                return
            self.history.append((a, b, mover, self.board[b], p.seat))
            taken = self.board[b]
            self.board[b], self.board[a] = mover, None
            self.show(a, b)
            if taken and taken[1] == 0:
                self.end(p.seat, "吃掉了对方的将帅", "将帅被吃")
                return
            self.turn = 1 - p.seat
            p.send(msg(TURN, 0))
            self.other(p).send(msg(TURN, 1))
        elif word == ACTIONS_WORD:
            action = int(f[0])
            if action == 2:
                self.end(1 - p.seat, "对方认输", "您认输了")
            elif action in (4, 6):
                self.asked = (p.seat, 0 if action == 4 else 1)
                self.other(p).send(msg(ASK, 1, self.asked[1]))
            elif action == 8:
                self.send_players(p)
            elif action == 10:
                self.send_score(p)
        elif word == ASK and f[0] == "2" and self.asked and self.asked[0] != p.seat:
            asker, kind = self.asked
            self.asked = None
            if f[2] != "1":
                self.other(p).send(msg(RESULT, 0, "提 示", "对方拒绝了您的" + ("和棋" if kind == 0 else "悔棋") + "请求"))
            elif kind == 0:
                self.end(None, "双方同意和棋")
            elif self.history:
                a, b, mover, taken, seat = self.history.pop()
                self.board[a], self.board[b] = mover, taken
                self.show(a, b)
                self.turn = seat
                for q in self.players():
                    q.send(msg(TURN, int(q.seat == seat)))
        elif word == TIMEOUT:
            self.end(1 - p.seat, "对方超时", "您超时了")
        elif word == CHAT and f[0] == "3":
            a = p.account
            for q in self.players():
                q.send(msg(CHAT, 1, a["id"], a["nick"] + " 说:", 0, f[2], f[3], 0))
            self.other(p).send(msg(CHAT, 4))

    def show(self, *points):
        text = msg(PIECES, 1, len(points), *[x for i in points for x in self.point(i)])
        for q in self.players():
            q.send(text)

    def send_players(self, p):
        fields = []
        for seat, a in enumerate(self.accounts):
            fields += [a["nick"], a["id"], "(红方)" if seat == 0 else "(黑方)"]
        p.send(msg(INFO, 10, *fields))

    def send_score(self, p):
        out = []
        for seat, a in enumerate(self.accounts):
            out.append(msg(SCORE, 0, ("红方：" if seat == 0 else "黑方：") + a["nick"],
                           0, "胜%d 负%d 平%d" % (a["wins"], a["losses"], a["draws"]), 1, 0, "积分%d" % a["score"], 1))
        out.append(msg(SCORE, 0, "本局", 0, "已走%d步" % len(self.history), 1))
        out.append(msg(SCORE, 0, "轮到", 0, "红方" if self.turn == 0 else "黑方", 1))
        p.send(*out, msg(SCORE, 1))

    def end(self, winner, why, why_lost=""):
        """Ends the game: result, the cards' counts, and after the animation the notice."""
        self.over = True
        room, t = self.room, self.table
        del room.games[t]
        room.playing[t] = False
        room.ready[t] = [False] * room.SEATS
        for seat, a in enumerate(self.accounts):
            won = winner == seat
            if winner is None:
                a["draws"] += 1
            elif won:
                a["wins"], a["score"] = a["wins"] + 1, a["score"] + 10
            else:
                a["losses"], a["score"] = a["losses"] + 1, a["score"] - 10
            q = self.players()[seat]
            if q and q.closed:
                room.vacate(q)
            elif q and q.table == t:
                result = 2 if winner is None else int(won)
                q.send(msg(ROOM, 6, result), msg(RESULT, result, "本局结束",
                                                   (why if won or winner is None else why_lost) + ", "
                                                   + ("和棋" if winner is None else "您赢了" if won else "您输了")))
                threading.Timer(4, self.notice, (q,)).start()

    def notice(self, q):
        with self.room.platform.lock:
            q.send(*self.room.tables_msgs(), msg(ROOM, 7, "本局已经结束.\n按继续键再来一局, 按离开键离开座位."))


class GameHandler(socketserver.StreamRequestHandler):
    """The game connection: the description, then requests; the room pushes at any time."""

    def handle(self):
        room = self.server.room
        description = read_frame(self.rfile)
        if description is None:
            return
        p = Player(self.wfile)
        p.font_height = int(description.split(SEP)[-1][:-1])
        try:
            while not p.closed:
                text = read_frame(self.rfile)
                if text is None:
                    break
                for m in messages(text):
                    room.request(p, m)
        finally:
            with room.platform.lock:
                p.closed = True
                room.leave(p, dropped=True)


def read_frame(sock_file):
    head = sock_file.read(2)
    if len(head) < 2:
        return None
    (n,) = struct.unpack(">H", head)
    body = sock_file.read(n)
    return unframe(head, body) if len(body) == n else None


class LobbyHandler(socketserver.StreamRequestHandler):
    """The login connection: the description, then one answer frame per request frame."""

    def handle(self):
        if read_frame(self.rfile) is None:
            return
        while True:
            text = read_frame(self.rfile)
            if text is None:
                return
            out = []
            for m in messages(text):
                out += self.server.platform.lobby(m)
            self.wfile.write(frame("".join(out) or msg(IDLE)))
            self.wfile.flush()


def lookup_answer(host, port):
    """host:port as fetchServerAddress reads it: XOR 0x4f1c8d, the first octet in the low byte."""
    octets = [int(x) for x in host.split(".")]
    value = octets[0] | octets[1] << 8 | octets[2] << 16 | octets[3] << 24
    return "%d:%d" % (value ^ 0x4f1c8d, port ^ 0x4f1c8d)


def png(width, height, rgb):
    """A flat-colour PNG."""
    raw = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# Image updates offered at every version check: the avatar sheet, 12 frames, in a new colour.
IMAGES = {20500: png(408, 34, (230, 120, 200))}
IMAGE_URL = "http://mgs.mobiplay.example:8081/img"


class HttpPlayer(Player):
    """A player on the HTTP gateway: what is sent to it waits for its next request."""

    def __init__(self, room):
        super().__init__(None)
        self.room, self.queue, self.font_height = room, [], 12

    def send(self, *texts):
        self.queue.append("".join(texts))

    def take(self):
        out, self.queue = "".join(self.queue), []
        return out


class HttpHandler(http.server.BaseHTTPRequestHandler):
    """The address lookup, the image downloads and the HTTP gateway (CMWAP), through the proxy."""

    def do_GET(self):
        body = b""
        if self.path.endswith("/lgsip"):
            body = lookup_answer("127.0.0.1", self.server.lobby_port).encode()
        elif "/img/" in self.path:
            body = IMAGES.get(int(self.path.rsplit("/", 1)[1].split(".")[0]), b"")
        self.reply(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers["Content-Length"]))
        sequence = body[0] << 8 | body[1]
        key = body[1] or body[0]
        data = body[2:-1] if sequence > 256 else body[2:]
        text = bytes(b ^ key for b in data).decode("utf-8")
        with self.server.platform.lock:
            answer = self.gateway(sequence, text)
        self.reply(frame(answer or msg(IDLE)))

    def gateway(self, sequence, text):
        """Mode 0 texts go to the lobby, GAM opens a game session; mode 1 texts end &SID=n."""
        platform = self.server.platform
        if sequence == 256:
            ms = messages(text)
            if ms and ms[0][0] == "GAM":
                room = next(r for r in platform.rooms if r.port == int(ms[0][2]))
                platform.next_sid += 1
                platform.sessions[platform.next_sid] = HttpPlayer(room)
                return msg("SID", platform.next_sid)
            return "".join(x for m in ms if m[0] not in (DESC, "END") for x in platform.lobby(m))
        text, sid = text.rsplit("&SID=", 1)
        p = platform.sessions.get(int(sid))
        if p is None:
            return ""
        for m in messages(text):
            if m[0] == DESC:
                p.font_height = int(m[-1])
            elif m[0] == "END":
                p.room.leave(p)
                del platform.sessions[int(sid)]
            elif m[0] != "LVE":
                p.room.dispatch(p, m)
        return p.take()

    def reply(self, body):
        self.send_response(200 if body else 404)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--lobby", type=int, default=20000)
    parser.add_argument("--game", type=int, default=20001)
    parser.add_argument("--http", type=int, default=8081)
    args = parser.parse_args()
    platform = Platform(args.game)
    lobby = Server(("127.0.0.1", args.lobby), LobbyHandler)
    lobby.platform = platform
    web = Server(("127.0.0.1", args.http), HttpHandler)
    web.lobby_port, web.platform = args.lobby, platform
    servers = [web]
    for room in platform.rooms:
        servers.append(Server(("127.0.0.1", room.port), GameHandler))
        servers[-1].room = room
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("stand-in ready", flush=True)
    lobby.serve_forever()


if __name__ == "__main__":
    main()
