/*
 * Stand-in for the company's web service, used by the tests and the start example: the API of every service
 * host the app calls (app.vendor.example, app.service.example, app.claims.example, app.claims-portal.example,
 * app.damageid.com, app.inspection.example), answered from the Store. Called by StandInServer under the
 * store's lock.
 */
package org.hr.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hr.standin.StandInServer.Reply;
import org.hr.standin.StandInServer.Req;

import static org.hr.standin.Store.b;
import static org.hr.standin.Store.blank;
import static org.hr.standin.Store.i;
import static org.hr.standin.Store.list;
import static org.hr.standin.Store.map;
import static org.hr.standin.Store.s;

final class ServiceApi {

    private static final String S3_URL = "https://" + StandInServer.BUCKET + ".s3.amazonaws.com/";
    private static final String SERVICE_URL = "https://app.service.example/";
    private static final String PORTAL_URL = "https://app.claims.example/";
    private static final Pattern CASE_PATH = Pattern.compile("api/case/(\\d+)/(photos|status|insurance|driver|returnSignature)");
    private static final Pattern THUMBNAIL_PATH = Pattern.compile("api/car/(\\d+)/thumbnail\\.png");

    private final Store store;

    ServiceApi(Store store) {
        this.store = store;
    }

    Reply handle(Req r) throws Exception {
        String call = r.method + " " + r.path;
        switch (r.host) {
            case "app.vendor.example":
                if (call.equals("POST api/user/login")) return login(body(r));
                if (call.equals("POST api/user/register")) return register(body(r));
                return withUser(r, user -> vendor(r, call, user));
            case "app.service.example":
            case "app.claims.example":
                if (call.equals("POST api/case/show")) {
                    return withUser(r, user -> Reply.json(200, caseShow(user, r.q("unitNumber"), r.q("licensePlate"), r.q("templateId"), false)));
                }
                if (r.host.equals("app.claims.example") && r.method.equals("GET")) return portalPage(r.path);
                break;
            case "app.claims-portal.example":
                if (call.equals("POST api/case/create")) return withUser(r, user -> createCase(user, body(r)));
                break;
            case "app.damageid.com":
                if (call.equals("POST api/mobileLog/error")) {
                    Object entries = Store.parse(r.body);
                    if (entries instanceof List) store.errorLogs.addAll((List<?>) entries);
                    else if (entries != null) store.errorLogs.add(entries);
                    store.errorLogAuthorizations.add(r.headers.getFirst("Authorization"));
                    return Reply.json(200, map());
                }
                break;
            default:
        }
        return notFound("No such resource: " + r.method + " " + r.host + "/" + r.path);
    }

    private interface UserCall {
        Reply run(Map<String, Object> user) throws Exception;
    }

    /** Runs the call for the user whose access key the "Authorization: DID <key>" header carries; 401 otherwise. */
    private Reply withUser(Req r, UserCall call) throws Exception {
        String auth = r.headers.getFirst("Authorization");
        Map<String, Object> user = store.userByAccessKey(auth != null && auth.startsWith("DID ") ? auth.substring(4).trim() : null);
        if (user == null) return Reply.json(401, map("message", "Your session has expired. Please sign in again.", "code", 401, "timestamp", System.currentTimeMillis()));
        return call.run(user);
    }

