package com.mirino.stubs;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Stand-in for the update page on cdn.vendor.example (reached through -Djdk.net.hosts.file, on
 * 127.0.0.1:80): it answers the version and url it was set to, and nothing before that.
 */
public class UpdatePage extends StandIn {
    public Integer version;
    public String url;

    public UpdatePage() throws IOException {
        super(80);
    }

    @Override
    protected String answer(Request request) throws Exception {
        if (version == null || !request.path.startsWith("/updates/apps/app_market_version_v")) {
            return null;
        }
        return new JSONObject().put("version", version).put("url", url).toString();
    }
}
