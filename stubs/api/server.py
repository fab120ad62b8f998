#!/usr/bin/env python3
"""Stand-in for the My VW backend API and VW ID sign-in: one HTTPS server (Python 3 standard library only)
that answers every endpoint the app calls (see /work/shared/docs/api.md) from in-memory state seeded from
data/*.json, plus a tiny VW ID login page and a localhost-only control API for what outside systems do.

Usage:  python3 stubs/api/server.py --port 8443 [--state-dir DIR] [--bind 127.0.0.1] [--token-ttl 3600]
  Makes DIR/key.pem, DIR/cert.pem (CN=localhost, SAN localhost,127.0.0.1) and DIR/truststore.p12 (PKCS12,
  password "changeit") on first start; DIR defaults to stubs/api/.state/. Prints "READY port=<port>" when
  listening. The app's api.authority is then "localhost:<port>".

VW ID stand-in:
  GET /vwid/authorize?redirect_uri=URI[&email=E][&state=S][&nonce=N][&response_mode=fragment|query][&given_name=..&family_name=..]
    Without email: an HTML form asking for it. With email: 302 to
    URI#access_token=JWT&id_token=JWT&refresh_token=RT&token_type=bearer&expires_in=SECS&scope=..[&state=S]
    ("?" instead of "#" with response_mode=query). JWTs are HS256 with claims iss, sub (VW ID uuid), aud,
    email, iat, exp, jti (id token adds given_name, family_name and the request's nonce). An unknown e-mail creates a VW ID identity
    with no My VW account: GET api/user/5.0/users then answers 404 {"errors":[{"code":"user.not.found"}],
    "vwidUuid":..,"email":..} and the app must register (POST api/user/5.0/users/register).
  POST api/authentication/3.0/id/refreshToken          bearer (valid access token) or {"grant_type":"refresh_token","refresh_token"}
  POST api/authentication/3.0/id/refreshToken/renew    {"grant_type":"refresh_token","refresh_token"}
    both answer {"uuid"(My VW uuid, absent without account),"access_token","id_token","token_type":"Bearer","scope",
    "refresh_token","expires_in"}. A missing, unknown or expired bearer token on the API gets 401 + errors.

Control (only from 127.0.0.1 / ::1), all JSON:
  POST /control/reset                         reload the seed data, forget tokens, bookings, alerts, SMS
  GET  /control/state                         dump of users, cars, orders, bookings, alerts, push channels
  GET  /control/bookings                      all bookings (ids for the next call)
  POST /control/bookings/{id}                 retailer workshop: {"status": ServiceStatus, "inspectionItems": [..]?,
                                              "advisorName"?, "mileage"?, "collectionDate"?, "collectionTime"?}.
                                              AWAITING_AUTHORITY/NO_WORK_FOUND without an inspection makes one from
                                              data/booking.json inspectionTemplate; COMPLETE files the report and a
                                              service-history entry on the car and moves its predicted work on.
  POST /control/orders/{orderNumber}          factory: {"phase": deliveryPhaseType} (later phases only) or {} = next phase;
                                              sends order-tracking e-mail/SMS messages to the outbox
  GET  /control/sms?mobile=07700900123        SMS gateway: last code issued for that number {"mobile","code","issued"}
  GET  /control/outbox                        every e-mail/SMS "sent"
  POST /control/tokens/expire                 {"email"?}: expire the access tokens (all, or of one VW ID user)
Also: GET /images/<name>.png serves a generated solid-colour PNG for the image URLs in the answers.

API notes: the user always comes from the bearer token (a path user id may be the literal "null"; another user's
id gets 403). Car health's predicted-work list is under car.health.polks. A current car that fails the DBG keeper
match carries "errors" (car.owner.not.recognised / car.vin.blank.error) next to "car". Creating a car or an
ordered car answers 201, the owner match 201; a display name already used answers 400 on add and 200 + errors
(no car) on rename. Retailer look-ups need no token. JSON is sent as application/json; charset=utf-8, no-store.
"""
import argparse, base64, hashlib, hmac, json, math, os, random, re, secrets, ssl, struct, subprocess, sys
import threading, time, traceback, uuid, zlib
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlencode, urlsplit
from html import escape

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
U = r"/api/user/5.0/users/(?P<u>[^/]+)"
C = U + r"/cars/(?P<c>[^/]+)"
BOOK = "/api/user/booking"
RET = "/api/retailer/1.7/retailer"
SECRET = secrets.token_bytes(32)
TTL = 3600
LOCK = threading.RLock()
DAYS = ("mon", "tue", "wed", "thu", "fri", "sat", "sun")
DEPT_TYPES = {"Dealer": 8, "Service": 2, "MOT": 1, "Parts": 7, "Used Cars": 9, "Bodyshop": 6, "Commercial": 5}
DETAIL_KEYS = ("registrationNumber", "registrationDate", "vin", "model", "range", "fuelType", "transmission", "year",
               "derivative", "engineCapacity", "engineNumber")
PROFILE_DETAILS = ("houseNumber", "street", "street2", "city", "county", "addressType", "postcode", "phoneType",
                   "phone", "workPhone", "preferredContact", "maritalStatus", "hasChildren", "numberOfChildren",
                   "hasPets", "nextPurchase", "futureCar", "futureCarUse")
OPT_INS = ("optInEmail", "optInPhone", "optInText", "optInPost", "optInThirdParty")
UPCOMING = ("OPEN", "SERVICE_BOOKED", "SERVICE_CONFIRMED", "BOOKING_AMENDED")
IN_PROGRESS = ("CHECKED_IN", "EVC_IN_PROGRESS", "AWAITING_AUTHORITY", "EVC_SUBMITTED", "NO_WORK_FOUND",
               "SERVICE_IN_PROGRESS", "AUTHORITY_CONFIRMED", "COMPLETE")
STATUSES = UPCOMING + IN_PROGRESS + ("CLOSED", "SERVICE_CANCELLED", "OFFSITE")
PHASE_STEP = {"SEARCH_FOR_ORDER": 1, "PROCESSING_YOUR_ORDER": 1, "WITH_THE_FACTORY": 2, "BUILD_WEEK_CONFIRMED": 3,
              "BUILD_IN_PROGRESS": 4, "IN_TRANSIT_A": 5, "IN_TRANSIT_B": 5, "IN_TRANSIT_C": 5, "ARRIVED_IN_UK": 6,
              "YOUR_CAR_HAS_ARRIVED": 7}

class ApiError(Exception):
    def __init__(self, status, code, message=None, extra=None):
        super().__init__(code)
        self.status = status
        self.errors = code if isinstance(code, list) else [err(code, message)]
        self.extra = extra or {}

class Raw:
    def __init__(self, status, body=b"", ctype="text/plain; charset=utf-8", headers=None):
        self.status, self.body, self.ctype, self.headers = status, body, ctype, headers or {}

def err(code, message=None):
    return {"code": code, "defaultMessage": message or code.replace(".", " ").capitalize()}

def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")

def rel(v):
    """'+45d' / '-3d' in the data = today plus/minus that many days (yyyy-MM-dd); anything else unchanged."""
    if isinstance(v, str) and re.fullmatch(r"[+-]\d+d", v):
        return (date.today() + timedelta(days=int(v[:-1]))).isoformat()
    if isinstance(v, dict):
        return {k: rel(x) for k, x in v.items()}
    if isinstance(v, list):
        return [rel(x) for x in v]
    return v

def pdate(s):
    try:
        return date.fromisoformat(str(s)[:10])
    except (TypeError, ValueError):
        return None

def norm_reg(s):
    return re.sub(r"[^A-Z0-9]", "", (s or "").upper())

def norm_pc(s):
    return re.sub(r"\s", "", (s or "").upper())

def hhmm(s):
    h, m = s.split(":")
    return int(h) * 60 + int(m)

def kk(minutes):
    h, m = divmod(minutes, 60)
    return str(h) if m == 0 else "%d.%02d" % (h, m)

def b64u(b):
    return base64.urlsafe_b64encode(b).rstrip(b"=").decode()

def jwt(claims):
    head = b64u(json.dumps({"alg": "HS256", "typ": "JWT"}).encode()) + "." + b64u(json.dumps(claims).encode())
    return head + "." + b64u(hmac.new(SECRET, head.encode(), hashlib.sha256).digest())

def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)

# ---------------------------------------------------------------------------------------------- state
class State:
    def reset(self):
        self.users = {u["uuid"]: u for u in load("users.json")}
        self.vwid = {u["email"].lower(): {"sub": u["vwidUuid"], "email": u["email"], "given_name": u["firstName"],
                                          "family_name": u["surname"]} for u in self.users.values()}
        self.vehicles, self.keepers = load("vehicles.json"), load("keepers.json")
        o = load("orders.json")
        self.phases, self.orders = o["phases"], o["orders"]
        for od in self.orders.values():
            od["expected"] = (date.today() + timedelta(days=od.get("deliveryInDays", 0))).isoformat()
        self.retailers = {r["dealerNumber"]: r for r in load("retailers.json")}
        self.places, self.booking, self.configs = load("places.json"), load("booking.json"), load("configurations.json")
        self.cars = {c["id"]: c for c in load("cars.json")}
        for c in self.cars.values():
            if c["carStatus"] == "CURRENT":
                p = self.users[c["userId"]]
                dbg_check(c, p["surname"], p["details"].get("postcode"), self)
        self.tokens, self.refresh, self.bookings, self.alerts = {}, {}, {}, {}
        self.sms, self.outbox, self.push, self.next_id = {}, [], {}, 5001

    def new_id(self):
        self.next_id += 1
        return self.next_id - 1