    private Reply vendor(Req r, String call, Map<String, Object> user) throws Exception {
        Map<String, Object> company = store.company(user.get("companyId"));
        switch (call) {
            case "GET api/company/settings":
                return Reply.json(200, map("photoVersion", i(company.get("photoVersion")), "addcar", b(company.get("addcar")),
                        "appAlwaysLogin", b(company.get("appAlwaysLogin")), "ret_signature", b(company.get("ret_signature")),
                        "signature", b(company.get("signature")), "usesRaNumber", b(company.get("usesRaNumber")),
                        "usesDrivers", b(company.get("usesDrivers"))));
            case "GET api/template/list":
                return Reply.json(200, store.templates);
            case "GET api/driver/list":
                List<String> names = new ArrayList<>();
                for (Object name : (List<?>) company.get("drivers")) names.add(s(name).toUpperCase());
                return Reply.json(200, names);
            case "GET api/car/ra":
                return Reply.json(200, carsByRa(company, r.q("raNumber"), "1".equals(r.q("ignore"))));
            case "POST api/car/add":
                return Reply.json(200, addCar(company, r.q("unitNumber"), r.q("licensePlate")));
            case "GET api/case/records":
                return Reply.json(200, map("caserecords", caseRecords(company)));
            case "GET api/case/unit":
                return Reply.json(200, caseShow(user, r.q("unitNumber"), null, null, true));
            case "GET api/photo/history":
                return Reply.json(200, photoHistory(company, r.q("unitNumber"), r.q("licensePlate"), r.q("templateId")));
            case "GET api/damage/list":
                Map<String, Object> car = store.car(company.get("id"), r.q("unitNumber"), null);
                return Reply.json(200, car == null ? new ArrayList<>() : damages(car, r.q("templateId")));
            case "GET api/case/passport":
                return passport(company, r.q("caseNumber"), r.q("type"));
            case "POST api/mobileLog/upload":
                Object entries = Store.parse(r.body);
                if (entries instanceof List) store.uploadLogs.addAll((List<?>) entries);
                return Reply.json(200, map());
            default:
        }
        Matcher m = CASE_PATH.matcher(r.path);
        if (m.matches()) {
            Map<String, Object> aCase = store.caseByNumber(Integer.parseInt(m.group(1)));
            if (aCase == null || i(aCase.get("companyId")) != i(company.get("id"))) return notFound("Case not found");
            Map<String, Object> body = body(r);
            switch (r.method + " " + m.group(2)) {
                case "POST photos":
                    return Reply.json(200, uploadPhotos(aCase, body));
                case "PUT status":
                    aCase.put("status", i(body.get("status")));
                    return Reply.json(200, map());
                case "PUT insurance":
                    aCase.put("insurance", i(body.get("insurance")) == 1);
                    return Reply.json(200, map());
                case "PUT driver":
                    aCase.put("driverNameIn", body.get("driverNameIn"));
                    return Reply.json(200, map());
                case "POST returnSignature":
                    if (blank(s(body.get("signature")))) return Reply.json(400, map("message", "No signature given"));
                    aCase.put("returnSignature", body.get("signature"));
                    return Reply.json(200, map());
                default:
            }
        }
        return notFound("No such resource: " + call);
    }

    // ---- accounts ----

    private Reply login(Map<String, Object> body) {
        Map<String, Object> user = store.user(s(body.get("damageuser")));
        if (user == null || !s(user.get("password")).equals(s(body.get("damagepass")))) {
            return Reply.json(401, map("message", "Invalid username or password", "code", 401, "timestamp", System.currentTimeMillis()));
        }
        Map<String, Object> company = store.company(user.get("companyId"));
        String accessKey = Store.randomToken(16);
        store.accessKeys.put(accessKey, s(user.get("username")));
        return Reply.json(200, map("username", user.get("username"), "fullName", user.get("fullName"), "accessKey", accessKey,
                "photoVersion", i(company.get("photoVersion")),
                "encryptedAccessKeyId", Store.encrypt(s(company.get("accessKeyId"))),
                "encryptedSecretAccessKey", Store.encrypt(s(company.get("secretAccessKey")))));
    }

    private Reply register(Map<String, Object> body) {
        for (String field : new String[]{"username", "password", "fullName", "email", "companyName"}) {
            if (blank(s(body.get(field)))) return Reply.json(400, map("message", "Missing field: " + field));
        }
        String username = s(body.get("username")).trim();
        if (store.user(username) != null) return Reply.json(409, map("message", "The username " + username + " is taken"));
        Map<String, Object> company = store.companyByName(s(body.get("companyName")));
        if (company == null) {
            company = map("id", store.nextId++, "name", s(body.get("companyName")).trim(), "usesRaNumber", false, "usesDrivers", false,
                    "addcar", true, "signature", false, "ret_signature", false, "appAlwaysLogin", false, "photoVersion", 7,
                    "carLimit", 0, "accessKeyId", "AKIA" + Store.randomToken(8).toUpperCase(), "secretAccessKey", Store.randomToken(20),
                    "customPositionLabels", map(), "drivers", new ArrayList<>());
            store.companies.add(company);
        }
        store.users.add(map("username", username, "password", s(body.get("password")), "fullName", s(body.get("fullName")).trim(),
                "email", s(body.get("email")).trim(), "companyId", company.get("id")));
        return Reply.json(200, map("message", "Account created for " + username));
    }

