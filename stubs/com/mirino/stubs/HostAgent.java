package com.mirino.stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the agent on the host (not rebuilt): HDA's paths. User data comes from its own
 * settings; what /saveccpin stored reads back from /ccpin; every request is kept.
 */
public class HostAgent extends StandIn {
    /** What /getuserdata answers (guid, email, version). */
    public final Map<String, String> userData = new HashMap<String, String>();
    /** What /saveccpin was sent. */
    public final Map<String, String> saved = new HashMap<String, String>();

    public HostAgent() throws IOException {
        super(0);
    }

    @Override
    protected String answer(Request request) throws Exception {
        switch (request.path) {
            case "/getuserdata":
                return new JSONObject(userData).toString();
            case "/ccpin":
                return new JSONObject().put("pin", saved.containsKey("pin") ? saved.get("pin") : "null").toString();
            case "/saveccpin":
                saved.putAll(request.params);
                return new JSONObject().put("success", true).toString();
            case "/shownotification":
            case "/showfenotification":
            case "/logappclick":
            case "/quitfrontend":
            case "/addapp":
                return new JSONObject().put("success", true).toString();
            default:
                return null;
        }
    }
}