S = State()

def dbg_check(car, surname, postcode, st=None):
    """Match the car's registered keeper (data/keepers.json) on surname + postcode, as the DBG lookup does."""
    st = st or S
    reg = car["registrationNumber"]
    vin = car.get("carDetails", {}).get("vin") or st.vehicles.get(reg, {}).get("vin")
    k = st.keepers.get(reg)
    if not vin:
        car["dbg"] = {"matched": False, "code": "car.vin.blank.error", "dbgId": ""}
    elif k and k["surname"].lower() == (surname or "").strip().lower() and norm_pc(k["postcode"]) == norm_pc(postcode):
        car["dbg"] = {"matched": True, "code": None, "dbgId": k["dbgId"]}
    else:
        car["dbg"] = {"matched": False, "code": "car.owner.not.recognised", "dbgId": ""}
    return car["dbg"]["matched"]

# ---------------------------------------------------------------------------------------------- tokens / users
def issue(ident, base, rt=None, nonce=None):
    now = int(time.time())
    claims = {"iss": base + "/vwid", "sub": ident["sub"], "aud": "myvw-android", "email": ident["email"],
              "iat": now, "exp": now + TTL, "jti": str(uuid.uuid4())}
    at = jwt(claims)
    S.tokens[at] = {"sub": ident["sub"], "exp": now + TTL}
    idt = jwt(dict(claims, given_name=ident.get("given_name", ""), family_name=ident.get("family_name", ""),
                   email_verified=True, jti=str(uuid.uuid4()), **({"nonce": nonce} if nonce else {})))
    if not rt:
        rt = secrets.token_urlsafe(32)
        S.refresh[rt] = ident["sub"]
    return at, idt, rt

def ident_by_sub(sub):
    return next((i for i in S.vwid.values() if i["sub"] == sub), None)

def user_by_sub(sub):
    return next((u for u in S.users.values() if u["vwidUuid"] == sub), None)

def subject(r):
    h = r.headers.get("Authorization", "")
    if not h.lower().startswith("bearer ") or not h[7:].strip():
        raise ApiError(401, "authentication.token.missing", "You need to sign in.")
    t = S.tokens.get(h[7:].strip())
    if not t:
        raise ApiError(401, "authentication.token.invalid", "Your sign-in is not valid. Please sign in again.")
    if t["exp"] <= time.time():
        raise ApiError(401, "authentication.token.expired", "Your sign-in has expired. Please sign in again.")
    return t["sub"]

def me(r, uid=None):
    sub = subject(r)
    user = user_by_sub(sub)
    if not user:
        ident = ident_by_sub(sub) or {}
        raise ApiError(404, "user.not.found", "No My VW account exists for this VW ID.",
                       {"vwidUuid": sub, "email": ident.get("email", "")})
    if uid not in (None, "null", user["uuid"]):
        raise ApiError(403, "access.denied", "You cannot access another user's data.")
    return user

def profile_json(u):
    p = {k: u.get(k) for k in ("uuid", "vwidUuid", "title", "email", "firstName", "surname", "retailerId",
                               "signupSource", "status", "dateCreated", "dateOfBirth")}
    p["details"] = dict(u["details"])
    return p

def login_json(sub, at, idt, rt):
    out = {"access_token": at, "id_token": idt, "token_type": "Bearer", "scope": "openid profile email myvw",
           "refresh_token": rt, "expires_in": TTL}
    u = user_by_sub(sub)
    if u:
        out["uuid"] = u["uuid"]
    return out

def to_bool(v):
    return v is True or (isinstance(v, str) and v.strip().lower() == "true")