    // ---- cars ----

    private List<Object> carsByRa(Map<String, Object> company, String raNumber, boolean ignoreCompleted) {
        List<Object> result = new ArrayList<>();
        if (blank(raNumber)) return result;
        for (Map<String, Object> car : store.cars) {
            if (i(car.get("companyId")) != i(company.get("id")) || b(car.get("archived"))) continue;
            boolean matches = s(car.get("raNumber")).equalsIgnoreCase(raNumber.trim());
            for (Map<String, Object> c : store.casesOfCar(car.get("id"))) matches |= s(c.get("raNumber")).equalsIgnoreCase(raNumber.trim());
            Map<String, Object> current = store.currentCase(car.get("id"));
            if (matches && !(ignoreCompleted && current != null && Store.closed(current))) result.add(carModel(car));
        }
        return result;
    }

    private static Map<String, Object> carModel(Map<String, Object> car) {
        String digits = s(car.get("unitNumber")).replaceAll("\\D", "");
        return map("externalId", car.get("externalId"), "unitNumber", car.get("unitNumber"),
                "intUnitNumber", digits.isEmpty() || digits.length() > 18 ? 0L : Long.parseLong(digits), "vin", car.get("vin"),
                "id", car.get("id"), "licensePlate", car.get("licensePlate"), "model", car.get("model"), "dateCreated", car.get("dateCreated"));
    }

    private Map<String, Object> addCar(Map<String, Object> company, String unitNumber, String licensePlate) {
        if (blank(unitNumber) && blank(licensePlate)) return map("code", 3, "msg", "Give a unit number or a licence plate");
        if (store.car(company.get("id"), unitNumber, licensePlate) != null) return map("code", 2, "msg", "That vehicle already exists");
        int limit = i(company.get("carLimit")), count = 0;
        for (Map<String, Object> car : store.cars) if (i(car.get("companyId")) == i(company.get("id")) && !b(car.get("archived"))) count++;
        if (limit > 0 && count >= limit) return map("code", 4, "extrainfo", limit, "msg", "Vehicle limit reached");
        // A car added by plate alone takes the plate as its unit number, which case creation looks it up by.
        Map<String, Object> car = map("id", store.nextId++, "companyId", company.get("id"),
                "unitNumber", blank(unitNumber) ? licensePlate.trim() : unitNumber.trim(),
                "licensePlate", blank(licensePlate) ? "" : licensePlate.trim(), "model", "", "vin", "", "externalId", "",
                "dateCreated", java.time.LocalDate.now().toString());
        store.cars.add(car);
        return map("code", 1, "msg", "Vehicle added", "carId", car.get("id"), "model", car.get("model"), "unitNumber", car.get("unitNumber"),
                "licensePlate", car.get("licensePlate"), "thumbnailUrl", SERVICE_URL + thumbnailPath(car));
    }

    private static String thumbnailPath(Map<String, Object> car) {
        return "api/car/" + i(car.get("id")) + "/thumbnail.png";
    }

    boolean thumbnailExists(String path) {
        Matcher m = THUMBNAIL_PATH.matcher(path);
        return m.matches() && store.carById(Integer.parseInt(m.group(1))) != null;
    }

    boolean templateImageNamed(String path) {
        for (Map<String, Object> t : store.templates) for (Map<String, Object> p : list(t.get("positions"))) {
            if (path.equals(p.get("icon_url")) || path.equals(p.get("mask_url")) || path.equals(p.get("sample_image_url"))) return true;
        }
        return false;
    }

    // ---- cases ----

