/*
 * Stand-in for the company's web service and cloud storage (S3), used by the tests and the start example:
 * the in-memory store of the stand-in server, seeded from seed.json. Tests may read and change its public
 * maps and lists; hold the store's lock (synchronized (store)) while doing so, as the server does.
 */
package org.hr.standin;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class Store {

    static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    public final List<Map<String, Object>> companies, users, cars, templates, cases;
    /** Objects of the bucket "damagecase", by key ("5001/0/6.jpg"). */
    public final Map<String, byte[]> s3Objects = new LinkedHashMap<>();
    /** Access key handed out at login → username. Every key stays valid for the run. */
    public final Map<String, String> accessKeys = new HashMap<>();
    /** Entries posted to api/mobileLog/error and api/mobileLog/upload. */
    public final List<Object> errorLogs = new ArrayList<>(), uploadLogs = new ArrayList<>();
    /** The Authorization header of each api/mobileLog/error post, in order. */
    public final List<String> errorLogAuthorizations = new ArrayList<>();
    int nextId, nextCaseNumber;

    @SuppressWarnings("unchecked")
    Store() throws IOException {
        Map<String, Object> seed;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not on the classpath");
            seed = (Map<String, Object>) parse(in.readAllBytes());
        }
        companies = (List<Map<String, Object>>) seed.get("companies");
        users = (List<Map<String, Object>>) seed.get("users");
        cars = (List<Map<String, Object>>) seed.get("cars");
        templates = (List<Map<String, Object>>) seed.get("templates");
        cases = (List<Map<String, Object>>) seed.get("cases");
        nextId = i(seed.get("nextId"));
        nextCaseNumber = i(seed.get("nextCaseNumber"));
        for (Map<String, Object> c : cases) {
            c.putIfAbsent("photos", new ArrayList<>());
            c.putIfAbsent("damages", new ArrayList<>());
        }
    }

    /** Parses JSON into Maps, Lists, Strings, Booleans and Longs/Doubles (whole numbers become Longs). */
    static Object parse(byte[] json) throws IOException {
        return json.length == 0 ? null : normalize(JSON.fromJson(new String(json, StandardCharsets.UTF_8)));
    }

    @SuppressWarnings("unchecked")
    private static Object normalize(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return ((Double) o).longValue();
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) o).forEach((k, v) -> m.put(k, normalize(v)));
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object v : (List<Object>) o) l.add(normalize(v));
            return l;
        }
        return o;
    }

    // ---- look-ups ----

    public Map<String, Object> user(String username) {
        for (Map<String, Object> u : users) if (s(u.get("username")).equals(username)) return u;
        return null;
    }

    public Map<String, Object> userByAccessKey(String accessKey) {
        String username = accessKey == null ? null : accessKeys.get(accessKey);
        return username == null ? null : user(username);
    }

    public Map<String, Object> company(Object id) {
        for (Map<String, Object> c : companies) if (i(c.get("id")) == i(id)) return c;
        return null;
    }

    public Map<String, Object> companyByName(String name) {
        for (Map<String, Object> c : companies) if (s(c.get("name")).equalsIgnoreCase(name.trim())) return c;
        return null;
    }

    public Map<String, Object> companyByStorageKeyId(String keyId) {
        for (Map<String, Object> c : companies) if (s(c.get("accessKeyId")).equals(keyId)) return c;
        return null;
    }

    public Map<String, Object> carById(Object id) {
        for (Map<String, Object> c : cars) if (i(c.get("id")) == i(id)) return c;
        return null;
    }

    /** The company's car with this unit number, else with this licence plate (both compared ignoring case). */
    public Map<String, Object> car(Object companyId, String unitNumber, String licensePlate) {
        for (String field : new String[]{"unitNumber", "licensePlate"}) {
            String wanted = field.equals("unitNumber") ? unitNumber : licensePlate;
            if (wanted == null || wanted.trim().isEmpty()) continue;
            for (Map<String, Object> c : cars)
                if (i(c.get("companyId")) == i(companyId) && s(c.get(field)).equalsIgnoreCase(wanted.trim())) return c;
        }
        return null;
    }

    public Map<String, Object> caseByNumber(int caseNumber) {
        for (Map<String, Object> c : cases) if (i(c.get("caseNumber")) == caseNumber) return c;
        return null;
    }

    /** The car's cases not deleted on the server, oldest first. */
    public List<Map<String, Object>> casesOfCar(Object carId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : cases) if (i(c.get("carId")) == i(carId) && !b(c.get("deleted"))) list.add(c);
        list.sort(Comparator.comparingInt(c -> i(c.get("caseNumber"))));
        return list;
    }

    /** The car's latest case, or null. */
    public Map<String, Object> currentCase(Object carId) {
        List<Map<String, Object>> list = casesOfCar(carId);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return (List<Map<String, Object>>) o;
    }

    static int photoCount(Map<String, Object> aCase, String ba) {
        int n = 0;
        for (Map<String, Object> p : list(aCase.get("photos"))) if (s(p.get("ba")).equals(ba)) n++;
        return n;
    }

    /** Returned (has return photos) or past the upload states: the app starts a new case for such a car. */
    static boolean closed(Map<String, Object> aCase) {
        return photoCount(aCase, "1") > 0 || i(aCase.get("status")) >= 4;
    }

    // ---- helpers ----

    /** The storage keys go out encrypted the way the app's PKCS5EncryptImp decrypts them. */
    static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec("CHANGEME".toCharArray())),
                    new PBEParameterSpec("SALTSALT".getBytes(StandardCharsets.UTF_8), 20));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        return m;
    }

    static int i(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        String t = o == null ? "" : o.toString().trim();
        return t.isEmpty() ? 0 : Integer.parseInt(t);
    }

    static String s(Object o) {
        return o == null ? "" : o.toString();
    }

    static boolean b(Object o) {
        return o instanceof Boolean ? (Boolean) o : o != null && (o.toString().equals("1") || o.toString().equalsIgnoreCase("true"));
    }

    static boolean blank(String t) {
        return t == null || t.trim().isEmpty();
    }
}
