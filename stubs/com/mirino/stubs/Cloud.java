/*
 * Answers by path from accounts kept per email: registeremail creates one with a random four-digit
 * PIN, while login and setappinstallstatus succeed only for registered emails.
 */
package com.mirino.stubs;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the cloud API (a sign-in service, not rebuilt): the endpoints of com.mirino.api.L
 * and CC's geo service. It keeps the accounts it registered and every request it was sent.
 */
public class Cloud extends StandIn {
    /** What the geo service answers; none when null. */
    public String country;
    private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
    private final SecureRandom random = new SecureRandom();

    public Cloud() throws IOException {
        super(0);
    }

    @Override
    protected String answer(Request request) throws Exception {
        String email = request.params.get("email");
        JSONObject account = email == null ? null : accounts.get(email);
        JSONObject reply = new JSONObject();
        switch (request.path) {
            case "/geo/":
                return country == null ? "" : country + "\n";
            case "/api/auth/registeremail":
                reply.put("is_new", account == null);
                if (account == null && email != null) {
                    account = new JSONObject().put("pin", String.format("%04d", random.nextInt(10000)))
                            .put("bst_auth_key", Long.toHexString(random.nextLong()))
                            .put("bst_auth_secret", Long.toHexString(random.nextLong()));
                    accounts.put(email, account);
                    return copy(account, reply).toString();
                }
                return reply.toString();
            case "/api/auth/login":
                if (account == null) {
                    return reply.put("success", false).put("reason", "no account for " + email).toString();
                }
                return copy(account, reply).put("success", true).toString();
            case "/forgotpassword":
            case "/api/sync/setappinstallstatus":
                return reply.put("success", account != null).toString();
            case "/api/sendsms":
                String phone = request.params.get("phone_no");
                return reply.put("success", phone != null && !phone.isEmpty()).put("phone_no", phone).toString();
            case "/stats/appclickstats":
                return reply.put("success", true).toString();
            default:
                return null;
        }
    }

    private static JSONObject copy(JSONObject from, JSONObject to) throws Exception {
        for (String key : new String[] {"pin", "bst_auth_key", "bst_auth_secret"}) {
            to.put(key, from.get(key));
        }
        return to;
    }
}