    /**
     * The case look-up of api/case/show and api/case/unit. msg: 0 neither identifier given, 2 server fault,
     * 3 known car without a case, 4 the car's latest case, 5 car not found, 6 car archived.
     */
    private Map<String, Object> caseShow(Map<String, Object> user, String unitNumber, String licensePlate, String templateId, boolean absoluteThumbnail) {
        try {
            if (blank(unitNumber) && blank(licensePlate)) return map("msg", 0);
            Map<String, Object> company = store.company(user.get("companyId"));
            Map<String, Object> car = store.car(company.get("id"), unitNumber, licensePlate);
            Map<String, Object> settings = map("customPositionLabels", company.get("customPositionLabels"),
                    "signature", b(company.get("signature")) ? "1" : "0", "ret_signature", b(company.get("ret_signature")) ? "1" : "0",
                    "addcar", b(company.get("addcar")) ? 1 : 0);
            if (car == null) return map("msg", 5, "companySettings", settings);
            if (b(car.get("archived"))) return map("msg", 6, "companySettings", settings);
            Map<String, Object> aCase = store.currentCase(car.get("id"));
            Map<String, Object> answer = map("msg", aCase == null ? 3 : 4, "companySettings", settings,
                    "unitNumber", car.get("unitNumber"), "licensePlate", car.get("licensePlate"), "model", car.get("model"),
                    "carId", i(car.get("id")), "thumbnailUrl", (absoluteThumbnail ? SERVICE_URL : "") + thumbnailPath(car),
                    "existingDamage", damages(car, templateId), "caseNumber", 0, "status", 0, "photosBefore", 0, "photosAfter", 0,
                    "photos", new ArrayList<>());
            if (aCase != null) {
                List<Object> photos = new ArrayList<>();
                for (Map<String, Object> p : list(aCase.get("photos"))) {
                    boolean damaged = false;
                    for (Map<String, Object> d : list(aCase.get("damages")))
                        damaged |= s(d.get("ba")).equals(s(p.get("ba"))) && i(d.get("position")) == i(p.get("position"));
                    photos.add(map("b", s(p.get("ba")).equals("0"), "l", S3_URL + p.get("key"), "p", i(p.get("position")), "d", damaged));
                }
                answer.putAll(map("caseNumber", i(aCase.get("caseNumber")), "status", i(aCase.get("status")),
                        "photosBefore", Store.photoCount(aCase, "0"), "photosAfter", Store.photoCount(aCase, "1"), "photos", photos));
            }
            return answer;
        } catch (RuntimeException e) {
            return map("msg", 2, "message", e.toString());
        }
    }

    private Reply createCase(Map<String, Object> user, Map<String, Object> body) {
        Map<String, Object> company = store.company(user.get("companyId"));
        Map<String, Object> car = store.car(company.get("id"), s(body.get("unitNumber")), null);
        if (car == null) return Reply.json(200, map("msg", "3", "message", "Vehicle not found"));
        if (b(car.get("archived"))) return Reply.json(200, map("msg", "4", "message", "Vehicle is archived"));
        int templateId = blank(s(body.get("templateId"))) ? defaultTemplateId() : i(body.get("templateId"));
        int caseNumber = store.nextCaseNumber++;
        store.cases.add(map("caseNumber", caseNumber, "companyId", company.get("id"), "carId", car.get("id"), "templateId", templateId,
                "status", 0, "mode", "mobile", "dateOut", System.currentTimeMillis(), "raNumber", body.get("raNumber"),
                "driverNameOut", body.get("driverNameOut"), "signature", body.get("signature"), "createdBy", user.get("username"),
                "photos", new ArrayList<>(), "damages", new ArrayList<>()));
        return Reply.json(200, map("msg", "2", "caseNumber", caseNumber));
    }

    private int defaultTemplateId() {
        for (Map<String, Object> t : store.templates) if (b(t.get("default_template"))) return i(t.get("id"));
        return store.templates.isEmpty() ? 0 : i(store.templates.get(0).get("id"));
    }