def valid_email(e):
    return bool(re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", e or ""))

# ---------------------------------------------------------------------------------------------- cars
def my_cars(user):
    return [c for c in S.cars.values() if c["userId"] == user["uuid"]]

def my_car(user, cid, *statuses):
    c = S.cars.get(cid)
    if not c or c["userId"] != user["uuid"] or (statuses and c["carStatus"] not in statuses):
        raise ApiError(404, "car.not.found", "Car not found.")
    return c

def name_taken(user, name, except_id=None):
    return any(c["displayName"].strip().lower() == name.strip().lower() and c["id"] != except_id for c in my_cars(user))

def car_model(c):
    if c["carStatus"] == "CURRENT":
        return c.get("carDetails", {}).get("model") or S.vehicles.get(c["registrationNumber"], {}).get("model", "")
    if c["carStatus"] == "ORDERED":
        return S.orders[c["orderNumber"]]["model"]
    return c["data"].get("model", "")

def img_key(c):
    return (c["carStatus"] + "_" + car_model(c).replace(" ", "-")).lower()

def images_map(base, cars):
    hi = {k: "%s/images/%s.png" % (base, k) for k in ["static-account", "static-add-a-car"] + [img_key(c) for c in cars]}
    return {"high": hi, "low": {k: v[:-4] + "-low.png" for k, v in hi.items()}}

def retailer_embed(dn):
    r = S.retailers.get(dn)
    if not r:
        return None
    return {"dealerNo": dn, "name": r["name"], "buildingName": r["buildingName"], "county": r["county"],
            "contactEmail": r["email"], "contactName": r["contact"], "street": r["street"], "town": r["town"],
            "postcode": r["postcode"], "district": r["district"], "telephone": r["telephone"]}

def common_json(c):
    return {"id": c["id"], "carStatus": c["carStatus"], "displayName": c["displayName"], "userId": c["userId"],
            "dateCreated": c["dateCreated"], "lastUpdated": c.get("lastUpdated", c["dateCreated"])}

def polks_json(c, v):
    k = S.keepers.get(c["registrationNumber"], {})
    out = []
    for p in v.get("polks", []):
        due = pdate(rel(p["due"]))
        done = c.get("polkDone", {}).get(str(p["serviceId"]))
        if done:  # the work was done at a completed booking: next one is due an interval later
            due = pdate(done) + timedelta(days=30 * (p["months"] or 12))
        last = due - timedelta(days=30 * (p["months"] or 12))
        out.append({"EventMileageInterval": p["miles"], "EventBrandName": p["description"],
                    "Event_DueDate": "%s 00:00:00" % due, "Last_ProvidedDate": "%s 00:00:00" % last,
                    "First_ProvidedDate": "%s 00:00:00" % last, "PredictedEventDescription": p["description"],
                    "VehicleKey": v.get("vin", ""), "MappedMVCDescription": p["description"],
                    "EventTimeInterval": p["months"], "PredictedMileageNextService": p["miles"],
                    "EventCountryCode": "GB", "Postcode": k.get("postcode", ""),
                    "dbgId": int(k.get("dbgId") or 0), "PredictedEvent": str(p["event"]),
                    "MappedMVC": str(p["serviceId"]), "Surname": k.get("surname", ""), "IsCurrent": "Y",
                    "retailerServices": [{"serviceId": str(p["serviceId"])}]})
    return out

def current_json(c, base):
    v = S.vehicles.get(c["registrationNumber"], {})
    details = {k: v.get(k, "") for k in DETAIL_KEYS}
    details.update(c.get("carDetails", {}))
    details["registrationNumber"] = c["registrationNumber"]
    details = rel(details)
    fin = [dict(productDescription=f["productDescription"], startDate=rel(f["startDate"]), endDate=rel(f["endDate"]),
                isFinanceEndOfContractApproaching=(pdate(rel(f["endDate"])) - date.today()).days <= 90,
                isFinanceParityReached=f.get("parityReached", False)) for f in v.get("financePlan", [])]
    history = [dict(serviceDate=h["serviceDate"], serviceType=h["serviceType"], belongsToOwner=h["belongsToOwner"],
                    servicedByRetailer={"dealerNo": h["dealerNo"], "name": S.retailers.get(h["dealerNo"], {}).get("name", "")})
               for h in c.get("history", []) + v.get("serviceHistory", [])]
    polks = polks_json(c, v)
    mot_soon = any(p["PredictedEvent"] in ("4", "16") and
                   (pdate(p["Event_DueDate"]) - date.today()).days <= 30 for p in polks)
    car = common_json(c)
    car.update(companyCarLeasedFrom=c.get("companyCarLeasedFrom", ""), financed=bool(fin), carDetails=details,
               ownership=c.get("ownership", "PRIVATE"), purchaseType=c.get("purchaseType", "USED_CAR"),
               isMotDue=mot_soon, isAffectedByEmissionsRecall=bool(v.get("emissionsRecall")) and not c.get("recallDone"),
               dbgVinMatch=c["dbg"]["matched"], financePlan=fin,
               serviceHistory=history if c["dbg"]["matched"] else [],
               servicePlan=rel(v.get("servicePlan", [])),
               health={"previousInspectionReport": c.get("lastReport") or rel(dict(v.get("previousInspectionReport") or {},
                                                                                   carId=c["id"])),
                       "polks": polks},
               carOwner={"dbgId": c["dbg"]["dbgId"]})
    if not car["health"]["previousInspectionReport"].get("inspectionId"):
        del car["health"]["previousInspectionReport"]
    for key in ("servicedByRetailer", "suppliedByRetailer"):
        if retailer_embed(c.get(key)):
            car[key] = retailer_embed(c.get(key))
    out = {"car": car, "images": images_map(base, [c])}
    if not c["dbg"]["matched"]:
        out["errors"] = [err(c["dbg"]["code"], {"car.vin.blank.error": "We have no VIN for this car.",
                                                "car.owner.not.recognised": "We could not match you as the registered keeper."}
                             [c["dbg"]["code"]])]
    return out

def ordered_json(c, o_no):
    o = S.orders[o_no]
    phase_idx = [p["type"] for p in S.phases].index(o["phase"])
    arrived = o["phase"] == "YOUR_CAR_HAS_ARRIVED"
    exp = pdate(o["expected"])
    lead = ("Your car is ready for handover." if arrived else
            "Estimated delivery: week commencing %s" % (exp - timedelta(days=exp.weekday())).strftime("%d %B %Y"))
    car = common_json(c)
    car.update(orderNumber=o_no, deliveryPhaseType=o["phase"], deliveryPhaseStatement=S.phases[phase_idx]["statement"],
               deliveryLeadTimeStatement=lead, orderedCarMedia={"mp4": o["media"] if arrived else ""},
               carDetails={"model": o["model"], "range": o["model"], "derivative": o["derivative"], "year": o["year"],
                           "colour": o["colour"], "upholstery": o["upholstery"], "fuelType": o["fuelType"],
                           "transmission": o["transmission"], "engineCapacity": o["engineCapacity"],
                           "registrationNumber": (o["registrationNumber"] or "") if phase_idx >= 8 else ""})
    if retailer_embed(o["dealerNo"]):
        car["suppliedByRetailer"] = retailer_embed(o["dealerNo"])
    return {"car": car}

def configured_json(c, full):
    d = dict(c["data"], name=c["displayName"])
    cfg = S.configs.get(d.get("derivative"))
    d["brochure"] = cfg["brochure"] if cfg else ""
    car = common_json(c)
    car["data"] = d
    if full:
        car["carDetails"] = ({"product": cfg["product"], "configuration": {"details": cfg["details"]}} if cfg else
                             {"errors": [err("car.configuration.api.car.does.not.exist",
                                             "This configuration is no longer available.")]})
    return {"car": car}

def car_json(c, base, full=True):
    if c["carStatus"] == "CURRENT":
        return current_json(c, base)
    if c["carStatus"] == "ORDERED":
        return ordered_json(c, c["orderNumber"])
    return configured_json(c, full)

def tagline(c):
    if c["carStatus"] == "ORDERED":
        o = S.orders[c["orderNumber"]]
        return "Step %d of 7: %s" % (PHASE_STEP[o["phase"]], next(p["statement"] for p in S.phases if p["type"] == o["phase"]))
    if c["carStatus"] == "CONFIGURED":
        return "Configured %s, \u00a3%s" % (pdate(c["dateCreated"]).strftime("%d %b %Y"), "{:,}".format(int(c["data"].get("price") or 0)))
    bks = sorted((b for b in S.bookings.values() if b["carId"] == c["id"]), key=lambda b: b["collectionDate"])
    for b in bks:
        if b["bookingStatus"] in IN_PROGRESS and b["bookingStatus"] != "COMPLETE":
            return ("Your service report is ready" if b["bookingStatus"] == "AWAITING_AUTHORITY"
                    else "Your car is with %s" % b["retailerName"])
    for b in bks:
        if b["bookingStatus"] in UPCOMING:
            return "Service booked for %s at %s" % (pdate(b["collectionDate"]).strftime("%d %b"), b["collectionTime"])
    polks = polks_json(c, S.vehicles.get(c["registrationNumber"], {}))
    if not polks:
        return ""
    p = min(polks, key=lambda p: p["Event_DueDate"])
    days = (pdate(p["Event_DueDate"]) - date.today()).days
    when = ("overdue" if days < 0 else "due today" if days == 0 else "due in %d days" % days if days < 14 else
            "due in %d weeks" % (days // 7) if days < 60 else "due in %d months" % (days // 30))
    return "%s %s" % (p["PredictedEventDescription"], when)

# ---------------------------------------------------------------------------------------------- retailers / booking helpers
def retailer_json(r, miles=None):
    deps = []
    for i, (name, hours) in enumerate(r["departments"].items()):
        oh = {}
        for d, h in zip(DAYS, hours + ["closed"]):
            oh[d + "Open"], oh[d + "Close"] = ("closed", "closed") if h == "closed" else h.split("-")
        pc = r["postcode"].split()
        deps.append({"id": "%s-%d" % (r["dealerNumber"], i + 1), "telephone": r["telephone"], "contactEmail": r["email"],
                     "fax": "", "departmentType": {"id": DEPT_TYPES.get(name, 0), "name": name}, "openingHours": oh,
                     "buildingName": r["buildingName"], "contactName": r["contact"], "county": r["county"],
                     "district": r["district"], "enabled": True, "geoCodeLatitude": r["latitude"],
                     "geoCodeLongitude": r["longitude"], "postcode": r["postcode"], "postcodeOut": pc[0],
                     "postcodeIn": pc[-1], "town": r["town"], "street": r["street"], "tradingName": r["name"]})
    j = {"name": r["name"], "latitude": r["latitude"], "longitude": r["longitude"], "fixedPriceService": r["fixedPriceService"],
         "dealerNumber": r["dealerNumber"], "buildingName": r["buildingName"], "retailerGroup": {"url": r["groupUrl"]},
         "departments": deps, "services": r["services"]}
    if miles is not None:
        j["drivingDistanceInMiles"] = miles
    return j

def retailer_or_400(dn):
    r = S.retailers.get(str(dn or ""))
    if not r:
        raise ApiError(400, "bookingCarCommand.dealerNumber.retailer.not.found", "We could not find that retailer.")
    return r

def workshop_hours(r, day):
    h = r["departments"].get("Service") or next(iter(r["departments"].values()))
    h = (h + ["closed"] * 7)[day.weekday()]
    return None if h == "closed" else tuple(hhmm(x) for x in h.split("-"))

def live_bookings(dn, day, exclude=None):
    return [b for b in S.bookings.values() if b["dealerNumber"] == dn and b["collectionDate"] == day.isoformat()
            and b["bookingStatus"] not in ("SERVICE_CANCELLED", "CLOSED") and b["id"] != exclude]

def option_by_id(oid):
    for g in S.booking["convenience"]:
        for o in ([g["option"]] if "option" in g else [x for d in g["options"] for x in d.values()]):
            if str(o["id"]) == str(oid):
                return o
    return None

def free_slots(r, day, opt=None, exclude=None):
    """Drop-off times still free on that day, as minutes since midnight; [] when the day can't be booked."""
    ws, hours = r["workshop"], workshop_hours(r, day)
    opt = opt or {}
    earliest = date.today() + timedelta(days=max(ws["leadDays"], opt.get("leadTime", 0)))
    if not hours or day < earliest or day > date.today() + timedelta(days=S.booking["horizonDays"]):
        return []
    held = live_bookings(r["dealerNumber"], day, exclude)
    if len(held) >= ws["perDay"]:
        return []
    if opt.get("courtesyOption") and sum(b["courtesyOption"] for b in held) >= ws["loanCars"]:
        return []
    if opt.get("requiresCollection") and sum(b["requiresCollection"] for b in held) >= ws["collections"]:
        return []
    return [t for t in range(hours[0], hours[1] - 60 + 1, ws["slotMinutes"])
            if sum(1 for b in held if b["slotMinutes"] == t) < ws["perSlot"]]

def parse_time(s, r, day, opt, exclude=None):
    """The app sends '09:30', but a 14:30 slot as '02:30' (12-hour clock with AM/PM dropped): pick the real slot."""
    m = re.fullmatch(r"\s*(\d{1,2})(?:[:.](\d{2}))?(?::\d{2})?\s*", s or "")
    if not m:
        return None, False
    h, mi = int(m.group(1)), int(m.group(2) or 0)
    hours = workshop_hours(r, day) or (0, 0)
    cands = [h * 60 + mi] + ([(h + 12) * 60 + mi] if h < 12 else [])
    free = free_slots(r, day, opt, exclude)
    for t in cands:
        if t in free:
            return t, True
    for t in cands:
        if hours[0] <= t <= hours[1] - 60:
            return t, False
    return cands[0], False

def works_from(ids):
    cat = {str(s["id"]): s for g in S.booking["work"].values() for cats in g for s in cats}
    return [cat[i.strip()] for i in str(ids or "").split(",") if i.strip() in cat]

def address(b, prefix):
    return {"houseNumber": b.get(prefix + "HouseNumber") or "", "address1": b.get(prefix + "Address1") or "",
            "address2": b.get(prefix + "Address2") or "", "city": b.get(prefix + "City") or "",
            "county": b.get(prefix + "County") or "", "postcode": b.get(prefix + "Postcode") or ""}

def validate_booking(b, user, personal):
    errs = []
    r = S.retailers.get(str(b.get("dealerNumber") or ""))
    if not r:
        raise ApiError(400, "bookingCarCommand.dealerNumber.retailer.not.found", "We could not find that retailer.")
    reg = norm_reg(b.get("registrationNumber"))
    car = next((c for c in my_cars(user) if c["carStatus"] == "CURRENT" and c["registrationNumber"] == reg), None)
    if not car:
        errs.append(err("bookingCommand.registrationNumber.invalid", "This car is not in your garage."))
    try:
        if not 0.5 <= float(b.get("engineCapacity")) <= 8:
            raise ValueError
    except (TypeError, ValueError):
        errs.append(err("bookingCommand.engineCapacity.validator.invalid", "Please enter a valid engine size."))
    if to_bool(b.get("isLeased")) and not (b.get("leaseCompany") or "").strip():
        errs.append(err("bookingCommand.leaseCompany.validator.invalid", "Please enter the lease company."))
    opt = option_by_id(b.get("collectionOption")) or option_by_id(1)
    day, slot, exclude = pdate(b.get("collectionDate")), None, None
    if not day or not re.fullmatch(r"\d{4}-\d{2}-\d{2}", str(b.get("collectionDate"))):
        errs.append(err("bookingCommand.collectionDate.validator.invalid", "Please choose a date."))
    elif not free_slots(r, day, {k: v for k, v in opt.items() if k in ("leadTime",)}, exclude):
        errs.append(err("bookingFlowCommand.collectionOption.date.not.available", "That date is no longer available."))
    elif not free_slots(r, day, opt, exclude):
        errs.append(err("bookingFlowCommand.collectionOption.convenienceOption.date.not.available",
                        "Your chosen option is not available on that date."))
    else:
        slot, ok = parse_time(b.get("collectionTime"), r, day, opt, exclude)
        if not ok:
            errs.append(err("bookingFlowCommand.collectionOption.collectionTime.not.available",
                            "That time is no longer available."))
    if opt.get("requiresDriversDetails"):
        rules = S.booking["loanRules"]
        checks = [("loanLicenseType", lambda v: v in rules["licenceTypes"], "We can only lend cars to full UK/EU licence holders."),
                  ("loanLicenseAge", lambda v: int(v) >= rules["minLicenceYears"], "You need to have held a licence for a year."),
                  ("loanPoints", lambda v: v in (None, "") or int(v) <= rules["maxPoints"], "Too many penalty points for a loan car."),
                  ("loanDisqualification", lambda v: str(v).lower() == "no", "We cannot lend a car after a disqualification."),
                  ("loanClaims", lambda v: v in (None, "") or int(v) <= rules["maxClaims"], "Too many claims for a loan car.")]
        for key, ok, msg in checks:
            try:
                good = ok(b.get(key))
            except (TypeError, ValueError):
                good = False
            if not good:
                errs.append(err("bookingCommand.%s.validator.invalid" % key, msg))
    if opt.get("requiresCollection"):
        if not re.fullmatch(r"[A-Z]{1,2}\d[A-Z\d]?\d[A-Z]{2}", norm_pc(b.get("collectionPostcode"))):
            errs.append(err("bookingCommand.postcode.format.not.valid", "Please enter a valid postcode."))
        if not (b.get("collectionAddress1") or "").strip():
            errs.append(err("bookingCommand.address1.matches.invalid", "Please enter the first line of the address."))
        if not (b.get("collectionCity") or "").strip():
            errs.append(err("bookingCommand.city.matches.invalid", "Please enter the town."))
    if personal:
        if not re.fullmatch(r"\+?\d{10,13}", re.sub(r"[\s-]", "", b.get("phoneNumber") or "")):
            errs.append(err("bookingCommand.phoneNumber.matches.invalid", "Please enter a valid phone number."))
        if not valid_email(b.get("emailAddress")):
            errs.append(err("bookingCommand.emailAddress.matches.invalid", "Please enter a valid e-mail address."))
        for k in ("firstName", "lastName"):
            if not (b.get(k) or "").strip():
                errs.append(err("bookingCommand.%s.nullable" % k, "Please enter your %s." % ("first name" if k == "firstName" else "surname")))
    if errs:
        raise ApiError(400, errs)
    return r, car, opt, day, slot

def booking_json(b):
    return {k: v for k, v in b.items() if k not in ("userId", "carId", "workIds", "inspection", "slotMinutes", "mileage", "requestKey")}

def evc_json(b):
    i = b["inspection"]
    return {"carId": b["carId"], "bookingId": str(b["id"]), "inspectionId": i["inspectionId"], "closedDate": i["closedDate"],
            "mileage": i["mileage"], "checkType": i["checkType"], "technicianName": i["technicianName"],
            "advisorName": b["advisorName"], "mediaSource": i["mediaSource"], "media": i["media"],
            "inspectionItems": i["inspectionItems"]}

def make_inspection(b, items, base):
    media = lambda n: {"mp4": "", "image": "%s/images/evc-%s.png" % (base, n), "thumbnail": "%s/images/evc-%s-thumb.png" % (base, n)}
    t = S.booking["inspectionTemplate"]
    out = []
    for n, it in enumerate(items, 1):
        it = dict(it)
        days = it.pop("followUpDays", None)
        it.setdefault("itemId", "%s-%d" % (b["id"], n))
        it.setdefault("outcomeStatus", "Pending" if it.get("severity") in ("URGENT", "ADVISORY") else "")
        it.setdefault("followUpDate", (date.today() + timedelta(days=days)).isoformat() if days else "")
        it.setdefault("media", media(it["itemId"]))
        it.setdefault("itemPrice", 0.0)
        it.setdefault("isTyre", False)
        out.append(it)
    return {"inspectionId": "INS-%s" % b["id"], "closedDate": now_iso(), "mileage": int(b.get("mileage") or 0),
            "checkType": t["checkType"], "technicianName": t["technicianName"], "mediaSource": t["mediaSource"],
            "media": media(b["id"]), "inspectionItems": out, "submitted": False}

def send(kind, to, text):
    S.outbox.append({"type": kind, "to": to, "text": text, "sent": now_iso()})

def issue_sms(mobile):
    code = "%06d" % random.randint(0, 999999)
    S.sms[mobile] = {"mobile": mobile, "code": code, "issued": now_iso()}
    send("sms", mobile, "Your My Volkswagen verification code is %s" % code)

# ---------------------------------------------------------------------------------------------- routes
ROUTES = []

def route(method, pattern):
    def deco(f):
        ROUTES.append((method, re.compile(pattern + "$"), f))
        return f
    return deco

# --- VW ID ------------------------------------------------------------------------------------
FORM = """<!doctype html><html><head><meta name="viewport" content="width=device-width"><title>VW ID sign in</title></head>
<body style="font-family:sans-serif;max-width:24em;margin:2em auto"><h1>VW ID</h1><p>%s</p>
<form method="get" action="/vwid/authorize">%s<label>E-mail<br><input name="email" type="email" id="email" autofocus></label>
<p><button type="submit" id="signin">Sign in</button></p></form></body></html>"""

@route("GET", "/vwid/authorize")
def vwid_authorize(r):
    ru = r.q.get("redirect_uri")
    if not ru:
        return Raw(400, b"redirect_uri is required")
    email = (r.q.get("email") or "").strip()
    if not valid_email(email):
        hidden = "".join('<input type="hidden" name="%s" value="%s">' % (escape(k), escape(v))
                         for k, v in r.q.items() if k != "email")
        msg = "Sign in with your VW ID e-mail." if not email else "Please enter a valid e-mail address."
        return Raw(200, (FORM % (msg, hidden)).encode(), "text/html; charset=utf-8")
    ident = S.vwid.get(email.lower())
    if not ident:
        ident = S.vwid[email.lower()] = {"sub": str(uuid.uuid4()), "email": email,
                                         "given_name": r.q.get("given_name", ""), "family_name": r.q.get("family_name", "")}
    at, idt, rt = issue(ident, r.base, nonce=r.q.get("nonce"))
    params = {"access_token": at, "id_token": idt, "refresh_token": rt, "token_type": "bearer",
              "expires_in": TTL, "scope": "openid profile email"}
    if r.q.get("state"):
        params["state"] = r.q["state"]
    sep = ("&" if "?" in ru else "?") if r.q.get("response_mode") == "query" else "#"
    return Raw(302, b"", headers={"Location": ru + sep + urlencode(params)})

@route("POST", "/api/authentication/3.0/id/refreshToken")
def refresh_token(r):
    if (r.body or {}).get("refresh_token"):
        return refresh_renew(r)
    sub = subject(r)
    return login_json(sub, *issue(ident_by_sub(sub), r.base))

@route("POST", "/api/authentication/3.0/id/refreshToken/renew")
def refresh_renew(r):
    b = r.body or {}
    if b.get("grant_type", "refresh_token") != "refresh_token":
        raise ApiError(400, "authentication.grant_type.invalid", "Unsupported grant type.")
    sub = S.refresh.get(b.get("refresh_token") or "")
    if not sub or not ident_by_sub(sub):
        raise ApiError(401, "authentication.refresh_token.invalid", "Please sign in again.")
    return login_json(sub, *issue(ident_by_sub(sub), r.base, b["refresh_token"]))

# --- users -------------------------------------------------------------------------------------
@route("GET", "/api/user/5.0/users")
def user_sso(r):
    return profile_json(me(r))

@route("POST", "/api/user/5.0/users/register")
def user_register(r):
    sub = subject(r)
    b = r.body or {}
    missing = [err("registerCommand.%s.nullable" % k, "Please enter your %s." % k)
               for k in ("title", "firstName", "surname", "email", "postcode") if not str(b.get(k) or "").strip()]
    if missing:
        raise ApiError(400, missing)
    email = b["email"].strip()
    if user_by_sub(sub) or any(u["email"].lower() == email.lower() for u in S.users.values()):
        raise ApiError(400, "registerCommand.username.unique", "An account with this e-mail address already exists.")
    u = {"uuid": str(uuid.uuid4()), "vwidUuid": sub, "email": email, "title": b["title"], "firstName": b["firstName"],
         "surname": b["surname"], "retailerId": None, "signupSource": "APP", "status": "ACTIVE", "dateCreated": now_iso(),
         "details": {k: "" for k in ("houseNumber", "street", "street2", "city", "county")}}
    u["details"].update(postcode=b["postcode"], phone=b.get("phone") or "", phoneType="MOBILE", addressType="HOME",
                        **{k: to_bool(b.get(k)) for k in OPT_INS})
    S.users[u["uuid"]] = u
    return profile_json(u)

@route("GET", U)
def user_get(r, u):
    return profile_json(me(r, u))

@route("PUT", U)
def user_put(r, u):
    user = me(r, u)
    b = r.body or {}
    new = (b.get("email") or "").strip()
    if new and new.lower() != user["email"].lower():
        if not valid_email(new):
            raise ApiError(400, "changeEmailCommand.newEmail.invalid", "Please enter a valid e-mail address.")
        if new.lower() in S.vwid or any(x["email"].lower() == new.lower() for x in S.users.values()):
            raise ApiError(400, "changeEmailCommand.newEmail.alreadyExists", "This e-mail address is already in use.")
        ident = S.vwid.pop(user["email"].lower(), None) or ident_by_sub(user["vwidUuid"])
        if ident:
            ident["email"] = new
            S.vwid[new.lower()] = ident
        user["email"] = new
    for k in ("title", "firstName", "surname", "dateOfBirth"):
        if b.get(k):
            user[k] = b[k]
    d = dict((k, b[k]) for k in PROFILE_DETAILS + OPT_INS if k in b)
    d.update(b.get("details") or {})
    for k, v in d.items():
        if k in OPT_INS:
            user["details"][k] = to_bool(v)
        elif k in PROFILE_DETAILS:
            user["details"][k] = "" if v is None else str(v)
    return profile_json(user)

@route("DELETE", U)
def user_delete(r, u):
    user = me(r, u)
    for c in my_cars(user):
        delete_car(c)
    S.push.pop(user["uuid"], None)
    del S.users[user["uuid"]]
    return {"uuid": user["uuid"], "deleted": True}

@route("POST", U + r"/notifications/push/(?P<op>associate|disassociate)")
def user_push(r, u, op):
    user = me(r, u)
    b = r.body or {}
    if not b.get("channelId"):
        raise ApiError(400, "push.channelId.nullable", "A channel id is required.")
    chans = S.push.setdefault(user["uuid"], {})
    if op == "associate":
        chans[b["channelId"]] = b.get("channelType", "android")
    else:
        chans.pop(b["channelId"], None)
    return {"channelId": b["channelId"], "channelType": b.get("channelType", "android"), "associated": op == "associate"}

# --- cars --------------------------------------------------------------------------------------
def delete_car(c):
    del S.cars[c["id"]]
    for k in [k for k, a in S.alerts.items() if a["carId"] == c["id"]]:
        del S.alerts[k]
    for k in [k for k, b in S.bookings.items() if b["carId"] == c["id"]]:
        del S.bookings[k]

@route("GET", U + "/cars")
def cars_list(r, u):
    cars = sorted(my_cars(me(r, u)), key=lambda c: c["dateCreated"], reverse=True)
    full = r.q.get("configuredCarDetails", "").lower() == "true"
    return {"cars": [car_json(c, r.base, full) for c in cars], "images": images_map(r.base, cars)}

@route("GET", U + "/cars/summary")
def cars_summary(r, u):
    s = {"current": [], "ordered": [], "configured": []}
    for c in my_cars(me(r, u)):
        s[c["carStatus"].lower()].append({"id": c["id"], "defaultTagline": tagline(c)})
    return {"summary": s}

@route("GET", U + r"/cars/details/(?P<reg>[^/]+)")
def vehicle_lookup(r, u, reg):
    me(r, u)
    return {"carDetails": vehicle_or_error(reg)[1]}

def vehicle_or_error(reg):
    reg = norm_reg(reg)
    if len(reg) < 2:
        raise ApiError(400, "car.details.registrationNumber.size.toosmall", "The registration number is too short.")
    if len(reg) > 7:
        raise ApiError(400, "car.details.registrationNumber.size.toobig", "The registration number is too long.")
    v = S.vehicles.get(reg)
    if not v:
        raise ApiError(404, "car.not.found", "We could not find a car with that registration.")
    if v.get("commercial"):
        raise ApiError(400, "car.reg.commercial.vehicle", "This is a commercial vehicle.")
    if v.get("make") != "Volkswagen":
        raise ApiError(400, "car.reg.not.vw.vehicle", "This is not a Volkswagen.")
    return reg, rel(dict({k: v.get(k, "") for k in DETAIL_KEYS}, registrationNumber=reg))

def dealer_of(v):
    v = v.get("dealerNo") if isinstance(v, dict) else v
    if v and str(v) not in S.retailers:
        raise ApiError(400, "car.retailer.not.found", "We could not find that retailer.")
    return str(v) if v else None

@route("POST", U + "/cars")
def car_create(r, u):
    user = me(r, u)
    b = r.body or {}
    name = (b.get("displayName") or "").strip()
    if not name:
        raise ApiError(400, "car.displayName.nullable", "Please give your car a name.")
    if name_taken(user, name):
        raise ApiError(400, "car.displayName.unique", "You already have a car with this name.")
    d = b.get("carDetails") or {}
    reg = norm_reg(d.get("registrationNumber"))
    if reg in S.vehicles:
        vehicle_or_error(reg)
    elif not 2 <= len(reg) <= 7:
        raise ApiError(400, "car.details.registrationNumber.size.%s" % ("toosmall" if len(reg) < 2 else "toobig"),
                       "Please check the registration number.")
    if any(c.get("registrationNumber") == reg for c in my_cars(user) if c["carStatus"] == "CURRENT"):
        raise ApiError(400, "car.details.vin.unique", "This car is already in your garage.")
    c = {"id": str(uuid.uuid4()), "userId": user["uuid"], "carStatus": "CURRENT", "displayName": name,
         "registrationNumber": reg, "purchaseType": b.get("purchaseType") or "USED_CAR", "ownership": b.get("ownership") or "PRIVATE",
         "companyCarLeasedFrom": b.get("companyCarLeasedFrom") or "", "servicedByRetailer": dealer_of(b.get("servicedByRetailer")),
         "suppliedByRetailer": dealer_of(b.get("suppliedByRetailer")), "dateCreated": now_iso(),
         "carDetails": {k: str(v) for k, v in d.items() if k in DETAIL_KEYS and v not in (None, "") and k != "registrationNumber"}}
    dbg_check(c, user["surname"], user["details"].get("postcode"))
    S.cars[c["id"]] = c
    return 201, current_json(c, r.base)

@route("GET", U + "/cars/booked-services")
def booked_all(r, u):
    ids = {c["id"] for c in my_cars(me(r, u))}
    return {"bookedServices": [booking_json(b) for b in S.bookings.values() if b["carId"] in ids]}

# ordered cars
def order_or_404(o, code="car.ordered.order.not.found"):
    od = S.orders.get(o) if re.fullmatch(r"\d{1,10}", o) else None
    if not od or od.get("migratedTo"):
        raise ApiError(404, code, "We could not find an order with that number.")
    return od

def order_holder(o):
    return next((c for c in S.cars.values() if c["carStatus"] == "ORDERED" and c["orderNumber"] == o), None)

def check_ordered_name(user, b, except_id=None):
    name = (b.get("displayName") or "").strip()
    if not name:
        raise ApiError(400, "car.ordered.displayName.nullable", "Please give your car a name.")
    if len(name) > 30:
        raise ApiError(400, "car.ordered.displayName.maxSize.exceeded", "The name is too long.")
    return name, name_taken(user, name, except_id)

@route("GET", U + r"/cars/ordered/(?P<o>[^/]+)")
def ordered_get(r, u, o):
    user = me(r, u)
    order_or_404(o)
    h = order_holder(o)
    if h and h["userId"] != user["uuid"]:
        raise ApiError(400, "car.ordered.ordernumber.associated.with.another.user", "This order is already linked to another account.")
    return ordered_json(h or {"id": "", "carStatus": "ORDERED", "displayName": "", "userId": user["uuid"],
                              "dateCreated": now_iso()}, o)

@route("POST", U + r"/cars/ordered/(?P<o>\d+)")
def ordered_add(r, u, o):
    user = me(r, u)
    order_or_404(o, "car.ordered.ordernumber.not.found")
    h = order_holder(o)
    if h and h["userId"] != user["uuid"]:
        raise ApiError(400, "car.ordered.ordernumber.associated.with.another.user", "This order is already linked to another account.")
    if h:  # a repeated POST (Volley retries slow POSTs) gets the same car
        return ordered_json(h, o)
    name, taken = check_ordered_name(user, r.body or {})
    if taken:
        raise ApiError(400, "car.ordered.displayName.not.unique", "You already have a car with this name.")
    c = {"id": str(uuid.uuid4()), "userId": user["uuid"], "carStatus": "ORDERED", "displayName": name,
         "orderNumber": o, "dateCreated": now_iso()}
    S.cars[c["id"]] = c
    return 201, ordered_json(c, o)

@route("PUT", U + r"/cars/ordered/(?P<o>\d+)")
def ordered_rename(r, u, o):
    user = me(r, u)
    h = order_holder(o)
    if not h or h["userId"] != user["uuid"]:
        raise ApiError(404, "car.ordered.ordernumber.not.found", "We could not find an order with that number.")
    name, taken = check_ordered_name(user, r.body or {}, h["id"])
    if taken:
        return {"errors": [err("car.displayName.unique", "You already have a car with this name.")]}
    h["displayName"], h["lastUpdated"] = name, now_iso()
    return ordered_json(h, o)

@route("POST", U + r"/cars/ordered/migrate/(?P<o>[^/]+)/(?P<reg>[^/]+)")
def ordered_migrate(r, u, o, reg):
    user = me(r, u)
    h = order_holder(o)
    if not h or h["userId"] != user["uuid"]:
        raise ApiError(404, "car.ordered.ordernumber.not.found", "We could not find that order in your garage.")
    od = S.orders[o]
    if od["phase"] != "YOUR_CAR_HAS_ARRIVED":
        raise ApiError(400, "car.ordered.wrong.delivery.status", "Your car has not been delivered yet.")
    if not od.get("registrationNumber"):
        raise ApiError(400, "car.ordered.no.vin.or.registration", "Your car has no registration yet.")
    reg = vehicle_or_error(reg)[0]
    if reg != od["registrationNumber"]:
        raise ApiError(400, "car.reg.search.error", "This registration does not match your order.")
    if any(c.get("registrationNumber") == reg for c in my_cars(user) if c["carStatus"] == "CURRENT"):
        raise ApiError(400, "car.details.vin.unique", "This car is already in your garage.")
    # the same id: the app deletes its ordered car by the id of the car it gets back
    c = {"id": h["id"], "userId": user["uuid"], "carStatus": "CURRENT", "displayName": h["displayName"],
         "registrationNumber": reg, "purchaseType": "NEW_CAR", "ownership": "PRIVATE", "servicedByRetailer": od["dealerNo"],
         "suppliedByRetailer": od["dealerNo"], "dateCreated": now_iso(), "orderNumber": o}
    dbg_check(c, user["surname"], user["details"].get("postcode"))
    delete_car(h)
    od["migratedTo"] = c["id"]
    S.cars[c["id"]] = c
    return current_json(c, r.base)

# configured cars
@route("PUT", U + r"/cars/configured/(?P<c>[^/]+)")
def configured_put(r, u, c):
    user = me(r, u)
    car = my_car(user, c, "CONFIGURED")
    d = (r.body or {}).get("data") or {}
    name = (d.get("name") or "").strip()
    if name and name_taken(user, name, car["id"]):
        return {"errors": [err("car.displayName.unique", "You already have a car with this name.")]}
    if name:
        car["displayName"] = name
    for k in ("upholstery", "model", "paint", "derivative", "price", "trim", "options"):
        if d.get(k) not in (None, ""):
            car["data"][k] = d[k]
    car["lastUpdated"] = now_iso()
    return configured_json(car, True)

@route("DELETE", U + r"/cars/configured/(?P<c>[^/]+)")
def configured_delete(r, u, c):
    delete_car(my_car(me(r, u), c, "CONFIGURED"))
    return {"id": c, "deleted": True}

# one car
@route("GET", C)
def car_get(r, u, c):
    return car_json(my_car(me(r, u), c), r.base)

@route("PUT", C)
def car_edit(r, u, c):
    user = me(r, u)
    car = my_car(user, c, "CURRENT")
    b = r.body or {}
    name = (b.get("displayName") or "").strip()
    if name and name_taken(user, name, car["id"]):
        return {"errors": [err("mCar.displayName.unique", "You already have a car with this name.")]}
    for k in ("servicedByRetailer", "suppliedByRetailer"):
        if b.get(k):
            car[k] = dealer_of(b[k])
    if name:
        car["displayName"] = name
    for k in ("purchaseType", "ownership", "companyCarLeasedFrom"):
        if b.get(k):
            car[k] = b[k]
    car.setdefault("carDetails", {}).update({k: str(v) for k, v in (b.get("carDetails") or {}).items()
                                             if k in DETAIL_KEYS and k not in ("registrationNumber", "vin") and v not in (None, "")})
    car["lastUpdated"] = now_iso()
    return current_json(car, r.base)

@route("DELETE", C)
def car_delete(r, u, c):
    delete_car(my_car(me(r, u), c))
    return {"id": c, "deleted": True}

@route("POST", C + "/owner")
def car_owner(r, u, c):
    car = my_car(me(r, u), c, "CURRENT")
    b = r.body or {}
    if not dbg_check(car, b.get("lastName"), b.get("postCode")):
        raise ApiError(400, car["dbg"]["code"], "We could not match these details to the registered keeper.")
    car["lastUpdated"] = now_iso()
    return 201, {"owner": {"postCode": b.get("postCode"), "lastName": b.get("lastName"), "carId": car["id"]}}

@route("GET", C + "/owner-manual")
def car_manual(r, u, c):
    car = my_car(me(r, u), c, "CURRENT")
    url = S.vehicles.get(car["registrationNumber"], {}).get("ownerManual")
    if not url:
        raise ApiError(404, "car.owner.manual.not.found", "There is no owner's manual for this car.")
    return {"ownerManual": url}

# order-tracking alerts
def alert_json(a):
    return {k: a[k] for k in ("id", "uuid", "orderId", "carId", "smsAuthorisedStatus", "smsNotifications",
                              "emailNotifications", "email", "mobile", "termsAndConditions", "category")} | {"smsAuthCode": ""}

def update_alert(user, a, q):
    flag = lambda k: None if q.get(k) is None else q[k].strip().lower() == "true"
    e, s = flag("emailNotifications"), flag("smsNotifications")
    if q.get("email"):
        if not valid_email(q["email"]):
            raise ApiError(400, "mobileAlert.email.invalid", "Please enter a valid e-mail address.")
        a["email"] = q["email"]
    if e is not None:
        a["emailNotifications"] = e
        a["email"] = a["email"] or user["email"]
    if q.get("mobile"):
        mobile = re.sub(r"[\s-]", "", q["mobile"])
        if not re.fullmatch(r"(\+44|0)7\d{9}", mobile):
            raise ApiError(400, "mobileAlert.mobile.invalid", "Please enter a valid UK mobile number.")
        if mobile != a["mobile"] or a["smsAuthorisedStatus"] != "CONFIRMED":
            a["mobile"], a["smsAuthorisedStatus"] = mobile, "PENDING"
            issue_sms(mobile)
    if q.get("smsAuthCode") is not None and a["smsAuthorisedStatus"] != "CONFIRMED":
        if not a["mobile"] or S.sms.get(a["mobile"], {}).get("code") != q["smsAuthCode"].strip():
            raise ApiError(400, "mobileAlert.smsAuthCode.invalid", "That code was not recognised.")
        a["smsAuthorisedStatus"] = "CONFIRMED"
    if s is not None:
        if s and not a["mobile"]:
            raise ApiError(400, "mobileAlert.mobile.nullable", "Please enter your mobile number.")
        a["smsNotifications"] = s
    return alert_json(a)

@route("GET", C + "/notifications")
def alerts_get(r, u, c):
    car = my_car(me(r, u), c)
    return [alert_json(a) for a in S.alerts.values() if a["carId"] == car["id"]]

@route("POST", C + "/notifications")
def alerts_post(r, u, c):
    user = me(r, u)
    car = my_car(user, c, "ORDERED")
    a = next((a for a in S.alerts.values() if a["carId"] == car["id"]), None)
    if not a:
        a = {"id": str(S.new_id()), "uuid": user["uuid"], "orderId": car["orderNumber"], "carId": car["id"],
             "smsAuthorisedStatus": "", "smsNotifications": False, "emailNotifications": False, "email": "",
             "mobile": "", "termsAndConditions": True, "category": "ORDER_TRACKING"}
        res = update_alert(user, a, r.q)
        S.alerts[a["id"]] = a
        return res
    return update_alert(user, a, r.q)

@route("PUT", C + r"/notifications/(?P<a>[^/]+)")
def alerts_put(r, u, c, a):
    user = me(r, u)
    car = my_car(user, c, "ORDERED")
    al = S.alerts.get(a)
    if not al or al["carId"] != car["id"]:
        raise ApiError(404, "mobileAlert.not.found", "Notification settings not found.")
    return update_alert(user, al, r.q)

# booked services and inspections
@route("GET", C + "/booked-services")
def booked_by_car(r, u, c):
    car = my_car(me(r, u), c)
    return {"bookedServices": [booking_json(b) for b in S.bookings.values() if b["carId"] == car["id"]]}

def my_booking(r, u, c, bid):
    user = me(r, u)
    b = S.bookings.get(int(bid)) if bid.isdigit() else None
    if not b or b["userId"] != user["uuid"] or c not in ("null", b["carId"]) or not b["inspection"]:
        raise ApiError(404, "service.tracking.search.error", "We could not find the inspection report.")
    return b

@route("GET", C + r"/booked-services/inspection/(?P<bid>[^/]+)")
def inspection_get(r, u, c, bid):
    return evc_json(my_booking(r, u, c, bid))

@route("PUT", C + r"/booked-services/inspection/(?P<bid>[^/]+)")
def inspection_put(r, u, c, bid):
    b = my_booking(r, u, c, bid)
    ins = b["inspection"]
    if ins["submitted"] or b["bookingStatus"] != "AWAITING_AUTHORITY":
        raise ApiError(400, "inspection.already.submitted", "Your choices have already been sent to the retailer.")
    items = {i["itemId"]: i for i in ins["inspectionItems"]}
    sent = (r.body or {}).get("inspectionItems") or []
    for s in sent:
        if s.get("itemId") not in items:
            raise ApiError(400, "inspection.item.not.found", "Unknown inspection item %s." % s.get("itemId"))
        if s.get("outcomeStatus") not in ("Pending", "Approved", "Deferred"):
            raise ApiError(400, "inspection.outcomeStatus.invalid", "Unknown outcome %s." % s.get("outcomeStatus"))
    for s in sent:
        items[s["itemId"]]["outcomeStatus"] = s["outcomeStatus"]
    ins["submitted"] = True
    b["bookingStatus"], b["lastUpdated"] = "AUTHORITY_CONFIRMED", now_iso()
    return evc_json(b)

# --- online service booking ----------------------------------------------------------------------
@route("POST", BOOK + "/work-required")
def work_required(r):
    me(r)
    b = r.body or {}
    if b.get("fuelType") not in S.booking["fuelTypes"]:
        raise ApiError(400, "requiredWork.fuelType.not.inList", "We cannot book work for this fuel type online.")
    ret = retailer_or_400(b.get("dealerNumber"))
    v = next((v for v in S.vehicles.values() if b.get("vin") and v.get("vin") == b["vin"]), {})
    done = any(c.get("recallDone") for c in S.cars.values() if S.vehicles.get(c.get("registrationNumber")) is v)
    recall = bool(v.get("emissionsRecall")) and not done
    diesel = "Diesel" in b["fuelType"]
    out = {}
    for gi, (group, cats) in enumerate(S.booking["work"].items()):
        out[group] = []
        for ci, cat in enumerate(cats):
            row = []
            for ti, s in enumerate(cat):
                if s.get("recallOnly") and not recall:
                    continue
                price = s["price"] + (S.booking["dieselSurcharge"] if diesel and s.get("service") else 0)
                row.append({"additionalInformation": s.get("additionalInformation", ""), "category": ci,
                            "engineCode": b.get("engineCode") or "", "groupOrder": str(gi), "id": s["id"],
                            "isRadio": group == "Servicing and MOT testing", "jobCode": s["jobCode"],
                            "labourHours": s["labourHours"], "mot": bool(s.get("mot")), "name": s["name"],
                            "periodicityDescription": s.get("periodicityDescription", ""),
                            "price": round(price, 2) if ret["fixedPriceService"] and s["price"] >= 0 else -1,
                            "serviceId": s["serviceId"], "subHeading": s.get("subHeading", ""), "type": group,
                            "typeOrder": ti})
            if row:
                out[group].append(row)
    return out

@route("POST", BOOK + "/convenience-options")
def convenience_options(r):
    me(r)
    b = r.body or {}
    ret = retailer_or_400(b.get("dealerNumber"))
    works = works_from(b.get("workOption"))
    hours = sum(w["labourHours"] for w in works)
    out = {}
    for g in S.booking["convenience"]:
        if (g["service"] and g["service"] not in ret["services"]) or (g.get("maxLabourHours") and hours > g["maxLabourHours"]):
            continue
        out[g["group"]] = g.get("option") or g.get("options")
    out["convenienceOptionsDetails"] = {"requiresDOB": "Loan car" in out,
                                        "serviceCodes": ",".join(w["jobCode"] for w in works),
                                        "waitingJob": "Waiting Job" in out, "isMOTSelected": any(w.get("mot") for w in works)}
    return out

@route("POST", BOOK + "/availability")
def availability(r):
    me(r)
    b = r.body or {}
    ret = retailer_or_400(b.get("dealerNumber"))
    opt = option_by_id(b.get("selectedOption")) or {}
    today = date.today()
    start = max(pdate(b.get("startDate")) or today, today)
    sel = pdate(b.get("date"))
    month_end = (start.replace(day=28) + timedelta(days=4)).replace(day=1) - timedelta(days=1)
    dates = [start + timedelta(days=i) for i in range((month_end - start).days + 1)]
    free = [d for d in dates if free_slots(ret, d, opt)]
    if not free:  # nothing left this month: offer the first free date after it, and the rest of that month
        d = month_end + timedelta(days=1)
        while d <= today + timedelta(days=S.booking["horizonDays"]) and not free_slots(ret, d, opt):
            d += timedelta(days=1)
        if d <= today + timedelta(days=S.booking["horizonDays"]):
            end = (d.replace(day=28) + timedelta(days=4)).replace(day=1)
            free = [x for x in (d + timedelta(days=i) for i in range((end - d).days)) if free_slots(ret, x, opt)]
    available = sel in free
    day = sel if available else (free[0] if free else sel or start)
    held = live_bookings(ret["dealerNumber"], day)
    ws, svc = ret["workshop"], ret["services"]
    return {"bookingAvailability": [d.isoformat() for d in free], "times": [kk(t) for t in free_slots(ret, day, opt)],
            "date": day.isoformat(), "available": available,
            "collection": "Collect & Deliver" in svc and sum(x["requiresCollection"] for x in held) < ws["collections"],
            "delivery": "Collect & Deliver" in svc and sum(x["requiresDelivery"] for x in held) < ws["collections"],
            "loan": "Loan car" in svc and sum(x["courtesyOption"] for x in held) < ws["loanCars"],
            "lift": "Courtesy lift" in svc}

@route("POST", BOOK + "/confirm")
def booking_confirm(r):
    user = me(r)
    ret, car, opt, day, slot = validate_booking(r.body or {}, user, False)
    return {"dealerNumber": ret["dealerNumber"], "collectionDate": day.isoformat(), "collectionTime": kk(slot),
            "collectionOption": opt["name"], "available": True}

@route("POST", BOOK + "/book")
def booking_book(r):
    user = me(r)
    b = r.body or {}
    key = json.dumps(b, sort_keys=True)
    for x in S.bookings.values():  # a repeated POST (Volley retries slow POSTs) gets the same booking
        if x["userId"] == user["uuid"] and x["requestKey"] == key and x["bookingStatus"] in UPCOMING:
            return {"bookingId": x["id"], "serviceNumber": x["serviceNumber"], "bookingStatus": x["bookingStatus"]}
    ret, car, opt, day, slot = validate_booking(b, user, True)
    works = works_from(b.get("workOption"))
    hours = workshop_hours(ret, day)
    n = S.new_id()
    now = now_iso()
    bk = {"id": n, "userId": user["uuid"], "carId": car["id"], "workIds": [w["id"] for w in works], "inspection": None,
          "requestKey": key, "slotMinutes": slot, "mileage": b.get("mileage"), "retailerName": ret["name"], "retailerId": ret["dealerNumber"],
          "dealerNumber": ret["dealerNumber"], "retailerAddress": ", ".join(x for x in (ret["buildingName"], ret["street"],
                                                                                     ret["town"], ret["postcode"]) if x),
          "retailerLatitude": ret["latitude"], "retailerLongitude": ret["longitude"], "isRTCRetailer": ret["rtc"],
          "collectionDate": day.isoformat(), "collectionTime": kk(slot), "closingTime": kk(hours[1]),
          "deliveryDate": day.isoformat(), "deliveryTime": kk(hours[1] - 30) if opt.get("requiresDelivery") else "",
          "workOption": ",".join(w["name"] for w in works) or "Service",
          "courtesyLift": bool(opt.get("courtesyLift")), "courtesyOption": bool(opt.get("courtesyOption")),
          "requiresCollection": bool(opt.get("requiresCollection")), "requiresDelivery": bool(opt.get("requiresDelivery")),
          "requiresInsurance": bool(opt.get("requiresInsurance")), "collectionOption": opt["name"],
          "hasServicePlan": to_bool(b.get("hasServicePlan")), "createdDate": now, "lastUpdated": now,
          "bookingStatus": "SERVICE_BOOKED", "advisorName": ret["advisor"]["name"],
          "advisorPhoneNumber": ret["advisor"]["phone"], "emailAddress": b.get("emailAddress") or user["email"],
          "serviceNumber": "SB%d" % n, "registrationNumber": car["registrationNumber"], "orderNumber": "",
          "inspectionId": "", "collectionAddress": address(b, "collection"), "deliveryAddress": address(b, "delivery")}
    S.bookings[n] = bk
    send("email", bk["emailAddress"], "Booking %s confirmed: %s on %s at %s at %s" % (
        bk["serviceNumber"], bk["workOption"], bk["collectionDate"], bk["collectionTime"], ret["name"]))
    return {"bookingId": n, "serviceNumber": bk["serviceNumber"], "bookingStatus": bk["bookingStatus"]}

# --- retailers ---------------------------------------------------------------------------------
def max_of(r):
    try:
        return max(1, int(r.q.get("max", 5)))
    except ValueError:
        return 5

@route("GET", RET + "/retailersByTradingName")
def retailers_by_name(r):
    term = (r.q.get("tradingName") or "").strip().lower()
    if not term:
        raise ApiError(400, "retailer.tradingName.nullable", "Please enter a retailer name.")
    hits = [x for x in S.retailers.values() if term in x["name"].lower()]
    return [retailer_json(x) for x in hits[:max_of(r)]]

def locate(term):
    m = re.fullmatch(r"\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*", term)
    if m:
        return float(m.group(1)), float(m.group(2))
    pcs = {norm_pc(k): v for k, v in S.places["postcodes"].items()}
    pc = norm_pc(term)
    if pc in pcs:
        return pcs[pc]
    outward = [v for k, v in S.places["postcodes"].items() if k.split()[0] == term.strip().upper()
               or (len(pc) > 3 and k.split()[0] == pc[:-3])]
    if outward:
        return outward[0]
    return S.places["towns"].get(term.strip().lower())

def miles(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 3958.8 * 2 * math.asin(math.sqrt(h))

@route("GET", RET + "/nearestRetailersForAddress")
def retailers_nearest(r):
    term = r.q.get("searchTerm") or ""
    at = locate(term)
    if not at:
        return []
    ranked = sorted(S.retailers.values(), key=lambda x: miles(at, (x["latitude"], x["longitude"])))
    return [retailer_json(x, round(miles(at, (x["latitude"], x["longitude"])) * 1.2, 1)) for x in ranked[:max_of(r)]]

@route("GET", RET + "/retailerByDealerNumber")
def retailer_by_number(r):
    x = S.retailers.get(r.q.get("dealerNumber") or "")
    if not x:
        raise ApiError(404, "retailer.not.found", "We could not find that retailer.")
    return [retailer_json(x)]

@route("GET", "/api/manheim-service/0.1/manheim/isRTC")
def is_rtc(r):
    x = S.retailers.get(r.q.get("dealerNumber") or "")
    if not x:
        raise ApiError(404, "retailer.not.found", "We could not find that retailer.")
    return Raw(200, json.dumps(x["rtc"]).encode(), "application/json; charset=utf-8")

# --- images --------------------------------------------------------------------------------------
@route("GET", r"/images/(?P<name>[\w.\-]+)\.png")
def image(r, name):
    w, h = (80, 45) if name.endswith(("-low", "-thumb")) else (640, 360)
    rgb = hashlib.md5(name.encode()).digest()[:3]
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    body = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(b"".join(b"\x00" + rgb * w for _ in range(h)))) + chunk(b"IEND", b""))
    return Raw(200, body, "image/png")

# --- control -------------------------------------------------------------------------------------
@route("POST", "/control/reset")
def control_reset(r):
    S.reset()
    return {"reset": True}

@route("GET", "/control/state")
def control_state(r):
    return {"users": list(S.users.values()), "vwid": list(S.vwid.values()), "cars": list(S.cars.values()),
            "orders": S.orders, "bookings": list(S.bookings.values()), "alerts": list(S.alerts.values()),
            "push": S.push}

@route("GET", "/control/bookings")
def control_bookings(r):
    return [dict(booking_json(b), carId=b["carId"], userId=b["userId"]) for b in S.bookings.values()]

@route("POST", r"/control/bookings/(?P<bid>\d+)")
def control_booking(r, bid):
    b = S.bookings.get(int(bid))
    if not b:
        raise ApiError(404, "booking.not.found", "No such booking.")
    body = r.body or {}
    st = (body.get("status") or b["bookingStatus"]).upper()
    if st not in STATUSES:
        raise ApiError(400, "booking.status.invalid", "Status must be one of " + ", ".join(STATUSES))
    for k in ("advisorName", "advisorPhoneNumber", "mileage"):
        if k in body:
            b[k] = body[k]
    if body.get("collectionDate") or body.get("collectionTime"):
        ret = S.retailers[b["dealerNumber"]]
        day = pdate(body.get("collectionDate") or b["collectionDate"])
        slot, ok = parse_time(body.get("collectionTime") or b["collectionTime"], ret, day, option_by_id(1), b["id"])
        if not day or not ok:
            raise ApiError(400, "booking.collectionDate.unavailable", "That date/time is not free.")
        b.update(collectionDate=day.isoformat(), deliveryDate=day.isoformat(), collectionTime=kk(slot), slotMinutes=slot)
        st = body.get("status", "BOOKING_AMENDED").upper()
    if body.get("inspectionItems") is not None:
        b["inspection"] = make_inspection(b, body["inspectionItems"], r.base)
    elif st in ("AWAITING_AUTHORITY", "NO_WORK_FOUND", "EVC_SUBMITTED") and not b["inspection"]:
        items = S.booking["inspectionTemplate"]["items"]
        b["inspection"] = make_inspection(b, [i for i in items if st != "NO_WORK_FOUND" or i["severity"] == "HEALTHY"], r.base)
    if b["inspection"]:
        b["inspectionId"] = b["inspection"]["inspectionId"]
    if st == "COMPLETE" and b["bookingStatus"] != "COMPLETE":
        car = S.cars.get(b["carId"])
        if car:
            if b["inspection"]:
                car["lastReport"] = evc_json(b)
            works = works_from(",".join(map(str, b["workIds"])))
            car.setdefault("history", []).insert(0, {"serviceDate": date.today().isoformat(), "belongsToOwner": True,
                                                     "serviceType": b["workOption"], "dealerNo": b["dealerNumber"]})
            for p in S.vehicles.get(car["registrationNumber"], {}).get("polks", []):
                if any(w["serviceId"] == p["serviceId"] or (w.get("mot") and p["event"] in (4, 16))
                       or (w.get("service") and p["event"] in (3, 7, 19)) for w in works):
                    car.setdefault("polkDone", {})[str(p["serviceId"])] = date.today().isoformat()
            if any(w.get("recallOnly") for w in works):
                car["recallDone"] = True
    b["bookingStatus"], b["lastUpdated"] = st, now_iso()
    return dict(booking_json(b), inspection=evc_json(b) if b["inspection"] else None)

@route("POST", r"/control/orders/(?P<o>\d+)")
def control_order(r, o):
    od = S.orders.get(o)
    if not od:
        raise ApiError(404, "car.ordered.order.not.found", "No such order.")
    types = [p["type"] for p in S.phases]
    cur = types.index(od["phase"])
    want = (r.body or {}).get("phase") or (types[cur + 1] if cur + 1 < len(types) else None)
    if want not in types or types.index(want) <= cur:
        raise ApiError(400, "order.phase.invalid", "The phase must be one of the later phases: " + ", ".join(types[cur + 1:]))
    od["phase"] = want
    if want == "YOUR_CAR_HAS_ARRIVED":
        od["expected"] = date.today().isoformat()
    h = order_holder(o)
    text = "Order %s: %s" % (o, S.phases[types.index(want)]["statement"])
    for a in (a for a in S.alerts.values() if h and a["carId"] == h["id"]):
        if a["emailNotifications"] and a["email"]:
            send("email", a["email"], text)
        if a["smsNotifications"] and a["smsAuthorisedStatus"] == "CONFIRMED":
            send("sms", a["mobile"], text)
    return dict(od, orderNumber=o, carId=h["id"] if h else None)

@route("GET", "/control/sms")
def control_sms(r):
    m = re.sub(r"[\s-]", "", r.q.get("mobile") or "")
    if m not in S.sms:
        raise ApiError(404, "sms.not.found", "No code was sent to that number.")
    return S.sms[m]

@route("GET", "/control/outbox")
def control_outbox(r):
    return S.outbox

@route("POST", "/control/tokens/expire")
def control_expire(r):
    email = ((r.body or {}).get("email") or "").lower()
    sub = S.vwid.get(email, {}).get("sub") if email else None
    n = 0
    for t in S.tokens.values():
        if not email or t["sub"] == sub:
            t["exp"], n = 0, n + 1
    return {"expired": n}

# ---------------------------------------------------------------------------------------------- HTTP
class Req:
    pass

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "MyVWStub/1.0"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if n == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(n)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def dispatch(self, method):
        sp = urlsplit(self.path)
        r = Req()
        r.method, r.path, r.headers = method, unquote(sp.path), self.headers
        r.q = {k: v[0] for k, v in parse_qs(sp.query, keep_blank_values=True).items()}
        r.base = "https://" + (self.headers.get("Host") or "localhost:%d" % self.server.server_address[1])
        raw = self.read_body()
        try:
            r.body = None
            if raw.strip():
                try:
                    r.body = json.loads(raw.decode("utf-8"))
                except ValueError:
                    if "json" in self.headers.get("Content-Type", "json"):
                        raise ApiError(400, "request.body.invalid", "The request body is not valid JSON.")
            if r.path.startswith("/control/") and self.client_address[0] not in ("127.0.0.1", "::1", "::ffff:127.0.0.1"):
                raise ApiError(403, "control.forbidden", "The control API is only open to localhost.")
            res = None
            with LOCK:
                for m, rx, f in ROUTES:
                    mt = rx.match(r.path)
                    if mt and m == method:
                        res = f(r, **mt.groupdict())
                        break
                else:
                    known = any(rx.match(r.path) for _, rx, _ in ROUTES)
                    raise ApiError(405 if known else 404, "method.not.allowed" if known else "resource.not.found",
                                   "%s %s is not supported." % (method, r.path))
        except ApiError as e:
            res = (e.status, dict({"errors": e.errors}, **e.extra))
        except Exception as e:  # a bug in the stand-in: still answer in the client's error format
            traceback.print_exc()
            res = (500, {"errors": [err("server.error", "Internal error: %s" % e)]})
        if not isinstance(res, Raw):
            status, obj = res if isinstance(res, tuple) else (200, res)
            res = Raw(status, json.dumps(obj, ensure_ascii=False).replace("{base}", r.base).encode("utf-8"),
                      "application/json; charset=utf-8")
        self.send_response(res.status)
        self.send_header("Content-Type", res.ctype)
        self.send_header("Content-Length", str(len(res.body)))
        self.send_header("Cache-Control", "no-store")
        for k, v in res.headers.items():
            self.send_header(k, v)
        self.end_headers()
        if method != "HEAD":
            self.wfile.write(res.body)

class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        print("connection error from %s: %s" % (client_address[0], sys.exc_info()[1]), file=sys.stderr)

def ensure_cert(sd):
    os.makedirs(sd, exist_ok=True)
    key, cert, ts = (os.path.join(sd, n) for n in ("key.pem", "cert.pem", "truststore.p12"))
    if not (os.path.exists(key) and os.path.exists(cert)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj", "/CN=localhost",
                        "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", key, "-out", cert],
                       check=True, capture_output=True)
        if os.path.exists(ts):
            os.remove(ts)
    if not os.path.exists(ts):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-storetype", "PKCS12", "-keystore", ts, "-storepass",
                        "changeit", "-alias", "myvw-stub", "-file", cert], check=True, capture_output=True)
    return key, cert

def main():
    global TTL
    ap = argparse.ArgumentParser(description="Stand-in for the My VW backend API and VW ID sign-in")
    ap.add_argument("--port", type=int, default=8443)
    ap.add_argument("--state-dir", default=os.path.join(HERE, ".state"))
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--token-ttl", type=int, default=3600, help="access token lifetime in seconds")
    a = ap.parse_args()
    TTL = a.token_ttl
    key, cert = ensure_cert(a.state_dir)
    S.reset()
    srv = Server((a.bind, a.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    print("READY port=%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