    private List<Object> caseRecords(Map<String, Object> company) {
        List<Map<String, Object>> cases = new ArrayList<>();
        for (Map<String, Object> c : store.cases) if (i(c.get("companyId")) == i(company.get("id")) && !b(c.get("deleted"))) cases.add(c);
        cases.sort(Comparator.comparingInt((Map<String, Object> c) -> i(c.get("caseNumber"))).reversed());
        List<Object> records = new ArrayList<>();
        for (Map<String, Object> c : cases) {
            Map<String, Object> car = store.carById(c.get("carId"));
            boolean damaged = false;
            for (Map<String, Object> d : list(c.get("damages"))) damaged |= i(d.get("fixed")) == 0;
            records.add(map("c", i(c.get("caseNumber")), "l", car.get("licensePlate"), "s", i(c.get("status")),
                    "di", c.get("dateIn") == null ? 0L : c.get("dateIn"), "do", c.get("dateOut"), "i", b(c.get("insurance")),
                    "m", c.get("mode"), "u", car.get("unitNumber"), "d", damaged));
        }
        return records;
    }

    /** Whether the case was made with this template; any case matches when no known template is named. */
    private boolean madeWith(Map<String, Object> aCase, String templateId) {
        for (Map<String, Object> t : store.templates) {
            if (!blank(templateId) && s(t.get("id")).equals(templateId.trim())) return i(aCase.get("templateId")) == i(templateId);
        }
        return true;
    }

    /** Damages uploaded for the car's cases (ExistingDamage JSON). */
    private List<Object> damages(Map<String, Object> car, String templateId) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> c : store.casesOfCar(car.get("id"))) {
            if (!madeWith(c, templateId)) continue;
            for (Map<String, Object> d : list(c.get("damages"))) {
                result.add(map("caseId", i(c.get("caseNumber")), "before", s(d.get("ba")).equals("0") ? 1 : 0, "position", d.get("position"),
                        "fixed", i(d.get("fixed")), "x", d.get("x"), "y", d.get("y"), "r", d.get("r"), "originalWidth", d.get("photoWidth"),
                        "originalHeight", d.get("photoHeight"), "type", d.get("damageType"), "comment", d.get("damageComment")));
            }
        }
        return result;
    }

    /** One sequence per photo set (case and side), oldest first, numbered from 1. */
    private List<Object> photoHistory(Map<String, Object> company, String unitNumber, String licensePlate, String templateId) {
        List<Object> result = new ArrayList<>();
        Map<String, Object> car = store.car(company.get("id"), unitNumber, licensePlate);
        if (car == null) return result;
        int sequence = 0;
        for (Map<String, Object> c : store.casesOfCar(car.get("id"))) {
            if (!madeWith(c, templateId)) continue;
            for (String ba : new String[]{"0", "1"}) {
                List<Map<String, Object>> photos = new ArrayList<>();
                for (Map<String, Object> p : list(c.get("photos"))) if (s(p.get("ba")).equals(ba)) photos.add(p);
                if (photos.isEmpty()) continue;
                sequence++;
                photos.sort(Comparator.comparingInt(p -> i(p.get("position"))));
                for (Map<String, Object> p : photos) {
                    result.add(map("id", p.get("id"), "unit_number", car.get("unitNumber"), "case_number", i(c.get("caseNumber")),
                            "before_after", ba.equals("0"), "position", p.get("position"), "see_something", b(p.get("see")),
                            "missed_something", false, "format", p.get("format"), "license_plate", car.get("licensePlate"),
                            "photo", S3_URL + p.get("key"), "sequence", sequence));
                }
            }
        }
        return result;
    }

    /** Registers the listed photos found in the bucket under CloudPath's key, and the damages sent with them. */
    private Map<String, Object> uploadPhotos(Map<String, Object> aCase, Map<String, Object> body) {
        String ba = s(body.get("ba")).trim();
        List<String> ids = split(body.get("photos")), formats = split(body.get("formats"));
        Set<String> seen = new HashSet<>(split(body.get("seePhotos")));
        boolean deleted = b(aCase.get("deleted"));
        List<String> fail = new ArrayList<>();
        Set<Integer> positions = new HashSet<>();
        int num = 0;
        for (int k = 0; k < ids.size(); k++) {
            int format = k < formats.size() ? i(formats.get(k)) : 1;
            String key = i(aCase.get("caseNumber")) + "/" + ba + "/" + ids.get(k) + "." + (format == 2 ? "mp4" : "jpg");
            if (!store.s3Objects.containsKey(key)) {
                fail.add(ids.get(k));
                continue;
            }
            num++;
            if (deleted) continue;
            int position = i(ids.get(k));
            positions.add(position);
            list(aCase.get("photos")).removeIf(p -> s(p.get("ba")).equals(ba) && i(p.get("position")) == position);
            list(aCase.get("photos")).add(map("id", store.nextId++, "ba", ba, "position", position, "format", format, "key", key,
                    "see", seen.contains(ids.get(k)), "date", System.currentTimeMillis()));
        }
        if (!deleted) {
            List<Map<String, Object>> damages = list(aCase.get("damages"));
            damages.removeIf(d -> s(d.get("ba")).equals(ba) && positions.contains(i(d.get("position"))));
            Object sent = body.get("damages");
            if (sent instanceof List) for (Object o : (List<?>) sent) {
                @SuppressWarnings("unchecked") Map<String, Object> d = (Map<String, Object>) o;
                if (!positions.contains(i(d.get("position")))) continue;
                damages.add(map("ba", ba, "position", i(d.get("position")), "x", d.get("x"), "y", d.get("y"), "r", d.get("r"),
                        "damageType", d.get("damageType"), "damageComment", d.get("damageComment"),
                        "photoWidth", d.get("photoWidth"), "photoHeight", d.get("photoHeight"), "fixed", 0));
            }
            if (ba.equals("1") && num > 0) {
                aCase.put("dateIn", System.currentTimeMillis());
                if (i(body.get("partial")) == 0) aCase.put("status", 1);
            }
        }
        return map("msg", "5", "num", String.valueOf(num), "fail", String.join(",", fail), "serverDeleted", deleted ? "1" : "0");
    }

    private static List<String> split(Object commaList) {
        List<String> parts = new ArrayList<>();
        for (String p : s(commaList).split(",")) if (!p.trim().isEmpty()) parts.add(p.trim());
        return parts;
    }

    // ---- portal ----

    private Reply passport(Map<String, Object> company, String caseNumber, String type) {
        Map<String, Object> aCase = blank(caseNumber) ? null : store.caseByNumber(i(caseNumber));
        if (aCase == null || i(aCase.get("companyId")) != i(company.get("id")) || b(aCase.get("deleted"))) return notFound("Case not found");
        if ("CASE".equals(type)) return Reply.json(200, map("url", PORTAL_URL + "case/" + i(aCase.get("caseNumber"))));
        if (!"SHARE_CASE".equals(type)) return Reply.json(400, map("message", "Unknown type: " + type));
        if (aCase.get("shareToken") == null) aCase.put("shareToken", Store.randomToken(12));
        return Reply.json(200, map("url", PORTAL_URL + "share/" + aCase.get("shareToken")));
    }

    private Reply portalPage(String path) {
        for (Map<String, Object> c : store.cases) {
            if (b(c.get("deleted"))) continue;
            if (path.equals("case/" + i(c.get("caseNumber"))) || (c.get("shareToken") != null && path.equals("share/" + c.get("shareToken")))) {
                Map<String, Object> car = store.carById(c.get("carId"));
                return Reply.html(200, "Case " + i(c.get("caseNumber")), "Unit " + car.get("unitNumber") + ", plate " + car.get("licensePlate")
                        + ", " + Store.photoCount(c, "0") + " photos out, " + Store.photoCount(c, "1") + " photos in.");
            }
        }
        return Reply.html(404, "Not found", "No such page.");
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Req r) throws Exception {
        Object o = Store.parse(r.body);
        return o instanceof Map ? (Map<String, Object>) o : map();
    }

    private static Reply notFound(String message) {
        return Reply.json(404, map("message", message));
    }
}
